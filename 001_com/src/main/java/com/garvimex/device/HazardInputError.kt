/*
 * Failures a hazard-input check can report; NotNumber names the unparseable field.
 */
package com.garvimex.device

sealed interface HazardInputError {
    data class NotNumber(val field: HazardField) : HazardInputError
    data object RhOutOfRange : HazardInputError
    data object LowerNotBelowUpper : HazardInputError
}
