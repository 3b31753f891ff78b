package com.mivario.clash.models

import com.mivario.clash.service.models.VpnOptions

/** The state that Dart shares with the native side through syncState, as JSON. */
data class SharedState(
    val vpnOptions: VpnOptions? = null,
    val currentProfileName: String = "",
    val stopText: String = "",
    val onlyStatisticsProxy: Boolean = false,
    val stopTip: String = "",
)
