/*
 * Enumerates the parts a report file name can be built from.
 */
package com.garvimex.common

enum class ReportFileNamePart {
    Serial,
    DeviceName,
    DeviceType,
    DocName,
    Date,
    Time,
    DateTime,
}
