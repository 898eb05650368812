/*
 * Stateless helpers of the JSON writer: a descriptor's structure mode, a bounded window of output
 * text for error messages, and the check that no class field shares the name of its discriminator
 * key.
 */
package jsoninternal

import descriptors.Kinds
import descriptors.TypeDescriptor
import json.ClassDiscriminator
import json.DiscriminatorMode
import json.JsonFormat

object JsonHelpers {
    /**
     * Only the kind decides, so CLASS, OBJECT and PRIMITIVE all fall to OBJ.
     */
    fun modeFor(descriptor: TypeDescriptor, json: JsonFormat): StructureMode = when (descriptor.kind()) {
        Kinds.LIST -> StructureMode.LIST
        Kinds.MAP -> StructureMode.MAP
        Kinds.ENTRY -> StructureMode.ENTRY
        else -> StructureMode.OBJ
    }

    /** Up to 60 characters of [text] each side of [offset]; -1 means the end of the text. */
    fun excerpt(text: String, offset: Int): String {
        // For a 200-character text and offset -1: at is 200, start is 140 and end is 200, which
        // gives three dots and the last 60 characters, 63 characters in all.
        val at = if (offset == -1) text.length else offset
        val start = maxOf(0, at - 60)
        val end = minOf(text.length, at + 60)
        return (if (start > 0) "..." else "") + text.substring(start, end) + (if (end < text.length) "..." else "")
    }

    /** Refuses a field named like the class discriminator key that the format writes for [descriptor]. */
    fun checkNames(descriptor: TypeDescriptor, json: JsonFormat) {
        val settings = json.configuration
        val kind = descriptor.kind()
        // When no discriminator is written, no field name can clash with one.
        if (settings.discriminatorMode != DiscriminatorMode.ALL_JSON_OBJECTS || (kind != Kinds.CLASS && kind != Kinds.OBJECT)) {
            return
        }
        val key = descriptor.annotations.filterIsInstance<ClassDiscriminator>().firstOrNull()?.discriminator
            ?: settings.classDiscriminator
        if (key in descriptor.elementNames) {
            throw JsonWriteException(
                "Class '${descriptor.serialName()}' has a field named '$key', which its class discriminator also uses"
            )
        }
    }
}
