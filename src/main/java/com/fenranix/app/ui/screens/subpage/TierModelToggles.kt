/*
 * Draws one toggle per cloud model, each bound to a shared SnapshotStateMap keyed by model id, so
 * flipping a toggle writes that map entry and recomposes its readers.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenranix.app.data.model.AiModel

internal class TierModelToggles(
    private val cloudModels: List<AiModel>,
    private val aiModels: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // One toggle per cloud model; image models get a suffix
        cloudModels.forEachIndexed { idx, cm ->
            val enabled = aiModels[cm.id] == true
            // An id missing from the map reads as off, since only an explicit true enables it; the
            // handler is remembered per model and only the final index gets isLast.
            ToggleRowBound(
                enabled, remember(cm) {
                    {
                        value: Boolean ->
                        aiModels[cm.id] = value
                    }
                }, label = cm.modelName + if (cm.isImage) "\uFF08\u56FE\u7247\uFF09" else "", isLast = idx == cloudModels.lastIndex)
        }
    }
}
