package app.service

/** The result of a leg's prepare or settle. It crosses the binder as its ordinal. */
enum class Outcome { Success, Error, Indeterminate }
