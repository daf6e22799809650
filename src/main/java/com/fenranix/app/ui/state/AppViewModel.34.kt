package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.AiConfigStore
import com.fenranix.app.ai.ModelRepository
import com.fenranix.app.ai.fileNameFromUrl
import com.fenranix.app.data.local.LocalStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx = app.applicationContext
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val localStore = LocalStore(ctx)
    private val modelRepo = ModelRepository(ctx)
    private val aiConfigStore = AiConfigStore(ctx)

    // ── 模型下载 ────────────────────────────────────────────────────────────────
    fun setAiModelUrl(url: String) {
        val trimmed = url.trim()
        val fileName = fileNameFromUrl(trimmed)
        val ready = modelRepo.isReady(fileName)
        // A new URL means a different file, so progress and messages restart and status reflects
        // whether that file already exists.
        _state.update {
            it.copy(
                ai = it.ai.copy(
                    modelUrl = trimmed,
                    fileName = fileName,
                    modelStatus = if (ready) ModelStatus.READY else ModelStatus.ABSENT,
                    downloadedBytes = 0L,
                    downloadSpeed = 0L,
                    message = "",
                ),
            )
        }
        viewModelScope.launch { aiConfigStore.setModelUrl(trimmed) }
    }

    fun setAiToken(token: String) {
        _state.update { it.copy(ai = it.ai.copy(hfToken = token)) }
        // State keeps the token as typed so the text field isn't altered while editing; only the
        // stored copy is trimmed.
        viewModelScope.launch { aiConfigStore.setToken(token.trim()) }
    }

    fun setCloudModel(id: String) {
        _state.update { it.copy(ai = it.ai.copy(cloudModel = id)) }
        viewModelScope.launch { aiConfigStore.setCloudModel(id) }
    }

    /** Reloads the model list and reapplies the current selection */
    private fun refreshAiModels() {
        viewModelScope.launch {
            // The selection is reapplied because the reloaded list may no longer contain the
            // chosen id.
            val models = withContext(Dispatchers.IO) { models(ctx) }
            _state.update { st ->
                st.copy(ai = applyModelSelection(
                    st.ai.copy(chatModels = models),
                    selectedId = st.ai.selectedModelId,
                ))
            }
        }
    }

    private fun applyModelSelection(ai: AiUiState, selectedId: String?): AiUiState {
        // An unknown or null id falls back to the first model; with an empty list only the id is
        // kept, so the selection can still apply once models load.
        val selected = ai.chatModels.find { it.id == selectedId }
            ?: ai.chatModels.firstOrNull()
            ?: return ai.copy(selectedModelId = selectedId)
        return if (selected.isLocal) {
            val fn = fileNameFromUrl(selected.url)
            ai.copy(
                engine = AiEngine.LOCAL,
                selectedModelId = selected.id,
                fileName = fn,
                modelUrl = selected.url,
                modelSizeBytes = selected.sizeBytes.takeIf { it > 0 } ?: ai.modelSizeBytes,
                modelStatus = if (modelRepo.isReady(fn)) ModelStatus.READY else ModelStatus.ABSENT,
                label = selected.displayName,
                downloadedBytes = 0L,
                downloadSpeed = 0L,
                message = "",
            )
        } else {
            // Cloud selection leaves the local file, URL and download fields as they were.
            ai.copy(
                engine = AiEngine.CLOUD,
                selectedModelId = selected.id,
                cloudModel = selected.id,
                label = selected.displayName,
            )
        }
    }

    fun selectModel(id: String) {
        _state.update { st -> st.copy(ai = applyModelSelection(st.ai, id)) }
        viewModelScope.launch { aiConfigStore.setSelectedModel(id) }
    }

    fun setModelApiKey(id: String, key: String) {
        // Unknown ids do nothing, and no toast is shown.
        val existing = _state.value.ai.models.find { it.id == id } ?: return
        val updated = existing.copy(apiKey = key.trim())
        viewModelScope.launch(Dispatchers.IO) {
            // A failed write is swallowed; the list is reloaded from the store either way, so
            // state shows what was actually saved.
            runCatching { localStore.upsertAiModel(updated) }
            val models = localStore.aiModels()
            _state.update { st ->
                st.copy(ai = st.ai.copy(chatModels = models))
            }
        }
        showToast("已保存", "check")
    }

}
