package com.garvimex.update

/** Desktop OS for choosing the manifest and the update install method. */
enum class DesktopOs {
    Windows,
    MacOs,
    Linux,
    Other;

    companion object {
        /** From `os.name`; an unknown OS is [Other]. */
        fun detect(): DesktopOs {
            val os = System.getProperty("os.name", "").lowercase()
            return when {
                os.contains("windows") -> Windows
                os.startsWith("mac") || os.contains("darwin") -> MacOs
                os.contains("linux") -> Linux
                else -> Other
            }
        }
    }
}
