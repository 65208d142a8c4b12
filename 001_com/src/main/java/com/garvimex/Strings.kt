package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** Тексты интерфейса по ключу: `Strings[TrKey.X]` — то же, что [t] без аргументов. */
object Strings {
    @ReadOnlyComposable
    @Composable
    operator fun get(key: TrKey): String = t(key)
}
