/*
 * MAP shares OBJ's braces and ENTRY shares LIST's brackets; the ordinals index the encoder cache.
 */
package jsoninternal

/** How a structure is written, with its opening and closing tokens. */
enum class StructureMode(@JvmField val begin: Char, @JvmField val end: Char) {
    OBJ('{', '}'),
    LIST('[', ']'),
    MAP('{', '}'),
    ENTRY('[', ']'),
}
