/*
 * Adds the week view as one lazy-list item, reading and writing the caller's selected-date state.
 */
package com.fenranix.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenranix.app.data.model.EventItem
import com.fenranix.app.ui.theme.ThemeTokens
import java.time.LocalDate

/**
 * remember keeps one setter lambda across recompositions; choosing a date writes selectedDate,
 * recomposing WeekView with the new value.
 */
fun LazyListScope.homeWeekItem(tokens: ThemeTokens, events: List<EventItem>, today: LocalDate, openDetail: (EventItem) -> Unit, onDup: (String) -> Unit, onDel: (String) -> Unit, selectedDate: MutableState<LocalDate>) { item { WeekView(tokens, events, today, selectedDate.value, remember { { date: LocalDate -> selectedDate.value = date } }, openDetail, onDup, onDel) } }
