package jsoninternal

/** Thrown when a value can't be written as JSON. */
class JsonWriteException(message: String) : IllegalArgumentException(message)
