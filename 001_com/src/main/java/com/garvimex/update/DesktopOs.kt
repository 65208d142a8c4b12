package com.garvimex.update

/** Настольная ОС для выбора манифеста и способа установки обновления. */
enum class DesktopOs {
    Windows,
    MacOs,
    Linux,
    Other;

    companion object {
        /** По `os.name`; неизвестная ОС — [Other]. */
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
