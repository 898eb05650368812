/*
 * Holds a type's serial name, kind, element names, annotations and nullability; elementName(i)
 * indexes elementNames directly, so an index outside it throws IndexOutOfBoundsException.
 */
package descriptors

/** Describes a serializable type: its serial name, its kind and the names of its elements. */
class TypeDescriptor(
    private val serialName: String,
    private val kind: Kinds,
    @JvmField val elementNames: List<String> = emptyList(),
    @JvmField val annotations: List<Annotation> = emptyList(),
    private val nullable: Boolean = false,
) {
    fun serialName(): String = serialName

    fun kind(): Kinds = kind

    fun isNullable(): Boolean = nullable

    fun elementName(index: Int): String = elementNames[index]
}
