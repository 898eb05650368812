package json

import androidx.room.JsonSettings

/** A JSON format and its settings. */
class JsonFormat(@JvmField val configuration: JsonSettings = JsonSettings())
