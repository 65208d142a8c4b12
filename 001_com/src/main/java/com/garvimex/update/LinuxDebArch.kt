package com.garvimex.update

/**
 * deb package architecture for the current JVM (`os.arch`): x86_64/amd64 → `amd64`, aarch64/arm64 → `arm64`;
 * other values are returned as is, in lower case.
 */
fun currentLinuxDebArch(): String =
    when (val arch = System.getProperty("os.arch", "").lowercase()) {
        "x86_64", "amd64" -> "amd64"
        "aarch64", "arm64" -> "arm64"
        else -> arch
    }
