/*
 * Immutable record of a course platform with a Compose color; data-class equality compares all
 * five fields.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

data class CoursePlatform(
    val id: String,
    val name: String,
    val sub: String,
    val color: Color,
    val iconName: String,
)
