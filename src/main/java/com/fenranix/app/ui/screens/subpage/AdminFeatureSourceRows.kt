/*
 * Shows one FeatureSource as four read-only rows with no click handler: source, endpoint, auth and
 * status.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.fenranix.app.data.model.FeatureSource

internal class AdminFeatureSourceRows(
    private val src: FeatureSource,
) {
    @Composable operator fun ColumnScope.invoke() {
        NavRow(title = "数据源", val0 = src.source, lastRow = false)
        NavRow(title = "接口地址", val0 = src.endpoint, lastRow = false)
        NavRow(title = "鉴权方式", val0 = src.auth, lastRow = false)
        // The status row is the only one with lastRow true, which ends the group.
        NavRow(title = "连接状态", val0 = src.status, lastRow = true)
    }
}
