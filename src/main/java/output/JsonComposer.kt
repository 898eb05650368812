/*
 * Writes each token straight to the sink with no buffer, so text printed before an exception stays
 * there. nextItem only clears writingFirst, and nothing in this class sets it back.
 */
package output

import text.TextSink

/** Prints JSON tokens to a sink; writingFirst is true until the first item of a structure begins. */
class JsonComposer(@JvmField val sink: TextSink) {
    @JvmField
    var writingFirst = true

    fun nextItem() {
        writingFirst = false
    }

    fun space() {
        print(' ')
    }

    fun print(value: Char) {
        sink.write(value.toString())
    }

    /** Prints [value] as a JSON string, with quotes, backslashes and control characters escaped. */
    fun printQuoted(value: String) {
        val out = StringBuilder("\"")
        for (c in value) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        sink.write(out.append('"').toString())
    }
}
