package com.garvimex

/**
 * A glossary term of the manual screen and its definition, both already translated strings.
 */
data class GlossaryEntry(
    val term: String,
    val definition: String,
)
