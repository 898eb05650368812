// The start of the two plug-ins here. The Flutter engine is not served, so this program does the
// host's part and no more, under Robolectric's application context: it attaches both plug-ins
// through a binding, delivers each call given on the command line to the handler of its channel,
// prints each answer and what the device did, and detaches both. README.md shows how to run it.
package example

import audio.feedback.HapticsPlugin
import audio.feedback.SoundPlugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

import kotlin.system.exitProcess

/**
 * Runs the PluginHost test under Robolectric with the command-line arguments.
 */
fun main(args: Array<String>) = runUnderRobolectric(PluginHost::class.java, args)

/** Runs [body]'s test under Robolectric, with [args] in the system property example.args. */
fun runUnderRobolectric(body: Class<*>, args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // The arguments are joined by newlines because run() splits the property back into lines, one
    // call per argument.
    System.setProperty("example.args", args.joinToString("\n"))
    // runClasses collects test failures instead of throwing them, so each trace is printed before
    // the exit code is chosen.
    val result = JUnitCore.runClasses(body)
    result.failures.forEach { println(it.trace) }
    // Robolectric leaves a non-daemon thread running.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Keeps the answer that a plug-in gives to a call, as text. */
class Answer : MethodChannel.Result {
    /**
     * Stays "no answer" when the handler calls none of the three methods.
     */
    var text = "no answer"

    override fun success(result: Any?) { text = "success $result" }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "error $errorCode: $errorMessage" }

    override fun notImplemented() { text = "not implemented" }
}

@RunWith(RobolectricTestRunner::class)
class PluginHost {
    @Test
    fun run() {
        // One messenger serves both plug-ins, each reached under its own channel name.
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        val haptics = HapticsPlugin()
        val sound = SoundPlugin()
        haptics.onAttachedToEngine(binding)
        sound.onAttachedToEngine(binding)
        // The command line names a channel by the last part of its name.
        val channels = listOf(haptics.channel, sound.channel).associate { it.name.substringAfterLast('/') to it.name }
        // Robolectric shadows record what the vibrator and the sound pool were asked to do.
        val vibrator = Shadows.shadowOf(haptics.vibrator)
        val pool = Shadows.shadowOf(sound.soundPool)
        // Holds every path named by any call so far, since the pool's playbacks are looked up by
        // path.
        val paths = HashSet<String>()
        for (line in System.getProperty("example.args").lines().filter { it.isNotBlank() }) {
            // A line reads channel, method, then key=value words; a word with no = maps to itself,
            // because both substring calls then give the whole word.
            val words = line.trim().split(Regex("\\s+"))
            // Dart sends numbers as Double.
            val arguments = words.drop(2).associate { it.substringBefore('=') to it.substringAfter('=').let { v -> v.toDoubleOrNull() ?: v } }
            (arguments["path"] as? String)?.let { paths += it }
            println(line)
            val answer = Answer()
            // A word that names no known channel is used as the full channel name; with no handler
            // there, the messenger answers not implemented.
            messenger.deliver(channels[words[0]] ?: words[0], MethodCall(words.getOrElse(1) { "" }, arguments), answer)
            println("  " + answer.text)
            if (vibrator.isVibrating) {
                println("  vibrator: " + ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments"))
                // Cancelling lets the next line's isVibrating check start fresh.
                haptics.vibrator.cancel()
            }
            for (path in paths) {
                pool.getPathPlaybacks(path).forEach {
                    println("  sound pool played $path: sound ${it.soundId}, volume ${it.leftVolume} left, ${it.rightVolume} right")
                }
            }
            // Clearing after each line limits the printed playbacks to the ones this call caused.
            pool.clearPlayed()
        }
        haptics.onDetachedFromEngine(binding)
        sound.onDetachedFromEngine(binding)
    }
}
