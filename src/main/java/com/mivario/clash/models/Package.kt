package com.mivario.clash.models

/** One installed package as the package scan reports it to Dart. */
data class Package(
    val packageName: String,
    val label: String,
    val system: Boolean,
    val internet: Boolean,
    val lastUpdateTime: Long,
)
