/*
 * Shows the draft profile's membership tier and status as two read-only rows; nothing here writes
 * to the draft.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenranix.app.data.model.UserProfile

@Composable
internal fun ColumnScope.AccountStatusContent(draft: MutableState<UserProfile>) {
  NavRow(title = "会员", value = draft.value.tier.displayName)
  NavRow(title = "状态", value = draft.value.status, isLast = true)
}
