/*
 * directUpdateDownload shows its device-busy notice for this exception instead of this message.
 */
package com.garvimex.update

class UpdateDeviceBusyException : IllegalStateException("Logger operations are in progress")
