package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** UI texts by key: `Strings[TrKey.X]` is the same as [t] without arguments. */
object Strings {
    @ReadOnlyComposable
    @Composable
    operator fun get(key: TrKey): String = t(key)
}
