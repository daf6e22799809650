/*
 * On a successful transfer, applies the file list, refreshes storage usage and shows a toast. Only
 * after those steps does it report success to the callback, using the same message.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.model.FileItem

// 转存成功：落到云盘并回写结果。
internal class TransferShareSuccess(
    private val model: AppViewModel,
    private val list: List<FileItem>,
    private val onResult: (Boolean, String) -> Unit,
) {
    suspend operator fun invoke() {
        model.applyFiles(list)
        model.refreshStorageUsage()
        model.showToast("已转存到我的云盘", "check")
        onResult(true, "已转存到我的云盘")
    }
}
