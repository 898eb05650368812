package androidx.room

import json.DiscriminatorMode

/** The settings of a JsonFormat: whether null elements are written, and the class discriminator. */
class JsonSettings(
    @JvmField val writeNulls: Boolean = false,
    @JvmField val discriminatorMode: DiscriminatorMode = DiscriminatorMode.POLYMORPHIC,
    @JvmField val classDiscriminator: String = "type",
)
