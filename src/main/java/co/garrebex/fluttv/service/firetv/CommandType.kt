package co.garrebex.fluttv.service.firetv

/** The shell command whose output is awaited: LISTAPP output is parsed as an app list. */
internal enum class CommandType { NONE, LISTAPP }
