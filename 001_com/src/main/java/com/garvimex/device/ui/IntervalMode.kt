/*
 * Names the units an interval can be set in; this file gives the values no behaviour.
 */
package com.garvimex.device.ui

enum class IntervalMode {
    Fixed,
    Seconds,
    Minutes,
}
