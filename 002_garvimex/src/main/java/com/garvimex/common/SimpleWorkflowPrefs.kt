package com.garvimex.common

import com.russhwolf.settings.Settings

/**
 * Stores the auto-download-on-connect mode as its enum name, plus a flag for whether the user
 * explicitly chose it. Without desktop UI mode support, the mode reads as Never, setters do
 * nothing, and no choice is reported.
 */
object SimpleWorkflowPrefs {
    private const val KEY_AUTO_DOWNLOAD = "simple.autoDownload"
    private const val KEY_AUTO_DOWNLOAD_CHOSEN = "simple.autoDownload.userChosen"

    fun autoDownload(): AutoDownloadOnConnect {
        if (!UiModePrefs.isDesktopUiModeSupported()) return AutoDownloadOnConnect.Never
        // A missing key or any unrecognized stored name resolves to Ask.
        return when (Settings().getString(KEY_AUTO_DOWNLOAD, AutoDownloadOnConnect.Ask.name)) {
            AutoDownloadOnConnect.Always.name -> AutoDownloadOnConnect.Always
            AutoDownloadOnConnect.Never.name -> AutoDownloadOnConnect.Never
            else -> AutoDownloadOnConnect.Ask
        }
    }

    fun setAutoDownload(mode: AutoDownloadOnConnect, markUserChosen: Boolean = true) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putString(KEY_AUTO_DOWNLOAD, mode.name)
        // Ask always clears the choice flag. Always or Never set it only when markUserChosen is
        // true; otherwise the earlier flag stays, e.g. a user-chosen Never followed by
        // setAutoDownload(Always, false) keeps the flag true.
        if (mode == AutoDownloadOnConnect.Ask) {
            Settings().putBoolean(KEY_AUTO_DOWNLOAD_CHOSEN, false)
        } else if (markUserChosen) {
            Settings().putBoolean(KEY_AUTO_DOWNLOAD_CHOSEN, true)
        }
    }

    fun hasAutoDownloadChoice(): Boolean =
        UiModePrefs.isDesktopUiModeSupported() && Settings().getBoolean(KEY_AUTO_DOWNLOAD_CHOSEN, false)
}
