/*
 * Describes one school by its id, names, brand color and feature switches, plus lists of colleges,
 * majors, campuses and email domains that default to empty.
 */
package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

data class School(
    val id: String,
    val name: String,
    val short: String,
    val color: Color,
    val features: SchoolFeatures = SchoolFeatures(),
    val badge: String = "",
    val colleges: List<String> = emptyList(),
    val majors: List<String> = emptyList(),
    val campuses: List<String> = emptyList(),
    val emailDomains: List<String> = emptyList(),
)
