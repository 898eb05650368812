/*
 * JsonHelpers.modeFor maps LIST, MAP and ENTRY to their own modes and every other kind to OBJ.
 */
package descriptors

/** What a descriptor describes; the structure kinds choose the JSON structure mode. */
enum class Kinds {
    PRIMITIVE,
    CLASS,
    OBJECT,
    LIST,
    MAP,
    ENTRY,
}
