package com.garvimex

/**
 * Справочное окно экрана инструкции, открытое поверх него; [None] — ни одно не открыто.
 */
enum class InstructionOverlay {
    None,
    Sections,
    Glossary,
    Faq,
}
