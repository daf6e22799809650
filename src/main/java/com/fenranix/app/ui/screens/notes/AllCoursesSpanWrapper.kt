/*
 * Adapts a per-course span function to the grid's index-based span callback. The index picks a
 * course from items, and the scope is passed through unchanged.
 */
package com.fenranix.app.ui.screens.notes

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.fenranix.app.data.model.Course

internal class AllCoursesSpanWrapper(
    private val span: (LazyGridItemSpanScope, Course) -> GridItemSpan,
    private val items: List<Course>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span(scope, items[index])
}
