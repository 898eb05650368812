/*
 * Writes values as JSON text through a JsonComposer, tracking whether the open structure is an
 * object, list, map or entry so that commas, colons and quoted keys land correctly. The
 * constructor picks one of two roles for the untyped fields: the JsonComposer constructor sets up
 * encoding, whose methods cast the fields to JSON types. The other constructor stores an executor,
 * callback, name, file and version bytes for openAsset and postResult. While encoding,
 * encodeSerializableValue may record a pending discriminator, beginStructure writes it first,
 * encodeElement places separators, and endStructure closes the structure. Encoders are shared per
 * StructureMode through a cache indexed by ordinal.
 */
package json.stream

import android.content.res.AssetManager
import android.os.Build

import androidx.room.JsonSettings

import descriptors.Kinds
import descriptors.TypeDescriptor
import encoding.StructureEncoder
import encoding.ValueEncoder
import json.ClassDiscriminator
import json.DiscriminatorMode
import json.JsonFormat
import jsoninternal.JsonHelpers
import jsoninternal.JsonWriteException
import jsoninternal.StructureMode
import output.JsonComposer
import serializers.Serializer
import tasks.ResultTask

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor

class StreamingJsonEncoder : ValueEncoder, StructureEncoder {
    /**
     * Typed Any? because each constructor stores something else. writer holds the Executor or the
     * JsonComposer, configuration holds the InstallerCallback or the JsonFormat, and
     * discriminatorKey holds the name argument or, while encoding, a pending discriminator key.
     */
    @JvmField
    val writer: Any?
    @JvmField
    val configuration: Any?
    @JvmField
    var discriminatorKey: String? = null
    /**
     * settings holds the File or the format's configuration, read as JsonSettings. writeMode holds
     * the version bytes or this encoder's StructureMode. encoderCache is set only by the encoding
     * constructor.
     */
    @JvmField
    val settings: Any?
    @JvmField
    val writeMode: Serializable?
    @JvmField
    var encoderCache: Any? = null
    /**
     * Serial name written with a pending discriminator; beginStructure clears it together with
     * discriminatorKey.
     */
    @JvmField
    var currentSerialName: Serializable? = null
    /**
     * True while a map or entry key is written, so numbers and booleans come out quoted, as JSON
     * object keys must be strings.
     */
    @JvmField
    var isKeyPosition = false

    constructor(
        manager: AssetManager?,
        executor: Executor?,
        callback: InstallerCallback?,
        apkName: String?,
        file: File?
    ) {
        isKeyPosition = false
        writer = executor
        configuration = callback
        discriminatorKey = apkName
        settings = file
        // Profile format version for the running API level; null when the level is not supported.
        val sdk = Build.VERSION.SDK_INT
        // For example, API 29 (Q) selects FOR_API_28, API 31 and above select FOR_API_31, API 25
        // (N_MR1) selects FOR_API_24, and API 23 or lower gets null.
        val version: ByteArray?
        if (sdk >= Build.VERSION_CODES.S) {
            version = ProfileVersions.FOR_API_31
        } else {
            version = when (sdk) {
                Build.VERSION_CODES.N, Build.VERSION_CODES.N_MR1 -> ProfileVersions.FOR_API_24
                Build.VERSION_CODES.O -> ProfileVersions.FOR_API_26
                Build.VERSION_CODES.O_MR1 -> ProfileVersions.FOR_API_27
                Build.VERSION_CODES.P, Build.VERSION_CODES.Q, Build.VERSION_CODES.R -> ProfileVersions.FOR_API_28
                else -> null
            }
        }
        writeMode = version
    }

    constructor(
        composer: JsonComposer,
        json: JsonFormat,
        mode: StructureMode,
        cache: Array<StreamingJsonEncoder?>?
    ) {
        writer = composer
        configuration = json
        writeMode = mode
        encoderCache = cache
        settings = json.configuration
        // The new encoder takes the cache slot of its mode, so a later beginStructure for that
        // mode reuses it instead of building another.
        val index = mode.ordinal
        if (cache != null) {
            val cached = cache[index]
            if (cached != null || cached !== this) {
                cache[index] = this
            }
        }
    }

