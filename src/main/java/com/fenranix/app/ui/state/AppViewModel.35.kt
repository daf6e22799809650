package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.ai.fileNameFromUrl
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toDto
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val state: StateFlow<AppState> = _state.asStateFlow()

    /** 本地持久化（场外流配置 / AI 模型清单）。 */
    val localStore: LocalStore = LocalStore.get(application)

    /** 本地 AI 配置存储（保存当前选中的模型）。 */
    private val aiConfigStore = AiConfigStore(application)

    val api: FenranixApi = FenranixApi()

    /** 接入本地大模型：添加一个本地模型（填一个直链 URL），持久化并立即选中。 */
    fun addLocalModel(provider: String, name: String, url: String) {
        val link = url.trim()
        // A blank URL adds nothing and shows no toast.
        if (link.isBlank()) return
        val model = AiModel(
            id = "ais-${UUID.randomUUID()}",
            provider = provider.trim(),
            name = name.trim().ifBlank { fileNameFromUrl(link) },
            type = "local",
            url = link,
        )
        viewModelScope.launch(Dispatchers.IO) {
            // A failed write is ignored; the list is reread from the store so state shows only
            // what was persisted.
            runCatching { localStore.upsertAiModel(model) }
            val models = localStore.aiModels()
            _state.update { s -> s.copy(ai = applyModelSelection(s.ai.copy(models = models), model.id)) }
            aiConfigStore.setSelectedModel(model.id)
        }
        // This toast fires right away, before the background write has finished.
        showToast("已添加本地模型", "check")
    }

    /** 保存（upsert）一个模型：持久化 → 重算激活 → （在线时）推送服务器。 */
    fun saveAiModel(model: AiModel) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.upsertAiModel(model) }
            val models = localStore.aiModels()
            // The current selection is re-applied against the fresh list.
            _state.update { s ->
                s.copy(ai = applyModelSelection(s.ai.copy(models = models), s.ai.selectedModelId))
            }
            pushAiModels(models)
        }
        showToast("已保存模型", "check")
    }

    /** 删除一个模型：从列表移除 → 重算激活 → （在线时）推送服务器。 */
    fun deleteAiModel(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { localStore.deleteAiModel(id) }
            val models = localStore.aiModels()
            _state.update { s ->
                s.copy(ai = applyModelSelection(s.ai.copy(models = models), s.ai.selectedModelId))
            }
            pushAiModels(models)
        }
        showToast("已删除模型", "trash")
    }

    /** 推送模型清单给服务器（仅在线时）。 */
    private suspend fun pushAiModels(models: List<AiModel>) {
        val cfg = _state.value.serverConfig
        // With the server disabled, changes stay local only.
        if (!cfg.enabled) return
        // A push failure leaves the local save in place and only shows a toast; nothing retries.
        val res = runCatching { api.putAip(cfg.baseUrl, models.map { it.toDto() }) }
        if (res.isFailure) {
            showToast("仅本地保存（服务器未连接）", "globe")
        }
    }
}
