/*
 * Each array covers its API level up to the next listed one: ProfileFilesTest expects API 30 to
 * get FOR_API_28 and no version at all below 24.
 */
package json.stream

/** The ART profile format versions, four bytes each: three ASCII digits and a NUL. */
object ProfileVersions {
    @JvmField val FOR_API_24 = "001\u0000".toByteArray()
    @JvmField val FOR_API_26 = "005\u0000".toByteArray()
    @JvmField val FOR_API_27 = "009\u0000".toByteArray()
    @JvmField val FOR_API_28 = "010\u0000".toByteArray()
    @JvmField val FOR_API_31 = "015\u0000".toByteArray()
}
