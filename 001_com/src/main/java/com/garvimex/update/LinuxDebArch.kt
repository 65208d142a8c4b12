package com.garvimex.update

/**
 * Архитектура Debian для текущей JVM (`os.arch`): x86_64/amd64 → `amd64`, aarch64/arm64 → `arm64`;
 * прочие значения возвращаются как есть, в нижнем регистре.
 */
fun currentLinuxDebArch(): String =
    when (val arch = System.getProperty("os.arch", "").lowercase()) {
        "x86_64", "amd64" -> "amd64"
        "aarch64", "arm64" -> "arm64"
        else -> arch
    }
