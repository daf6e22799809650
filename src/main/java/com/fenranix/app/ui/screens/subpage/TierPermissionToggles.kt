/*
 * Lists a toggle for each entry of AdminData.tierPerms, reading and writing the caller's
 * permission map under each entry's key.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenranix.app.data.model.AdminData

internal class TierPermissionToggles(
    private val perms: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Missing keys read as false; only the final entry is marked isLast, e.g. with three perms
        // only index 2.
        AdminData.tierPerms.forEachIndexed { idx, p ->
            val v = perms[p.key] == true
            ToggleRowBound(
                v, remember(p) {
                    {
                        value: Boolean ->
                        perms[p.key] = value
                    }
                }, label = p.label, isLast = idx == AdminData.tierPerms.lastIndex)
        }
    }
}
