/*
 * Renders a group of server config rows in order, sharing one draft map and a set of boolean keys
 * with every row, and flags only the final item as last.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenranix.app.data.remote.ServerConfigItemDto

/**
 * 服务器配置子页面板内容：逐项渲染一组配置行，编辑值写入 [draft]，末项标记为最后一行。
 */
internal class AdminServerConfigSubRows(
    private val group: List<ServerConfigItemDto>,
    private val draft: SnapshotStateMap<String, String>,
    private val boolKeys: Set<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(panel: ColumnScope) {
        // With three items, only index 2 receives isLast = true; an empty group renders nothing.
        group.forEachIndexed { gi, item ->
            ConfigRow(item, draft, boolKeys, isLast = gi == group.lastIndex)
        }
    }
}
