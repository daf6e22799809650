/*
 * Holds one tutorial step: icon name, title, description, and an optional Spot.
 */
package com.fenranix.app.ui.shell

internal data class TutorialStep(val icon: String, val title: String, val desc: String, val spot: Spot?)
