/*
 * Reads the callback from the encoder's configuration when it runs, not when it is made, and casts
 * it to InstallerCallback, which throws if it is anything else.
 */
package tasks

import json.stream.InstallerCallback
import json.stream.StreamingJsonEncoder

import java.io.Serializable

/** Run by the encoder's executor: hands a posted result to the encoder's InstallerCallback. */
class ResultTask(
    private val encoder: StreamingJsonEncoder,
    private val code: Int,
    @JvmField val kind: Int,
    private val data: Serializable?,
) : Runnable {
    override fun run() {
        (encoder.configuration as InstallerCallback).onResultReceived(code, data)
    }
}
