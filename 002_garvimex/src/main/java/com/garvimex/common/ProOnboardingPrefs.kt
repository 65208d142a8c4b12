/*
 * Records completion of the pro onboarding overview and of each ProTour section as booleans in
 * Settings. This happens only where UiModePrefs reports desktop UI mode as supported. Otherwise
 * every read returns false and every write is ignored.
 */
package com.garvimex.common

import com.garvimex.ui.onboarding.pro.ProTour
import com.russhwolf.settings.Settings

object ProOnboardingPrefs {
    private const val KEY_OVERVIEW_COMPLETED = "pro.onboarding.overviewCompleted"
    private const val KEY_SECTION_PREFIX = "pro.onboarding.section."

    fun isOverviewCompleted(): Boolean = when {
        !UiModePrefs.isDesktopUiModeSupported() -> false
        else -> Settings().getBoolean(KEY_OVERVIEW_COMPLETED, false)
    }

    fun markOverviewCompleted() {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putBoolean(KEY_OVERVIEW_COMPLETED, true)
    }

    fun isSectionCompleted(tour: ProTour): Boolean = when {
        !UiModePrefs.isDesktopUiModeSupported() -> false
        else -> Settings().getBoolean(sectionKey(tour), false)
    }

    fun markSectionCompleted(tour: ProTour) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putBoolean(sectionKey(tour), true)
    }

    /**
     * Keys use the enum constant name, so renaming a ProTour constant makes that section read as
     * not completed again.
     */
    private fun sectionKey(tour: ProTour): String = KEY_SECTION_PREFIX + tour.name
}
