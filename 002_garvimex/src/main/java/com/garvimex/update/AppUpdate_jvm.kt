/*
 * Collects the updater's fixed settings: network and helper wait times in milliseconds, staged
 * file naming, a download size cap, keys for a test manifest override, the Windows helper cmd
 * script, install names for each platform, and one shared Json parser.
 */
package com.garvimex.update

import kotlinx.serialization.json.Json

private const val CONNECT_TIMEOUT_MS = 8000

private const val READ_TIMEOUT_MS = 8000

/**
 * 300,000 ms is five minutes, far longer than the 8-second read limit for ordinary requests.
 */
private const val DOWNLOAD_READ_TIMEOUT_MS = 300_000

/**
 * 60,000 ms, one minute.
 */
private const val STAGED_READ_TIMEOUT_MS = 60_000

private const val STAGED_SETUP_PREFIX = "EClerk-2.0-Setup-"

private const val PART_SUFFIX = ".part"

private const val MAX_INSTALL_LOGS = 5

/**
 * 15 × 60,000 = 900,000 ms, fifteen minutes.
 */
private const val HELPER_RESULT_WAIT_MS = 15 * 60_000L

/**
 * Environment variable and system property names for overriding the update manifest in tests.
 */
private const val TEST_MANIFEST_ENV = "ECLERK_UPDATE_TEST_MANIFEST"

private const val TEST_MANIFEST_PROPERTY = "eclerk.update.testManifest"

private const val WINDOWS_HELPER_NAME = "eclerk-update-helper.cmd"

/**
 * Cmd script that waits for the app to exit, runs the setup silently, records its exit code
 * and optionally relaunches the app.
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
 * 1024L × 1024 × 1024 = 1,073,741,824 bytes, one gibibyte.
 */
private const val MAX_DOWNLOAD_BYTES = 1024L * 1024 * 1024

private const val UPDATE_USER_AGENT = "EClerk-2.0-Updater/2.0.4"

/** Inno Setup AppId without braces. Used for the uninstall registry lookup. */
private const val INNO_APP_ID = "C3D59B1E-8F4A-4E2C-9B7A-1D0F5E4C3B2A"

/** HKCU per-user uninstall key written by Inno Setup. */
private const val UNINSTALL_REG_KEY =
    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{$INNO_APP_ID}_is1"

/**
 * Executable and folder names for the Windows install; the macOS bundle and Debian package names
 * follow.
 */
private const val EXE_NAME = "EClerk 2.0.exe"

private const val APP_FOLDER_NAME = "EClerk 2.0"

private const val MAC_APP_BUNDLE = "EClerk 2.0.app"

private const val LINUX_DEB_PACKAGE = "eclerk-2.0"

/**
 * Ignores fields it does not know, so extra keys in JSON input don't make decoding fail.
 */
internal val json = Json { ignoreUnknownKeys = true }
