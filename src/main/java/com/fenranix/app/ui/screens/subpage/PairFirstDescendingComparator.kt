/*
 * Orders pairs by their string key in descending order, ignoring the second element.
 */
package com.fenranix.app.ui.screens.subpage

import kotlin.Pair

internal class PairFirstDescendingComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int =
        compareValues(b.first, a.first)
}
