/*
 * Shared settings for the JVM updater: network timeouts, staged-file naming, download and log
 * limits, Windows install identifiers, a batch helper script and the lenient Json parser used to
 * read manifests. The helper script takes six positional arguments in this order: app PID, setup
 * path, log path, result file, app executable and relaunch flag.
 */
package com.garvimex.update

import kotlinx.serialization.json.Json

internal const val CONNECT_TIMEOUT_MS = 8_000
internal const val READ_TIMEOUT_MS = 8_000
/**
 * Read timeouts differ by use: 8 s for ordinary requests, 300 s for full downloads and 60 s for
 * staged downloads.
 */
internal const val DOWNLOAD_READ_TIMEOUT_MS = 300_000
internal const val STAGED_READ_TIMEOUT_MS = 60_000

private const val STAGED_SETUP_PREFIX = "EClerk-2.0-Setup-"
private const val PART_SUFFIX = ".part"
internal const val MAX_INSTALL_LOGS = 5
/**
 * 15 * 60 * 1000 = 900,000 ms, which is 15 minutes.
 */
internal const val HELPER_RESULT_WAIT_MS = 15 * 60 * 1000L
private const val TEST_MANIFEST_ENV = "ECLERK_UPDATE_TEST_MANIFEST"
private const val TEST_MANIFEST_PROPERTY = "eclerk.update.testManifest"
private const val WINDOWS_HELPER_NAME = "eclerk-update-helper.cmd"

/**
 * The script polls tasklist for APP_PID, and each pass pings localhost twice (about one second).
 * After 90 passes it force-kills the process. It then runs the setup silently with its log and
 * writes exitCode=N into the result file. It starts APP_EXE only when the sixth argument is
 * exactly 1. The script itself always exits 0, so the setup outcome can only be read from the
 * result file.
 */
internal val WINDOWS_HELPER_SCRIPT = """
@echo off
setlocal EnableExtensions DisableDelayedExpansion
set "APP_PID=%~1"
set "SETUP=%~2"
set "LOG=%~3"
set "RESULT=%~4"
set "APP_EXE=%~5"
set "RELAUNCH=%~6"
set "SYS=%SystemRoot%\System32"
set /a WAITED=0

:wait_exit
"%SYS%\tasklist.exe" /FI "PID eq %APP_PID%" /NH 2>nul | "%SYS%\find.exe" "%APP_PID%" >nul
if errorlevel 1 goto app_closed
if %WAITED% GEQ 90 goto force_close
"%SYS%\PING.EXE" -n 2 127.0.0.1 >nul
set /a WAITED+=1
goto wait_exit

:force_close
"%SYS%\taskkill.exe" /PID %APP_PID% /F >nul 2>&1
"%SYS%\PING.EXE" -n 3 127.0.0.1 >nul

:app_closed
"%SETUP%" /VERYSILENT /SUPPRESSMSGBOXES /NORESTART /CLOSEAPPLICATIONS /LOG="%LOG%"
set "CODE=%ERRORLEVEL%"
>"%RESULT%" echo exitCode=%CODE%
if not "%RELAUNCH%"=="1" goto done
if exist "%APP_EXE%" start "" "%APP_EXE%"

:done
endlocal
exit /b 0
""".trimStart()

/**
 * 1,073,741,824 bytes is 1 GiB.
 */
internal const val MAX_DOWNLOAD_BYTES = 1_073_741_824L

private const val UPDATE_USER_AGENT = "EClerk-2.0-Updater/2.0.4"

/** Inno `AppId` of the Windows install (HKCU only). */
private const val INNO_APP_ID = "C3D59B1E-8F4A-4E2C-9B7A-1D0F5E4C3B2A"

/** Inno `AppId` for Win7/8 legacy builds (distinct from main Windows install). */
private const val WINLEGACY_INNO_APP_ID = "8F2A61C0-4D7B-4E19-9A53-2C6E0B1D7F44"

/**
 * Inno Setup registers its uninstall entry under {AppId}_is1, so these keys name the per-user
 * entry for each build.
 */
private const val UNINSTALL_REG_KEY =
    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{$INNO_APP_ID}_is1"

private const val UNINSTALL_REG_KEY_WINLEGACY =
    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{$WINLEGACY_INNO_APP_ID}_is1"

/** Target executable name for Windows installs. */
private const val EXE_NAME = "EClerk 2.0.exe"

private const val WINLEGACY_LAUNCHER = "EClerk 2.0.vbs"

private const val APP_FOLDER_NAME = "EClerk 2.0"

private const val MAC_APP_BUNDLE = "EClerk 2.0.app"

/** Debian package name. */
private const val LINUX_DEB_PACKAGE = "eclerk-2.0"

/**
 * ignoreUnknownKeys lets a manifest carry fields that the data classes do not declare without
 * failing to parse.
 */
internal val json = Json { ignoreUnknownKeys = true }
