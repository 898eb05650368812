/*
 * A serializer writes each element of an open structure by its index through
 * encodeNullableSerializableElement, then calls endStructure with the same descriptor.
 */
package encoding

import descriptors.TypeDescriptor
import serializers.Serializer

/** Writes the elements of a structure that ValueEncoder.beginStructure opened, then closes it. */
interface StructureEncoder {
    fun encodeNullableSerializableElement(descriptor: TypeDescriptor, index: Int, serializer: Serializer, value: Any?)

    fun shouldEncodeElementDefault(descriptor: TypeDescriptor): Boolean

    fun endStructure(descriptor: TypeDescriptor)
}