    override fun beginStructure(descriptor: TypeDescriptor): StructureEncoder {
        @Suppress("UNCHECKED_CAST")
        val cache = encoderCache as Array<StreamingJsonEncoder?>?
        val json = configuration as JsonFormat
        // The descriptor and format decide the mode. Its begin text is printed and writingFirst is
        // set before any element, so the first element gets no leading comma.
        val newMode = JsonHelpers.modeFor(descriptor, json)
        val composer = writer as JsonComposer
        composer.print(newMode.begin)
        composer.writingFirst = true
        val key = discriminatorKey
        if (key != null) {
            // A pending class discriminator is written as the first entry of the new object.
            val serialName = (currentSerialName as String?) ?: descriptor.serialName()
            composer.nextItem()
            composer.printQuoted(key)
            composer.print(':')
            encodeString(serialName)
            // Clearing both fields makes the discriminator appear once, in the first structure
            // opened after it was recorded, and not in nested ones.
            discriminatorKey = null
            currentSerialName = null
        }
        // If the mode is unchanged, this encoder keeps writing. Otherwise a cached encoder for the
        // new mode is reused, or a new one is built, and either writes through the same composer.
        if (writeMode as StructureMode === newMode) {
            return this
        }
        if (cache != null) {
            val cached = cache[newMode.ordinal]
            if (cached != null) {
                return cached
            }
        }
        return StreamingJsonEncoder(composer, json, newMode, cache)
    }

    override fun encodeNull() {
        val composer = writer as JsonComposer
        // Written straight to the sink, with no isKeyPosition check and no quoting.
        composer.sink.write("null")
    }

    override fun encodeDouble(value: Double) {
        val composer = writer as JsonComposer
        if (isKeyPosition) {
            encodeString(value.toString())
        } else {
            composer.sink.write(value.toString())
        }
        // When settings forbid special values, NaN or an infinity throws JsonWriteException. The
        // value has already been written, so the output excerpt in the message ends with it.
        if (!(settings as JsonSettings).allowSpecialFloatingPointValues && (value.isInfinite() || value.isNaN())) {
            val output = composer.sink.toString()
            throw JsonWriteException(
                "Unexpected special floating-point value " + value +
                    ". By default, non-finite floating point values are prohibited because they do not conform JSON specification. It is possible to deserialize them using 'JsonBuilder.allowSpecialFloatingPointValues = true'\nCurrent output: " +
                    JsonHelpers.excerpt(output, -1)
            )
        }
    }

    override fun encodeBoolean(value: Boolean) {
        if (this.isKeyPosition) {
            encodeString(value.toString())
            return
        }
        (writer as JsonComposer).sink.write(value.toString())
    }

    override fun endStructure(descriptor: TypeDescriptor) {
        val mode = writeMode as StructureMode
        val composer = writer as JsonComposer
        composer.writingFirst = false
        composer.print(mode.end)
    }

    override fun encodeNullableSerializableElement(
        descriptor: TypeDescriptor,
        index: Int,
        serializer: Serializer,
        value: Any?
    ) {
        // A null is dropped entirely, key included, unless writeNulls is set. With writeNulls set,
        // a non-nullable serializer never receives the null, because the literal null is written
        // instead.
        if (value == null && !(settings as JsonSettings).writeNulls) {
            return
        }
        encodeElement(descriptor, index)
        if (serializer.descriptor.isNullable()) {
            encodeSerializableValue(serializer, value)
        } else if (value == null) {
            encodeNull()
        } else {
            encodeSerializableValue(serializer, value)
        }
    }

    override fun shouldEncodeElementDefault(descriptor: TypeDescriptor): Boolean {
        return false
    }

    override fun encodeInt(value: Int) {
        if (this.isKeyPosition) {
            encodeString(value.toString())
            return
        }
        (writer as JsonComposer).sink.write(value.toString())
    }

    override fun encodeLong(value: Long) {
        if (this.isKeyPosition) {
            encodeString(value.toString())
            return
        }
        (writer as JsonComposer).sink.write(value.toString())
    }

