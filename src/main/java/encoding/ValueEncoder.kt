/*
 * A serializer either writes one scalar or null at once, or calls beginStructure and writes
 * through the StructureEncoder it returns; encodeSerializableValue is the entry point that
 * writeJson uses.
 */
package encoding

import descriptors.TypeDescriptor
import serializers.Serializer

/** Writes one value: a scalar, a null, a serializable value, or the start of a structure. */
interface ValueEncoder {
    fun beginStructure(descriptor: TypeDescriptor): StructureEncoder

    fun encodeNull()

    fun encodeBoolean(value: Boolean)

    fun encodeInt(value: Int)

    fun encodeLong(value: Long)

    fun encodeDouble(value: Double)

    fun encodeString(value: String)

    fun encodeSerializableValue(serializer: Serializer, value: Any?)
}
