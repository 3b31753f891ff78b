package com.mivario.clash.service.models

/** Traffic in bytes per second, as the core reports it in JSON. */
data class Traffic(val up: Long = 0L, val down: Long = 0L)
