/*
 * JsonSettings defaults to POLYMORPHIC; checkNames acts only under ALL_JSON_OBJECTS.
 */
package json

/** Which values get a class discriminator: ALL_JSON_OBJECTS adds one to every class and object. */
enum class DiscriminatorMode {
    NONE,
    ALL_JSON_OBJECTS,
    POLYMORPHIC,
}
