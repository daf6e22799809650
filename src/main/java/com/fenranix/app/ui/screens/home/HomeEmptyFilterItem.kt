/*
 * Adds one empty-state hint item; filter "all" picks the general text, any other value the
 * category text.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fenranix.app.ui.theme.ThemeTokens

fun LazyListScope.homeEmptyFilterItem(tokens: ThemeTokens, filter: MutableState<String>) { item { EmptyHint(tokens, if (filter.value == "all") "今天没有未过期的安排，好好休息一下吧。" else "该分类下暂无未过期的安排。") } }
