package app.service2

/** A run that stopped short, with the reason. */
data class StopSignal(val reason: String)
