package com.garvimex.theme

/** Маппинг [DS.ConnectionKind] в [DsConnectionKind]. */
internal fun DS.ConnectionKind.toDs(): DsConnectionKind = when (this) {
    // Nothing maps to Attached; Connected becomes Online.
    DS.ConnectionKind.Connected -> DsConnectionKind.Online
    DS.ConnectionKind.OfflineEcl -> DsConnectionKind.OfflineEcl
    DS.ConnectionKind.Disconnected -> DsConnectionKind.Disconnected
}
