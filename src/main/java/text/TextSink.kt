/*
 * Append-only text buffer; writeJson reads all of it with toString once encoding ends.
 */
package text

/** Collects the text written to it; toString() gives all of it so far. */
class TextSink {
    private val text = StringBuilder()

    fun write(value: String) {
        text.append(value)
    }

    override fun toString(): String = text.toString()
}
