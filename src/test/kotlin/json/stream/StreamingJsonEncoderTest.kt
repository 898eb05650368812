/*
 * Plain JUnit tests of the JSON side of StreamingJsonEncoder, run through writeJson with example's
 * serializers. The expected strings fix the exact format: a space after the colon of a field or
 * map key but not after the discriminator's, commas with no space, and no spaces inside lists.
 */
package json.stream

import androidx.room.JsonSettings

import descriptors.Kinds
import descriptors.TypeDescriptor
import example.ScalarSerializer
import example.StructureSerializer
import example.writeJson
import json.ClassDiscriminator
import json.DiscriminatorMode
import json.JsonFormat
import jsoninternal.JsonWriteException
import jsoninternal.StructureMode
import output.JsonComposer
import text.TextSink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamingJsonEncoderTest {
    /**
     * Builds a CLASS descriptor with the given field names.
     */
    private fun type(name: String, vararg fields: String, annotations: List<Annotation> = emptyList()) =
        TypeDescriptor(name, Kinds.CLASS, fields.toList(), annotations)

    private val point = StructureSerializer(type("Point", "x"), ScalarSerializer)
    private val list = StructureSerializer(TypeDescriptor("list", Kinds.LIST), ScalarSerializer)

    private fun format(mode: DiscriminatorMode = DiscriminatorMode.POLYMORPHIC, writeNulls: Boolean = false) =
        JsonFormat(JsonSettings(writeNulls, mode))

    @Test
    fun writesNamedFieldsOfEachKindAndNestedObjects() {
        // Six fields, one per scalar kind, with o nested through point.
        val record = StructureSerializer(type("Record", "i", "l", "d", "b", "s", "o"), ScalarSerializer, ScalarSerializer,
            ScalarSerializer, ScalarSerializer, ScalarSerializer, point)
        assertEquals(
            """{"i": 1,"l": 2,"d": 0.5,"b": true,"s": "q\"\\\n\u0001","o": {"x": 3}}""",
            writeJson(format(), record, listOf(1, 2L, 0.5, true, "q\"\\\n\u0001", listOf(3))),
        )
    }

    @Test
    fun nullElementsAreLeftOutUnlessWriteNulls() {
        val pair = StructureSerializer(type("Pair", "a", "b"), ScalarSerializer)
        // A null that is left out leaves no comma behind.
        assertEquals("""{"b": 1}""", writeJson(format(), pair, listOf(null, 1)))
        assertEquals("""{"a": null,"b": 1}""", writeJson(format(writeNulls = true), pair, listOf(null, 1)))
    }

    @Test
    fun writesListsMapsWithQuotedKeysAndEntries() {
        assertEquals("[1,2]", writeJson(format(), list, listOf(1, 2)))
        val map = StructureSerializer(TypeDescriptor("map", Kinds.MAP), ScalarSerializer)
        // Every map key is quoted whatever its type, while the values stay bare.
        assertEquals("""{"1": "a","true": 2,"2.5": 3,"9": false}""", writeJson(format(), map, mapOf(1 to "a", true to 2, 2.5 to 3, 9L to false)))
        val entry = StructureSerializer(TypeDescriptor("entry", Kinds.ENTRY), ScalarSerializer)
        // An entry puts a space after its comma, unlike a list.
        assertEquals("""["k", 1]""", writeJson(format(), entry, listOf("k", 1)))
    }

    @Test
    fun classDiscriminatorIsWrittenOnlyInModeAllJsonObjects() {
        val all = format(DiscriminatorMode.ALL_JSON_OBJECTS)
        // The discriminator comes first and holds the serial name.
        assertEquals("""{"type":"Point","x": 1}""", writeJson(all, point, listOf(1)))
        val annotated = StructureSerializer(type("Tagged", "x", annotations = listOf(ClassDiscriminator("kind"))), ScalarSerializer)
        // A ClassDiscriminator annotation replaces the key from the settings.
        assertEquals("""{"kind":"Tagged","x": 1}""", writeJson(all, annotated, listOf(1)))
        // Lists get no discriminator, even under ALL_JSON_OBJECTS.
        assertEquals("[1]", writeJson(all, list, listOf(1)))
        assertEquals("""{"x": 1}""", writeJson(format(DiscriminatorMode.NONE), point, listOf(1)))
        assertEquals("""{"x": 1}""", writeJson(format(DiscriminatorMode.POLYMORPHIC), point, listOf(1)))
    }

    @Test
    fun refusesNonFiniteNumbersAndFieldsNamedLikeTheDiscriminator() {
        val measure = StructureSerializer(type("Measure", "name", "d"), ScalarSerializer)
        // NaN is refused by default, and the message ends with an excerpt of the output so far.
        val error = assertThrows(JsonWriteException::class.java) { writeJson(format(), measure, listOf("x".repeat(200), Double.NaN)) }
        val excerpt = error.message!!.substringAfter("\nCurrent output: ")
        // The excerpt starts with dots because the output is longer than 60 characters, and it is
        // expected to end in NaN, so the number is already in the output when the error is raised.
        assertTrue(excerpt, excerpt.startsWith("...") && excerpt.endsWith("x\",\"d\": NaN") && excerpt.length < 100)
        // allowSpecialFloatingPointValues writes NaN bare.
        val special = JsonFormat(JsonSettings(allowSpecialFloatingPointValues = true))
        assertEquals("""{"name": "x","d": NaN}""", writeJson(special, measure, listOf("x", Double.NaN)))
        val clash = StructureSerializer(type("Clash", "type"), ScalarSerializer)
        // Only ALL_JSON_OBJECTS writes a discriminator, so only then does a field named type
        // clash.
        assertThrows(JsonWriteException::class.java) { writeJson(format(DiscriminatorMode.ALL_JSON_OBJECTS), clash, listOf(1)) }
        assertEquals("""{"type": 1}""", writeJson(format(), clash, listOf(1)))
    }

    @Test
    fun keepsOneEncoderPerStructureModeInTheCache() {
        val cache = arrayOfNulls<StreamingJsonEncoder>(StructureMode.entries.size)
        // Constructing the root fills the slot of its own mode.
        val root = StreamingJsonEncoder(JsonComposer(TextSink()), format(), StructureMode.OBJ, cache)
        assertSame(root, cache[StructureMode.OBJ.ordinal])
        val listEncoder = root.beginStructure(list.descriptor)
        assertSame(listEncoder, cache[StructureMode.LIST.ordinal])
        // A second beginStructure of the same mode gives the cached encoder back.
        assertSame(listEncoder, root.beginStructure(list.descriptor))
        // Beginning a class structure from the list encoder returns the root, which holds the OBJ
        // slot.
        assertSame(root, (listEncoder as StreamingJsonEncoder).beginStructure(point.descriptor))
    }
}
