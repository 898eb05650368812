/*
 * Plays short sounds through one SoundPool for Dart callers that address each sound by a string
 * key. Attaching creates the channel and a pool of at most eight concurrent streams tagged as game
 * sonification, and detaching releases the pool. A key must be loaded before play does anything:
 * play looks up the id stored by load together with any volume set for that key, and uses full
 * volume when none was set. Calls with missing arguments fail with BAD_ARG, while playing an
 * unknown key soft-fails with -1.
 */
package audio.feedback

import android.media.AudioAttributes
import android.media.SoundPool

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.LinkedHashMap

/**
 * Thin SoundPool wrapper. Keeps a map of sound key → id returned by
 * SoundPool.load so `play` / `setVolume` can be addressed by the Dart-side key.
 */
class SoundPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    lateinit var soundPool: SoundPool

    // key → sound id as returned by SoundPool.load.
    @JvmField
    val soundIds = LinkedHashMap<String, Int>()

    // key → volume in [0, 1], applied at play time.
    @JvmField
    val volumes = LinkedHashMap<String, Float>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.cratoro.arrowbliss/soundpool")
        channel.setMethodCallHandler(this)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(8)
            .setAudioAttributes(attrs)
            .build()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        soundPool.release()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "load" -> {
                val key = call.argument<String>("key") ?: run {
                    result.error("BAD_ARG", "key missing", null)
                    return
                }
                val path = call.argument<String>("path") ?: run {
                    result.error("BAD_ARG", "path missing", null)
                    return
                }
                // Priority 1. Ids below 1 are treated as failure; loading finishes asynchronously,
                // so a valid id does not yet mean the sound can be heard.
                val id = soundPool.load(path, 1)
                if (id < 1) {
                    result.error("LOAD_FAIL", "SoundPool.load failed for: $path", null)
                    return
                }
                // Loading an existing key again replaces its stored id.
                soundIds[key] = id
                result.success(id)
            }
            "play" -> {
                val key = call.argument<String>("key") ?: run {
                    result.error("BAD_ARG", "key missing", null)
                    return
                }
                val id = soundIds[key]
                if (id == null || id < 1) {
                    // Not loaded; soft-fail.
                    result.success(-1)
                    return
                }
                val v = volumes[key] ?: 1f
                // Uses the same volume on both channels, priority 1, no loop (0) and normal rate
                // 1f. The stream id SoundPool returns is dropped, so the caller gets null.
                soundPool.play(id, v, v, 1, 0, 1f)
                result.success(null)
            }
            "setVolume" -> {
                val key = call.argument<String>("key") ?: run {
                    result.error("BAD_ARG", "key missing", null)
                    return
                }
                // Dart doubles arrive as Double. For example, 1.5 is clamped to 1.0 and -0.2 to
                // 0.0. A volume may be set before its key is loaded and is kept until dispose.
                val volume = call.argument<Double>("volume") ?: run {
                    result.error("BAD_ARG", "volume missing", null)
                    return
                }
                val v = volume.toFloat().coerceIn(0f, 1f)
                volumes[key] = v
                result.success(null)
            }
            "dispose" -> {
                // The loaded sounds are unloaded and the stored ids and volumes cleared; the pool
                // stays usable for later loads and is released on detach.
                soundIds.values.forEach { soundPool.unload(it) }
                soundIds.clear()
                volumes.clear()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
