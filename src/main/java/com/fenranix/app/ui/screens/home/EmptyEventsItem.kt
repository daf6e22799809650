/*
 * Adds one lazy-list item that shows a fixed empty-events hint.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import com.fenranix.app.ui.theme.ThemeTokens

fun LazyListScope.emptyEventsItem(tokens: ThemeTokens) { item { EmptyHint(tokens, "暂无事件") } }
