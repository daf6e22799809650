/*
 * Draws one toggle row per feature entry and writes flips back into the shared snapshot map.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenranix.app.data.model.SampleData
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
fun ColumnScope.AdminSchoolNewSubFeatureToggles(
    featureKeys: List<Map.Entry<String, String>>,
    features: SnapshotStateMap<String, Boolean>,
    tokens: ThemeTokens
) {
    featureKeys.forEachIndexed { i, fk ->
        val key = fk.key
        val label = fk.value
        // A key missing from the map shows as on.
        val v = features[key] ?: true
        // Remembered per key, so each row keeps a stable setter across recompositions.
        val set: (Boolean) -> Unit = remember(key) { { val nv = it; features[key] = nv } }
        // Only the final entry gets isLast; unmapped keys use the grid icon.
        ToggleRowBound(v, set, SampleData.FEATURE_ICONS[key] ?: "grid", tokens.accent, label, isLast = i == featureKeys.lastIndex)
    }
}
