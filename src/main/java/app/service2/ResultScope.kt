package app.service2

/** What a GuardedRunner action works on. */
class ResultScope(@JvmField val items: List<Any>)
