/*
 * Names the pro tours; completion of Overview is recorded apart from the section tours.
 */
package com.garvimex.ui.onboarding.pro

enum class ProTour {
    Overview,
    Navigation,
    Device,
    Online,
    Data,
    Chart,
    Report,
    Audit,
    Settings,
}
