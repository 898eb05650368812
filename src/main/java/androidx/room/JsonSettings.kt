package androidx.room

import json.DiscriminatorMode

/**
 * The settings of a JsonFormat: whether null elements are written, the class discriminator, and whether
 * NaN and Infinity are written.
 */
class JsonSettings(
    @JvmField val writeNulls: Boolean = false,
    @JvmField val discriminatorMode: DiscriminatorMode = DiscriminatorMode.POLYMORPHIC,
    @JvmField val classDiscriminator: String = "type",
    @JvmField val allowSpecialFloatingPointValues: Boolean = false,
)
