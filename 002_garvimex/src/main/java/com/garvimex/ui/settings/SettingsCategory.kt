/*
 * Defines the fixed set of settings categories, each bundling a translation key for its title, a
 * second key for its description, and a generated drawable icon. Declaration order sets each
 * entry's ordinal and its position in entries and values().
 */
package com.garvimex.ui.settings

import com.garvimex.TrKey
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_cable
import norvonix.common.generated.resources.ic_calendar
import norvonix.common.generated.resources.ic_info
import norvonix.common.generated.resources.ic_layers
import norvonix.common.generated.resources.ic_refresh
import norvonix.common.generated.resources.ic_thermostat
import org.jetbrains.compose.resources.DrawableResource

/**
 * Every entry must pass all three properties, so adding a category means adding its two TrKey
 * constants and an icon to the generated resources, or it won't compile.
 */
enum class SettingsCategory(
    val titleKey: TrKey,
    val descKey: TrKey,
    val iconRes: DrawableResource
) {
    Interface(
        TrKey.SETTINGS_CAT_INTERFACE,
        TrKey.SETTINGS_CAT_INTERFACE_DESC,
        Res.drawable.ic_layers
    ),
    Units(
        TrKey.SETTINGS_CAT_UNITS,
        TrKey.SETTINGS_CAT_UNITS_DESC,
        Res.drawable.ic_thermostat
    ),
    DateTime(
        TrKey.SETTINGS_CAT_DATETIME,
        TrKey.SETTINGS_CAT_DATETIME_DESC,
        Res.drawable.ic_calendar
    ),
    Connection(
        TrKey.SETTINGS_CAT_CONNECTION,
        TrKey.SETTINGS_CAT_CONNECTION_DESC,
        Res.drawable.ic_cable
    ),
    ErrorReset(
        TrKey.SETTINGS_CAT_ERROR_RESET,
        TrKey.SETTINGS_CAT_ERROR_RESET_DESC,
        Res.drawable.ic_alert_triangle
    ),
    Updates(
        TrKey.SETTINGS_CAT_UPDATES,
        TrKey.SETTINGS_CAT_UPDATES_DESC,
        Res.drawable.ic_refresh
    ),
    /**
     * System is declared last, so its ordinal is six.
     */
    System(
        TrKey.SETTINGS_CAT_SYSTEM,
        TrKey.SETTINGS_CAT_SYSTEM_DESC,
        Res.drawable.ic_info
    )
}
