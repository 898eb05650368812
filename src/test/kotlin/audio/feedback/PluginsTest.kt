/*
 * Robolectric tests that drive HapticsPlugin and SoundPlugin as the Dart side would. attach()
 * connects both plug-ins through a BinaryMessenger, the helpers deliver calls by channel name and
 * return example.Answer's text, and device effects are read from Robolectric's vibrator and sound
 * pool shadows. Tests that change SDK_INT restore 35 in finally, so later tests see one API level.
 */
package audio.feedback

import android.content.Context
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.SoundPool
import android.os.Build
import android.os.VibratorManager
import android.os.vibrator.VibrationEffectSegment

import example.Answer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    /**
     * JUnit makes a new instance for each test, so every test has its own messenger and plug-ins.
     */
    private val messenger = BinaryMessenger()
    private val haptics = HapticsPlugin()
    private val sound = SoundPlugin()
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    @Before
    fun attach() {
        binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        haptics.onAttachedToEngine(binding)
        sound.onAttachedToEngine(binding)
    }

    /**
     * The map always carries pattern, null when none is given, which is how the missing-pattern
     * case is sent.
     */
    private fun vibrate(method: String, pattern: String? = null) =
        Answer().also { messenger.deliver(haptics.channel.name, MethodCall(method, mapOf("pattern" to pattern)), it) }.text

    private fun sound(method: String, vararg arguments: Pair<String, Any?>) =
        Answer().also { messenger.deliver(sound.channel.name, MethodCall(method, mapOf(*arguments)), it) }.text

    @Test
    fun vibrateSendsEachPatternsEffect() {
        // Durations are in milliseconds: the taps give one segment of their one-shot length, and
        // the other patterns give one segment per waveform timing.
        val expected = mapOf(
            "lightTap" to listOf(35L), "emptyTap" to listOf(18L), "arrowTap" to listOf(30L), "streakExtended" to listOf(40L),
            "hintReveal" to listOf(0L, 25, 40, 25, 40, 25), "arrowBlocked" to listOf(0L, 60, 80, 60),
            "puzzleComplete" to listOf(0L, 40, 55, 55, 55, 80),
        )
        for ((pattern, timings) in expected) {
            assertEquals("success null", vibrate("vibrate", pattern))
            // ShadowVibrator keeps the segments of the latest vibration in a static field, read
            // here by reflection.
            val segments = ReflectionHelpers.getStaticField<List<VibrationEffectSegment>>(ShadowVibrator::class.java, "vibrationEffectSegments")
            assertEquals(pattern, timings, segments.map { it.duration })
        }
    }

    @Test
    fun vibrateBelowApi26UsesLegacyDurationsAndWaveforms() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            // Attaching again after lowering SDK_INT sets the plug-in up as on API 25, where the
            // shadow records milliseconds and a pattern instead of segments.
            haptics.onAttachedToEngine(binding)
            vibrate("vibrate", "emptyTap")
            assertEquals(18L, shadowOf(haptics.vibrator).milliseconds)
            vibrate("vibrate", "arrowBlocked")
            assertEquals(listOf(0L, 60, 80, 60), shadowOf(haptics.vibrator).pattern.toList())
        } finally {
            // Restored even if an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun unknownOrMissingPatternOrNoVibratorSucceedsWithoutVibrating() {
        assertEquals("success null", vibrate("vibrate", "drumRoll"))
        assertEquals("success null", vibrate("vibrate"))
        // With no vibrator the call still succeeds, but nothing vibrates.
        shadowOf(haptics.vibrator).setHasVibrator(false)
        assertEquals("success null", vibrate("vibrate", "lightTap"))
        assertFalse(shadowOf(haptics.vibrator).isVibrating)
        assertEquals("not implemented", vibrate("buzz", "lightTap"))
    }

    @Test
    fun attachPicksTheDefaultVibratorAndDetachUnregisters() {
        // VibratorManager exists from API 31; the plug-in is expected to use its default vibrator.
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        assertSame(manager.defaultVibrator, haptics.vibrator)
        haptics.onDetachedFromEngine(binding)
        // Detaching leaves the channel without a handler, so the messenger answers not
        // implemented.
        assertEquals("not implemented", vibrate("vibrate", "lightTap"))
        assertFalse(shadowOf(haptics.vibrator).isVibrating)
    }

    @Test
    fun loadAnswersTheSoundIdOrAnError() {
        assertEquals("success 1", sound("load", "key" to "tap", "path" to "tap.ogg"))
        assertEquals("error BAD_ARG: key missing", sound("load", "path" to "tap.ogg"))
        assertEquals("error BAD_ARG: path missing", sound("load", "key" to "tap"))
        // A pool whose load answers 0 makes the plug-in report LOAD_FAIL with the path.
        sound.soundPool = object : SoundPool(1, AudioManager.STREAM_MUSIC, 0) {
            override fun load(path: String?, priority: Int) = 0
        }
        assertEquals("error LOAD_FAIL: SoundPool.load failed for: none.ogg", sound("load", "key" to "tap", "path" to "none.ogg"))
    }

    @Test
    fun playUsesTheKeysVolumeClampedAndSetBeforeLoad() {
        // Volumes are clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0, and they
        // take effect even when set before the sounds load; miss never gets a volume and plays at
        // 1.
        assertEquals("success null", sound("setVolume", "key" to "tap", "volume" to 1.5))
        sound("setVolume", "key" to "win", "volume" to -0.2)
        assertEquals("error BAD_ARG: volume missing", sound("setVolume", "key" to "win"))
        for (key in listOf("tap", "win", "miss")) sound("load", "key" to key, "path" to "$key.ogg")
        for (key in listOf("tap", "win", "miss")) assertEquals("success null", sound("play", "key" to key))
        val pool = shadowOf(sound.soundPool)
        assertEquals(listOf(1f, 0f, 1f), listOf("tap", "win", "miss").map { pool.getPathPlaybacks("$it.ogg").single().rightVolume })
        assertEquals(0f, pool.getPathPlaybacks("win.ogg").single().leftVolume)
        // A key with no loaded sound answers -1 instead of an error.
        assertEquals("success -1", sound("play", "key" to "nothing"))
        assertEquals("error BAD_ARG: key missing", sound("play"))
    }

    @Test
    fun disposeUnloadsAndDetachReleasesThePool() {
        sound("load", "key" to "tap", "path" to "tap.ogg")
        sound("setVolume", "key" to "tap", "volume" to 0.5)
        assertEquals("success null", sound("dispose"))
        assertTrue(sound.soundIds.isEmpty() && sound.volumes.isEmpty())
        // mState is read by reflection; dispose must leave the pool unreleased.
        assertFalse(ReflectionHelpers.getField<Int>(sound.soundPool, "mState") == AudioPlaybackConfiguration.PLAYER_STATE_RELEASED)
        assertEquals("success -1", sound("play", "key" to "tap"))
        assertEquals("not implemented", sound("stop"))
        sound.onAttachedToEngine(binding)
        // Detaching releases the pool and removes the handler, so play is no longer implemented.
        sound.onDetachedFromEngine(binding)
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, ReflectionHelpers.getField<Int>(sound.soundPool, "mState"))
        assertEquals("not implemented", sound("play", "key" to "tap"))
    }
}
