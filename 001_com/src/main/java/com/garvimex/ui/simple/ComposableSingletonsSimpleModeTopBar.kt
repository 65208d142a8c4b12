/*
 * Keeps one composable row-scope label for the top bar: the translated "load ECL" text in
 * design-system blue and small label style, limited to one line.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS

object `ComposableSingletons$SimpleModeTopBarKt` {
    /**
     * Content of the top bar's "load ECL" text button, kept to a single line.
     */
    private val loadEclLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(TrKey.SIMPLE_TOPBAR_LOAD_ECL),
            color = DS.blue600,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Every read returns the same lambda instance, since the object creates it once; JvmName fixes
     * the getter's JVM method name.
     */
    @get:JvmName("getLambda\$_826671032\$common")
    val loadEclLabelCommon: @Composable RowScope.() -> Unit
        get() = loadEclLabel
}
