/*
 * Holds a version split into four integers, with hotfix defaulting to zero.
 */
package com.garvimex.update

data class ParsedVersion(
    val major: Int,
    val minor: Int,
    val release: Int,
    val hotfix: Int = 0,
)
