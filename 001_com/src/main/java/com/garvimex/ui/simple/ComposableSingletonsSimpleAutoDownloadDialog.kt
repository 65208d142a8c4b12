/*
 * Keeps one composable row-scope label, the translated "download once" text in design-system blue,
 * in a private value that a public getter returns.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS

object `ComposableSingletons$SimpleAutoDownloadDialogKt` {
    /**
     * Content of the "download once" text button.
     */
    private val autoDownloadOnceLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(TrKey.SIMPLE_AUTO_DOWNLOAD_ONCE),
            color = DS.blue600
        )
    }

    /**
     * JvmName sets the JVM getter's name to this string in place of the default name taken from
     * the property.
     */
    @get:JvmName("getLambda\$1618050546\$common")
    val autoDownloadOnceLabelCommon: @Composable RowScope.() -> Unit
        get() = autoDownloadOnceLabel
}
