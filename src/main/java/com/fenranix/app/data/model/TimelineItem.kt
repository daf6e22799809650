/*
 * One timeline entry with an EventType, title, sub and time strings, and four status flags that
 * all default to false.
 */
package com.fenranix.app.data.model

data class TimelineItem(
    val id: String,
    val type: EventType,
    val title: String,
    val sub: String,
    val time: String,
    val done: Boolean = false,
    val soon: Boolean = false,
    val urgent: Boolean = false,
    val playing: Boolean = false,
)
