/*
 * Builds each VibrationEffect, with one-shots at the default amplitude and durations in
 * milliseconds; createWaveform's repeat index of -1 means no repeat, and it throws when timings
 * and amplitudes differ in length. PluginsTest expects each tap's duration as its single segment.
 */
package io.flutter.plugin.editing

import android.os.VibrationEffect

/**
 * The haptics plug-in's effects from API 26 on. The taps are one-shot pulses as long as the
 * legacy durations for the same names; a waveform plays once.
 */
object VibrationEffects {
    fun lightTap(): VibrationEffect = VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE)

    fun emptyTap(): VibrationEffect = VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE)

    fun arrowTap(): VibrationEffect = VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE)

    fun streakExtended(): VibrationEffect = VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE)

    fun waveform(timings: LongArray, amplitudes: IntArray): VibrationEffect =
        VibrationEffect.createWaveform(timings, amplitudes, -1)
}
