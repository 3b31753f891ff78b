package app.service

/**
 * The remote's answer to a prepare, commit or abort request. It crosses the binder as its ordinal,
 * so both processes use this one enum.
 */
enum class AckState { Busy, Failed, Accepted, Stale, NotReady, AlreadyTerminal }
