package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.CloudFileStore
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.remote.FileUpdateRequest
import com.fenranix.app.data.remote.FolderRequest
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val api = FenranixApi()
    private val cloudFileStore = CloudFileStore(application)

    /** 创建云盘文件夹：在线走 api，离线仅本地 UI 态。 */
    fun createDriveFolder(name: String, parentId: String) {
        // A blank name shows a toast and returns from the whole function.
        val n = name.trim().ifBlank { run { showToast("请输入文件夹名称","folder"); return } }
        val cfg = _state.value.server
        if (!cfg.enabled) {
            applyFiles(_state.value.data.files + FileItem(
                "fld-${java.util.UUID.randomUUID()}",
                FileKind.FOLDER, n, "文件夹", parseHex("#5B5BF0"), parentId
            ))
            showToast("已新建文件夹（离线）","folder"); return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                api.createFolder(cfg.baseUrl, FolderRequest(n, parentId))
                // Refetching the full list after creating a folder brings in the server-assigned
                // folder.
                api.files(cfg.baseUrl).map { it.toModel() }
            }
                .onSuccess { files -> withContext(Dispatchers.Main) { applyFiles(files) } }
                .onFailure { t -> withContext(Dispatchers.Main) { showFailure(t) } }
        }
    }

    /** 重命名：本地即时生效，在线回写 api。 */
    fun renameDriveFile(id: String, name: String) {
        val n = name.trim().ifBlank { return }
        // The rename applies locally first; if the server call fails, the error is shown but the
        // local name is not reverted.
        applyFiles(_state.value.data.files.map { if (it.id == id) it.copy(name = n) else it })
        val cfg = _state.value.server
        if (cfg.enabled) viewModelScope.launch(Dispatchers.IO) {
            try { api.updateCloudFile(cfg.baseUrl, FileUpdateRequest(id, name = n)) }
            catch (t: Throwable) { withContext(Dispatchers.Main) { showFailure(t) } }
        }
        showToast("已重命名","edit")
    }

    /** 移动到某文件夹：防止移入自身或其后代造成环。 */
    fun moveDriveFile(id: String, parentId: String) {
        if (id == parentId) return
        val all = _state.value.data.files
        // Moving into its own subtree would make a cycle, so the whole subtree of id is collected
        // first.
        val banned = subtreeIds(id, all)
        if (parentId in banned) { showToast("不能移动到自身或其子目录","globe"); return }
        applyFiles(all.map { if (it.id == id) it.copy(parentId = parentId) else it })
        val cfg = _state.value.server
        if (cfg.enabled) viewModelScope.launch(Dispatchers.IO) {
            try { api.updateCloudFile(cfg.baseUrl, FileUpdateRequest(id, parentId = parentId)) }
            catch (t: Throwable) { withContext(Dispatchers.Main) { showFailure(t) } }
        }
        showToast("已移动","check")
    }

    /** 删除：递归删整子树（含其后代），并删除其本地存储。 */
    fun deleteDriveFile(id: String) {
        val all = _state.value.data.files
        // The subtree is taken from the list before removal; only the root id goes to the server,
        // while descendants are dropped locally here.
        val doomed = subtreeIds(id, all)
        applyFiles(all.filter { it.id !in doomed })
        // Each store delete is wrapped on its own, so one failure doesn't stop the remaining
        // deletes.
        for (doomedId in doomed) runCatching { cloudFileStore.delete(doomedId) }
        val cfg = _state.value.server
        if (cfg.enabled) viewModelScope.launch(Dispatchers.IO) {
            try { api.deleteCloudFile(cfg.baseUrl, id) }
            catch (t: Throwable) { withContext(Dispatchers.Main) { showFailure(t) } }
        }
        showToast("已删除","trash")
    }
}
