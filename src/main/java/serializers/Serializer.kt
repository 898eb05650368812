/*
 * An implementation writes by calling the encoder: one scalar method, or beginStructure for a
 * structure.
 */
package serializers

import descriptors.TypeDescriptor
import encoding.ValueEncoder

/** Writes values of the type its descriptor describes. */
interface Serializer {
    val descriptor: TypeDescriptor

    fun serialize(encoder: ValueEncoder, value: Any?)
}
