/*
 * Pairs a name with a time, both kept as plain strings.
 */
package com.fenranix.app.data.model

data class TimelinePoint(val name: String, val time: String)
