/*
 * Describes one loan by title; unless given, it is renewable and not overdue, with a blank author
 * and due.
 */
package com.fenranix.app.data.model

data class LibraryLoan(
    val title: String,
    val author: String = "",
    val due: String = "",
    val renewable: Boolean = true,
    val overdue: Boolean = false
)
