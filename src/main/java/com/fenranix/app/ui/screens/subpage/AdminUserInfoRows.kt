/*
 * Renders two read-only NavRows for one AdminUser, the second marked last so the row group ends
 * there.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.fenranix.app.data.model.AdminUser

internal class AdminUserInfoRows(
    private val user: AdminUser,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A blank sid shows a dash instead of an empty value.
        NavRow(title = "\u5B66\u53F7", value = user.sid.ifBlank { "\u2014" })
        NavRow(title = "\u72B6\u6001", value = user.status, isLast = true)
    }
}
