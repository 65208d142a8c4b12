package com.garvimex

/**
 * Title and description block of a sidebar section.
 */
private data class SidebarSection(val title: String, val description: String)
