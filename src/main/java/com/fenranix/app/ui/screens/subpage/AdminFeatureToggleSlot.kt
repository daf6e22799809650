/*
 * Draws a single toggle that enables or disables one feature for one school. Its title includes
 * the passed label, and its tail is a fixed explanatory note.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenranix.app.data.model.School
import com.fenranix.app.ui.state.AppViewModel

internal class AdminFeatureToggleSlot(
    private val school: School,
    private val featureKey: String,
    private val viewModel: AppViewModel,
    private val label: String,
) {
    @Composable operator fun ColumnScope.invoke() {
        val v = school.features.byId(featureKey)
        // The remember keys are viewModel, school and featureKey. These match the values captured
        // by the callback, which forwards checked to setSchoolFeature.
        val onToggle = remember(viewModel, school, featureKey) {
            { checked: Boolean -> viewModel.setSchoolFeature(school.id, featureKey, checked) }
        }
        ToggleRowBound(v, onToggle, title = "启用 $label", tail = "关闭后本校用户在校园页将看到该项灰色不可用", lastRow = true)
    }
}
