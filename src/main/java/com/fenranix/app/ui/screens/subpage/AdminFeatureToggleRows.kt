/*
 * Renders a toggle row for each key in the given order. Each row is bound to the school's current
 * feature value. Flipping a row forwards the new checked state to viewModel.setSchoolFeature with
 * the school id and feature key.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenranix.app.data.model.SampleData
import com.fenranix.app.data.model.School
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.ThemeTokens

internal class AdminFeatureToggleRows(
    private val keys: List<String>,
    private val school: School,
    private val viewModel: AppViewModel,
    private val t: ThemeTokens,
) {
    @Composable operator fun ColumnScope.invoke() {
        keys.forEachIndexed { i, featureKey ->
            val label = SampleData.FEATURE_LABELS[featureKey] ?: featureKey
            // The current state is read from school.features by key on every recomposition. A new
            // School instance therefore yields the new value.
            val v = school.features.byId(featureKey)
            // The remember keys include school and featureKey, so the callback is rebuilt when
            // either changes rather than capturing a stale school id.
            val onToggle = remember(viewModel, school, featureKey) {
                { checked: Boolean -> viewModel.setSchoolFeature(school.id, featureKey, checked) }
            }
            // Keys missing from FEATURE_ICONS use the "grid" icon. Only the last key's row sets
            // lastRow.
            ToggleRowBound(
                v,
                onToggle,
                title = label,
                iconName = SampleData.FEATURE_ICONS[featureKey] ?: "grid",
                iconTint = t.accent,
                lastRow = i == keys.lastIndex,
            )
        }
    }
}
