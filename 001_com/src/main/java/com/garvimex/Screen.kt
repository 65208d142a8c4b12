/*
 * Defines the closed set of navigation destinations as singleton objects, each passing a
 * translation key for its title and a drawable resource for its icon to the base constructor.
 * Because the class is sealed, a when over Screen can cover every destination without an else
 * branch, and new destinations must be added inside this class.
 */
package com.garvimex

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_chip
import norvonix.common.generated.resources.ic_help
import norvonix.common.generated.resources.ic_nav_audit
import norvonix.common.generated.resources.ic_nav_chart
import norvonix.common.generated.resources.ic_nav_data
import norvonix.common.generated.resources.ic_nav_device
import norvonix.common.generated.resources.ic_nav_report
import norvonix.common.generated.resources.ic_nav_settings
import norvonix.common.generated.resources.ic_nav_wifi
import org.jetbrains.compose.resources.DrawableResource

/**
 * Navigation screens, each with its title key and icon resource.
 */
sealed class Screen(
    val titleKey: TrKey,
    val iconRes: DrawableResource,
) {
    /**
     * Each destination is a single object, so it can be stored, passed around and matched with is
     * or == without carrying any extra state.
     */
    object OurDevices : Screen(
        titleKey = TrKey.NAV_OUR_DEVICES,
        iconRes = Res.drawable.ic_chip,
    )
    object Data : Screen(
        titleKey = TrKey.NAV_DATA,
        iconRes = Res.drawable.ic_nav_data,
    )
    object Chart : Screen(
        titleKey = TrKey.NAV_CHART,
        iconRes = Res.drawable.ic_nav_chart,
    )
    object Report : Screen(
        titleKey = TrKey.NAV_REPORT,
        iconRes = Res.drawable.ic_nav_report,
    )
    /**
     * Inside Screen, the bare name Device means this object, not com.garvimex.device.Device. Code
     * here needs the qualified name for the device class.
     */
    object Device : Screen(
        titleKey = TrKey.NAV_DEVICE,
        iconRes = Res.drawable.ic_nav_device,
    )
    object Online : Screen(
        titleKey = TrKey.NAV_ONLINE,
        iconRes = Res.drawable.ic_nav_wifi,
    )
    object Instruction : Screen(
        titleKey = TrKey.NAV_INSTRUCTION,
        iconRes = Res.drawable.ic_help,
    )
    object Audit : Screen(
        titleKey = TrKey.NAV_AUDIT,
        iconRes = Res.drawable.ic_nav_audit,
    )
    /**
     * Calibration reuses the chart icon, so it looks the same as Chart in navigation and only its
     * title key tells the two apart.
     */
    object Calibration : Screen(
        titleKey = TrKey.NAV_CALIBRATION,
        iconRes = Res.drawable.ic_nav_chart,
    )
    object Settings : Screen(
        titleKey = TrKey.NAV_SETTINGS,
        iconRes = Res.drawable.ic_nav_settings,
    )
}
