package com.garvimex

/**
 * A reference window of the manual screen, open on top of it; [None] means none is open.
 */
enum class InstructionOverlay {
    None,
    Sections,
    Glossary,
    Faq,
}
