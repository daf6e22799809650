package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.Notice
import com.fenranix.app.data.remote.CreateUserRequest
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toDto
import com.fenranix.app.data.remote.toModel
import com.fenranix.app.data.sync.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val api = FenranixApi()
    private val localStore = LocalStore(application)
    private val syncManager = SyncManager(localStore)

    // ---- notices ----
    fun updateNotices(list: List<Notice>) =
        mutateData(
            apply = { it.copy(notices = list) },
            push = { base -> api.putNotices(base, list.map { it.toDto() }) },
        )

    // ---- admin users ----
    fun updateAdminUsers(list: List<AdminUser>) =
        mutateData(
            apply = { it.copy(adminUsers = list) },
            push = { base -> api.putAdminUsers(base, list.map { it.toDto() }) },
            cacheLocal = { localStore.cacheAdminUsers(list) },
        )

    /**
     * An unknown id leaves the list unchanged, but the full list is still pushed.
     */
    fun editAdminUser(id: String, transform: (AdminUser) -> AdminUser) =
        updateAdminUsers(_state.value.data.adminUsers.map { if (it.id == id) transform(it) else it })

    /**
     * Removes every entry with this id.
     */
    fun deleteAdminUser(id: String) =
        updateAdminUsers(_state.value.data.adminUsers.filter { it.id != id })

    fun createAdminUser(name: String, phone: String, password: String, role: String, tier: String, college: String) {
        val cfg = _state.value.serverConfig
        // While the server is disabled, no request is made and no coroutine starts.
        if (!cfg.enabled) {
            showToast("请先连接服务器", "globe")
            return
        }
        viewModelScope.launch {
            runCatching {
                api.createUser(
                    cfg.baseUrl,
                    CreateUserRequest(
                        name = name.trim(),
                        phone = phone.trim(),
                        password = password,
                        role = role,
                        tier = tier.lowercase(),
                        college = college.trim(),
                    ),
                )
            }.onSuccess { dto ->
                val model = dto.toModel()
                // The user returned by the server is appended, not the form input.
                val newList = _state.value.data.adminUsers + model
                _state.update { it.copy(data = it.data.copy(adminUsers = newList)) }
                // A cache failure is ignored, so the in-memory list and the success toast still
                // apply.
                runCatching { localStore.cacheAdminUsers(newList) }
                showToast("已新建用户 ${model.name}", "users")
            }.onFailure {
                // Any exception from createUser, including network errors, shows this same
                // message.
                showToast("新建失败：手机号可能已存在", "globe")
            }
        }
    }

    // ---- notes：先更新本地状态，再写入本地并同步 ----
    fun saveNote(note: Note) {
        // 即刻更新本地状态
        _state.update { current ->
            val list = current.data.notes
            // An existing id is replaced in place, keeping its position; a new id is appended at
            // the end.
            val newList = if (list.any { it.id == note.id }) {
                list.map { if (it.id == note.id) note else it }
            } else {
                list + note
            }
            current.copy(data = current.data.copy(notes = newList))
        }
        // 写入本地并生成事件，然后立刻同步一次
        viewModelScope.launch(Dispatchers.IO) {
            // Each step is wrapped on its own, so a failed local write still lets the sync run,
            // and neither failure stops refreshEvents.
            runCatching { localStore.upsertNoteWithEvents(note) }
            runCatching { syncManager.syncDirtyEvents() }
            // 队列状态可能变了，重新读一次
            refreshEvents()
        }
    }

}
