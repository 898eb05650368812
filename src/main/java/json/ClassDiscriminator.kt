package json

/** On a descriptor, names the class discriminator key in place of the settings' one. */
annotation class ClassDiscriminator(val discriminator: String)