    override fun encodeSerializableValue(serializer: Serializer, value: Any?) {
        val jsonSettings = (configuration as JsonFormat).configuration
        // Only discriminator mode ALL_JSON_OBJECTS adds a discriminator, and only for CLASS or
        // OBJECT kinds. NONE and POLYMORPHIC never add one.
        val discriminator: String? = when (jsonSettings.discriminatorMode) {
            DiscriminatorMode.NONE -> null
            DiscriminatorMode.ALL_JSON_OBJECTS -> {
                val kind = serializer.descriptor.kind()
                if (kind == Kinds.CLASS || kind == Kinds.OBJECT) {
                    // An annotation on the descriptor overrides the configured discriminator key.
                    var annotated: String? = null
                    for (annotation in serializer.descriptor.annotations) {
                        if (annotation is ClassDiscriminator) {
                            annotated = annotation.discriminator
                            break
                        }
                    }
                    annotated ?: jsonSettings.classDiscriminator
                } else {
                    null
                }
            }
            DiscriminatorMode.POLYMORPHIC -> null
        }
        // The pair is only recorded here and is written by the next beginStructure. If serialize
        // opens no structure, it stays pending for a later one.
        if (discriminator != null) {
            val serialName = serializer.descriptor.serialName()
            this.discriminatorKey = discriminator
            this.currentSerialName = serialName
        }
        serializer.serialize(this, value)
    }

    override fun encodeString(value: String) {
        (writer as JsonComposer).printQuoted(value)
    }

    fun encodeElement(descriptor: TypeDescriptor, index: Int) {
        val composer = this.writer as JsonComposer
        var isKey = true
        // LIST writes list items, MAP writes maps as flat key/value indices, and ENTRY writes
        // a two-element entry. Any other mode writes named object fields.
        when (this.writeMode as StructureMode) {
            StructureMode.LIST -> {
                if (!composer.writingFirst) {
                    composer.print(',')
                }

                composer.nextItem()
            }

            StructureMode.MAP -> {
                // Map entries alternate between key (even index) and value (odd index).
                if (composer.writingFirst) {
                    this.isKeyPosition = true
                    composer.nextItem()
                } else {
                    // With {"a": 1}, for example, once past the first element index 1 prints ':'
                    // and the composer's space, then writes 1 unquoted. Index 2 prints ',' and
                    // starts the next key, which is quoted even when numeric.
                    if (index % 2 == 0) {
                        composer.print(',')
                        composer.nextItem()
                    } else {
                        composer.print(':')
                        composer.space()
                        isKey = false
                    }

                    this.isKeyPosition = isKey
                }
            }

            StructureMode.ENTRY -> {
                // An entry writes its key at index 0 and, at index 1, a ',' and a space before the
                // value; other indices change nothing.
                if (index == 0) {
                    this.isKeyPosition = true
                }

                if (index == 1) {
                    composer.print(',')
                    composer.space()
                    this.isKeyPosition = false
                }
            }

            else -> {
                if (!composer.writingFirst) {
                    composer.print(',')
                }

                composer.nextItem()
                // Field names are checked against the format before the name is written as "name":
                JsonHelpers.checkNames(descriptor, this.configuration as JsonFormat)
                // For example, a field at index 0 named id holding 5 emits "id": and the
                // composer's space output, then 5 once the value is encoded. Later fields are
                // preceded by ','.
                encodeString(descriptor.elementName(index))
                composer.print(':')
                composer.space()
            }
        }
    }

    fun encodeLongElement(descriptor: TypeDescriptor, index: Int, element: Long) {
        // The element prefix is written first because it sets isKeyPosition before the value is
        // encoded.
        this.encodeElement(descriptor, index)
        this.encodeLong(element)
    }

    fun encodeSerializableElement(descriptor: TypeDescriptor, index: Int, serializer: Serializer, value: Any?) {
        this.encodeElement(descriptor, index)
        this.encodeSerializableValue(serializer, value)
    }

    @Throws(IOException::class)
    fun openAsset(manager: AssetManager, path: String?): FileInputStream? {
        try {
            // If the descriptor cannot be opened, the FileNotFoundException is caught and null
            // returned, and a message mentioning "compressed" also notifies the callback. Other
            // IOExceptions reach the caller.
            return manager.openFd(path!!).createInputStream()
        } catch (exception: FileNotFoundException) {
            val message = exception.message
            if (message != null && message.contains("compressed")) {
                (this.configuration as InstallerCallback).onAssetCompressed()
            }
            return null
        }
    }

    fun postResult(code: Int, data: Serializable?) {
        (this.writer as Executor).execute(ResultTask(this, code, 2, data))
    }
}
