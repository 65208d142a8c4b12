/*
 * Dialog phases that directUpdate switches between.
 */
package com.garvimex.update

internal enum class UpdateDialogPhase { Idle, Downloading, Installing }
