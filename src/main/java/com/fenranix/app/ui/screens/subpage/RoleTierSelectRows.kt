/*
 * Shows two selection rows that read and write caller-owned MutableState holders, so each pick
 * goes straight back to whoever created them; roles come from ADMIN_ROLES, tiers from every
 * MembershipTier name.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.fenranix.app.data.model.MembershipTier

internal class RoleTierSelectRows(
    private val roleDelegate: MutableState<String>,
    private val tierDelegate: MutableState<MembershipTier>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The setter is remembered without keys, so it is built once and keeps writing to the
        // roleDelegate captured at that time.
        SelectRow(
            "\u89D2\u8272", roleDelegate.value, ADMIN_ROLES, remember {
        { value: String -> roleDelegate.value = value
    }
})
        // Unknown tier names fall back to FREE
        SelectRow(
            "\u4F1A\u5458", tierDelegate.value.name, MembershipTier.entries.map { it.name }, remember(scope) {
        { s: String -> tierDelegate.value = runCatching { MembershipTier.valueOf(s) }.getOrDefault(MembershipTier.FREE)
    }
})
    }
}
