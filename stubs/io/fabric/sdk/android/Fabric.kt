// Stand-in for the Fabric SDK (io.fabric.sdk.android), a crash-reporting service that is not rebuilt
// here: the calls are accepted and nothing is reported.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    /**
     * Empty in this stub, whereas Fabric starts the given kits.
     */
    fun with(context: Context, vararg kits: Any) {}
}
