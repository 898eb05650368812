// One example of the library json.stream.StreamingJsonEncoder, run under Robolectric: it writes an
// object as JSON, then picks the profile version, opens the app's assets and posts a result.
package example

import android.os.Build

import androidx.room.JsonSettings

import descriptors.Kinds
import descriptors.TypeDescriptor
import encoding.ValueEncoder
import json.DiscriminatorMode
import json.JsonFormat
import json.stream.InstallerCallback
import json.stream.StreamingJsonEncoder
import jsoninternal.StructureMode
import output.JsonComposer
import serializers.Serializer
import text.TextSink

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.File
import java.io.Serializable
import java.util.concurrent.Executor

/**
 * Runs the JsonExample test under Robolectric through runUnderRobolectric, which ends the process
 * with the test's outcome.
 */
fun main(args: Array<String>) = runUnderRobolectric(JsonExample::class.java, args)

/** Writes an Int, Long, Double, Boolean or String as that JSON scalar. */
object ScalarSerializer : Serializer {
    override val descriptor = TypeDescriptor("scalar", Kinds.PRIMITIVE)

    override fun serialize(encoder: ValueEncoder, value: Any?) {
        // Anything but an Int, Long, Double or Boolean, null included, reaches the String cast,
        // which throws unless the value is a String.
        when (value) {
            is Int -> encoder.encodeInt(value)
            is Long -> encoder.encodeLong(value)
            is Double -> encoder.encodeDouble(value)
            is Boolean -> encoder.encodeBoolean(value)
            else -> encoder.encodeString(value as String)
        }
    }
}

/**
 * Writes a structure: a List's items, or a Map's keys and values in turn, as its elements in
 * order, element i through elements[i % elements.size].
 */
class StructureSerializer(override val descriptor: TypeDescriptor, private vararg val elements: Serializer) : Serializer {
    /**
     * A Map's entries take two indices each: mapOf(1 to 0.5, 2 to true) gives the items 1, 0.5, 2,
     * true at indices 0 to 3, and with one element serializer all of them go through elements[0].
     */
    override fun serialize(encoder: ValueEncoder, value: Any?) {
        val structure = encoder.beginStructure(descriptor)
        val items = if (value is Map<*, *>) value.flatMap { listOf(it.key, it.value) } else value as List<*>
        // With no element serializers, the first item makes i % 0 throw ArithmeticException.
        items.forEachIndexed { i, item -> structure.encodeNullableSerializableElement(descriptor, i, elements[i % elements.size], item) }
        structure.endStructure(descriptor)
    }
}

/** Writes [value] through [serializer] with a new root encoder of [json], and answers the JSON. */
fun writeJson(json: JsonFormat, serializer: Serializer, value: Any?): String {
    val sink = TextSink()
    // Each call gets a fresh cache, one slot per StructureMode.
    val cache = arrayOfNulls<StreamingJsonEncoder>(StructureMode.entries.size)
    StreamingJsonEncoder(JsonComposer(sink), json, StructureMode.OBJ, cache).encodeSerializableValue(serializer, value)
    return sink.toString()
}

@RunWith(RobolectricTestRunner::class)
class JsonExample {
    @Test
    fun run() {
        val point = StructureSerializer(TypeDescriptor("Point", Kinds.CLASS, listOf("x", "y")), ScalarSerializer)
        // Five serializers for five field names, so each item of a Level has its own serializer,
        // and start goes through point.
        val level = StructureSerializer(
            TypeDescriptor("Level", Kinds.CLASS, listOf("name", "start", "moves", "scores", "hint")),
            ScalarSerializer,
            point,
            StructureSerializer(TypeDescriptor("moves", Kinds.LIST), ScalarSerializer),
            StructureSerializer(TypeDescriptor("scores", Kinds.MAP), ScalarSerializer),
            ScalarSerializer,
        )
        // The items follow Level's field order: the quotes in the name get escaped, and the
        // trailing null is the hint.
        val value = listOf("first \"level\"", listOf(1, 2), listOf(3L, 4L), mapOf(1 to 0.5, 2 to true), null)
        // The encoder tests expect the defaults to leave the null hint out, and the second
        // settings to write it and put a type key first in Level and in Point. No field here is
        // named type, which checkNames refuses in that mode.
        for (settings in listOf(JsonSettings(), JsonSettings(writeNulls = true, discriminatorMode = DiscriminatorMode.ALL_JSON_OBJECTS))) {
            println("writeNulls ${settings.writeNulls}, discriminator mode ${settings.discriminatorMode}:")
            println("  " + writeJson(JsonFormat(settings), level, value))
        }

        val callback = object : InstallerCallback {
            override fun onAssetCompressed() = println("  callback: asset compressed")

            override fun onResultReceived(code: Int, data: Serializable?) = println("  callback: result $code, $data")
        }
        val context = RuntimeEnvironment.getApplication()
        // This executor runs each task at once on the calling thread, so the result callback
        // prints before postResult returns.
        val profiles = StreamingJsonEncoder(context.assets, Executor { it.run() }, callback, "base.apk", File(context.filesDir, "primary.prof"))
        // ProfileFilesTest expects the version bytes of the running API level, or null below 24;
        // the first three bytes are the digits.
        println("profile version for API ${Build.VERSION.SDK_INT}: " + (profiles.writeMode as ByteArray?)?.let { String(it, 0, 3) })
        // ProfileFilesTest expects the .prof asset to open, the .profm asset to give null after
        // onAssetCompressed, and the missing asset to give null with no callback.
        for (path in listOf("dexopt/baseline.prof", "dexopt/baseline.profm", "dexopt/missing.prof")) {
            println("openAsset $path:")
            println("  " + profiles.openAsset(context.assets, path)?.use { String(it.readBytes()).trim() })
        }
        println("postResult 1, \"written\":")
        profiles.postResult(1, "written")
    }
}
