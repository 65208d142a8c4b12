package com.garvimex.theme

/** Состояние связи. */
enum class DsConnectionKind { Online, Attached, OfflineEcl, Disconnected }
