/*
 * Robolectric tests of StreamingJsonEncoder's profile-writing side. The executor only queues tasks
 * and the callback records what it hears, so each test can check both what happened and when.
 */
package json.stream

import android.os.Build

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

import java.io.File
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class ProfileFilesTest {
    private val heard = ArrayList<String>()
    private val tasks = ArrayList<Runnable>()
    private val callback = object : InstallerCallback {
        override fun onAssetCompressed() { heard += "compressed" }

        override fun onResultReceived(code: Int, data: Serializable?) { heard += "$code $data" }
    }
    private val assets = RuntimeEnvironment.getApplication().assets

    /**
     * Each call makes a fresh writer that shares the task queue and the record of callbacks.
     */
    private fun writer() = StreamingJsonEncoder(assets, { tasks += it }, callback, "base.apk", File("primary.prof"))

    @Test
    fun picksTheProfileVersionOfTheRunningApiLevel() {
        // Before any change to SDK_INT, the running level gets 015.
        assertArrayEquals("015\u0000".toByteArray(), writer().writeMode as ByteArray)
        // The expected first three digits per API level, with null meaning no version; levels
        // between listed constants keep the lower one, so 30 gives 010.
        val versions = mapOf(23 to null, 24 to "001", 25 to "001", 26 to "005", 27 to "009", 28 to "010", 30 to "010", 31 to "015", 34 to "015")
        try {
            for ((level, version) in versions) {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
                assertEquals("API $level", version, (writer().writeMode as ByteArray?)?.let { String(it, 0, 3) })
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun opensUncompressedAssetsAndReportsCompressedOnes() {
        val text = writer().openAsset(assets, "dexopt/baseline.prof")!!.use { String(it.readBytes()) }
        assertEquals(assets.open("dexopt/baseline.prof").use { String(it.readBytes()) }, text)
        // A .profm asset is reported as compressed and not opened.
        assertNull(writer().openAsset(assets, "dexopt/baseline.profm"))
        assertEquals(listOf("compressed"), heard)
        // A missing asset gives null without a compressed report.
        assertNull(writer().openAsset(assets, "dexopt/missing.prof"))
        assertEquals(listOf("compressed"), heard)
    }

    @Test
    fun postResultHandsCodeAndDataToTheCallbackThroughTheExecutor() {
        writer().postResult(7, "done")
        // Nothing is heard until the queued task runs.
        assertEquals(emptyList<String>(), heard)
        tasks.single().run()
        assertEquals(listOf("7 done"), heard)
    }
}
