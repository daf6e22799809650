package com.fenranix.app.ui.screens.home

// A section's label and whether it is the current one.
internal data class SectionMeta(val label: String, val now: Boolean)
