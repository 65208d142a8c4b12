/*
 * Keeps one composable row-scope label, the translated "configure report" text in design-system
 * blue, in a private value that a public getter returns.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS

object `ComposableSingletons$SimpleReportSectionKt` {
    /**
     * Content of the "configure report" text button.
     */
    private val configureReportLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = t(TrKey.SIMPLE_CONFIGURE_REPORT),
            color = DS.blue600
        )
    }

    /**
     * JvmName sets the JVM getter's name to this string; the getter always returns the same stored
     * lambda.
     */
    @get:JvmName("getLambda\$_788779712\$common")
    val configureReportLabelCommon: @Composable RowScope.() -> Unit
        get() = configureReportLabel
}
