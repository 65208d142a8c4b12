package com.garvimex.platform

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * Кладёт [text] в системный буфер обмена. `false`, если буфер недоступен (headless, занят другим
 * процессом).
 */
fun copyTextToClipboard(text: String): Boolean = runCatching {
    val selection = StringSelection(text)
    Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
}.isSuccess
