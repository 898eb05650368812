/*
 * ResultTask delivers each posted result from whatever thread the writer's executor uses.
 */
package json.stream

import java.io.Serializable

/** Hears from the profile writer: a compressed asset, and each result it posts. */
interface InstallerCallback {
    fun onAssetCompressed()

    fun onResultReceived(code: Int, data: Serializable?)
}
