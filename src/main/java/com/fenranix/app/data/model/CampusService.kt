/*
 * Immutable campus service entry: an id, an icon name and three display strings, compared by
 * value.
 */
package com.fenranix.app.data.model

data class CampusService(
    val id: String,
    val iconName: String,
    val title: String,
    val sub: String,
    val meta: String
)
