/*
 * Draws one switch row per feature entry and keeps each switch's on/off value in the caller's
 * snapshot map, so the map both drives the switches and receives their changes.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenranix.app.data.model.SampleData
import com.fenranix.app.ui.theme.ThemeTokens

@Composable
internal fun ColumnScope.FeatureToggleRows(
    featureKeys: List<Map.Entry<String, String>>,
    features: SnapshotStateMap<String, Boolean>,
    tokens: ThemeTokens,
) {
    featureKeys.forEachIndexed { i, (key, label) ->
        val checked = features[key] ?: true
        ToggleRowBound(
            checked = checked,
            onCheckedChange = { features[key] = it },
            icon = SampleData.FEATURE_ICONS[key] ?: "grid",
            iconColor = tokens.accent,
            title = label,
            isLast = i == featureKeys.lastIndex,
        )
    }
}
