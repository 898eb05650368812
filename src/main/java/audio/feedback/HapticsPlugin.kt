/*
 * Turns "vibrate" calls arriving on a Flutter method channel into device vibrations. Attaching to
 * the engine creates the channel, registers this object as its handler and picks the system
 * vibrator, so onMethodCall relies on both lateinit fields being set first. Each call is answered
 * exactly once: notImplemented for other method names, otherwise success(null), whether or not
 * anything vibrated. The pattern name selects an effect through VibrationEffects on API 26 and
 * later, or a legacy duration or timing array on older releases.
 */
package audio.feedback

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.editing.VibrationEffects

/**
 * Plays named haptic patterns requested over the haptics channel. From
 * API 26 on, each pattern maps to a [VibrationEffect]; older devices get
 * plain durations or legacy waveforms.
 *
 * Unknown pattern names are silently ignored.
 */
class HapticsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    lateinit var vibrator: Vibrator

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.cratoro.arrowbliss/haptics")
        channel.setMethodCallHandler(this)
        // From API 31 (S) the vibrator is VibratorManager's default one; earlier releases fetch
        // the deprecated VIBRATOR_SERVICE directly.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = binding.applicationContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            mgr.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            binding.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; the vibrator reference is kept and no running vibration is
        // cancelled.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "vibrate") {
            result.notImplemented()
            return
        }
        // Devices without a vibrator, and calls lacking a "pattern" argument, still get
        // success(null), so the Dart side sees no error.
        if (!vibrator.hasVibrator()) {
            result.success(null)
            return
        }
        val pattern = call.argument<String>("pattern")
        if (pattern == null) {
            result.success(null)
            return
        }

        // Names outside the seven listed give a null effect and no vibration. The waveform timing
        // arrays match the ones the pre-O branch uses, each paired with an amplitude array of
        // equal length.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val effect: VibrationEffect? = when (pattern) {
                "lightTap" -> VibrationEffects.lightTap()
                "emptyTap" -> VibrationEffects.emptyTap()
                "arrowTap" -> VibrationEffects.arrowTap()
                "streakExtended" -> VibrationEffects.streakExtended()
                "hintReveal" -> VibrationEffects.waveform(longArrayOf(0, 25, 40, 25, 40, 25), intArrayOf(0, 130, 0, 130, 0, 130))
                "arrowBlocked" -> VibrationEffects.waveform(longArrayOf(0, 60, 80, 60), intArrayOf(0, 220, 0, 220))
                "puzzleComplete" -> VibrationEffects.waveform(
                    longArrayOf(0, 40, 55, 55, 55, 80),
                    intArrayOf(0, 110, 0, 180, 0, 255),
                )
                else -> null
            }
            if (effect != null) vibrator.vibrate(effect)
        } else {
            // Pre-O devices: legacy one-shot / waveform fallback.
            @Suppress("DEPRECATION")
            when (pattern) {
                "lightTap" -> vibrator.vibrate(35)
                "emptyTap" -> vibrator.vibrate(18)
                "arrowTap" -> vibrator.vibrate(30)
                "streakExtended" -> vibrator.vibrate(40)
                "hintReveal" -> vibrator.vibrate(longArrayOf(0, 25, 40, 25, 40, 25), -1)
                "arrowBlocked" -> vibrator.vibrate(longArrayOf(0, 60, 80, 60), -1)
                "puzzleComplete" -> vibrator.vibrate(longArrayOf(0, 40, 55, 55, 55, 80), -1)
            }
        }
        // On pre-O devices a timing array alternates off and on milliseconds, starting with an off
        // span, and -1 means no repeat. For example, puzzleComplete waits 0, buzzes 40, pauses 55,
        // buzzes 55, pauses 55 and buzzes 80, about 285 ms in all.
        result.success(null)
    }
}
