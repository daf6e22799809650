/*
 * Builds the admin list of feature data sources, with one navigation row per entry in
 * AdminData.featureSources. Each row's title comes from the FEATURE_LABELS lookup, falling back to
 * the raw key. Its tail shows the source and auth fields.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenranix.app.data.model.AdminData
import com.fenranix.app.data.model.SampleData

internal class AdminFeatureSourceNavRows(
    private val push: (String, String, String) -> Unit,
) {
    @Composable operator fun ColumnScope.invoke() {
        AdminData.featureSources.forEachIndexed { i, src ->
            val label = SampleData.FEATURE_LABELS[src.key] ?: src.key
            // The remember keys are push, label and src, so each row keeps a stable click lambda
            // across recompositions. That lambda pushes the "admin-feature" route with the label
            // and key.
            val onClick = remember(push, label, src) {
                { push("admin-feature", label, src.key) }
            }
            // lastRow is true only at lastIndex, so a single source gets lastRow true.
            NavRow(title = label, tail = "${src.source} · ${src.auth}", val0 = null, lastRow = i == AdminData.featureSources.lastIndex, onClick = onClick)
        }
    }
}
