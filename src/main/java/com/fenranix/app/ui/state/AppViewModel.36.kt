package com.fenranix.app.ui.state

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.ai.LocalLlm
import com.fenranix.app.ai.ModelRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(
    application: Application,
    private val modelRepo: ModelRepository,
    val localLlm: LocalLlm,
) : AndroidViewModel(application) {

    val state: StateFlow<AppState> = _state.asStateFlow()

    /** 下载任务句柄，用于「取消下载」（断点续传：取消后续传缓存保留）. */
    private var downloadJob: Job? = null

    // ---------- local model (offline AI) ----------

    /** Starts downloading the local model, resuming from a leftover partial file if any. */
    fun downloadModel() {
        val ui = _state.value.ai
        // Only one download or import at a time, since both write the same model file name.
        if (ui.modelStatus == ModelStatus.DOWNLOADING || ui.modelStatus == ModelStatus.IMPORTING) return
        if (ui.modelUrl.isBlank()) {
            _state.update {
                it.copy(ai = it.ai.copy(modelStatus = ModelStatus.ERROR, modelMessage = "请先填写模型下载地址"))
            }
            return
        }
        // Bytes already on disk from an earlier attempt; progress starts there, so a 300 MB
        // leftover shows 300 MB done before any new data arrives.
        val resumeFrom = modelRepo.partialBytes(ui.modelFileName)
        val isResume = resumeFrom > 0L
        _state.update {
            it.copy(ai = it.ai.copy(
                modelStatus = ModelStatus.DOWNLOADING,
                modelProgressBytes = resumeFrom,
                totalBytes = if (it.ai.modelSizeBytes > 0L) it.ai.modelSizeBytes else 0L,
                modelMessage = if (isResume) "继续下载（断点续传）…" else "正在下载…",
            ))
        }
        // Paired with endKeepAlive in the finally block, which runs on success, failure and cancel
        // alike.
        beginKeepAlive()
        downloadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Uses the URL, token and file name captured when the download started, so edits
                // made while it runs only apply to the next attempt.
                modelRepo.download(ui.modelUrl, ui.token, ui.modelFileName) { done, total ->
                    _state.update {
                        it.copy(ai = it.ai.copy(
                            modelProgressBytes = done,
                            totalBytes = if (total > 0) total else it.ai.totalBytes,
                        ))
                    }
                }
                _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.READY, modelMessage = "模型已就绪")) }
                showToast("本地模型已就绪", "check")
            } catch (ce: CancellationException) {
                // 用户取消：断点续传缓存【保留】，回到「未下载」态（露出断点大小 + 继续下载）.
                _state.update {
                    it.copy(ai = it.ai.copy(
                        modelStatus = ModelStatus.ABSENT,
                        modelMessage = "已暂停下载（点「下载模型」可继续）",
                        modelProgressBytes = modelRepo.partialBytes(ui.modelFileName),
                    ))
                }
                throw ce // 协作式取消：再抛出，让协程以「已取消」结束.
            } catch (e: Exception) {
                _state.update {
                    it.copy(ai = it.ai.copy(
                        modelStatus = ModelStatus.ERROR,
                        modelMessage = "下载失败：${e.message ?: e.javaClass.simpleName}（点「下载模型」可续传）",
                        modelProgressBytes = modelRepo.partialBytes(ui.modelFileName), // 中途断网也保留断点
                    ))
                }
            } finally {
                // 无论以何种方式结束，都释放保活.
                endKeepAlive()
            }
        }
    }

    /** 取消正在进行的下载（断点续传：取消后续传缓存保留，可随时继续）. */
    fun cancelDownload() { downloadJob?.cancel(); downloadJob = null }

    fun importModel(uri: Uri) {
        val ui = _state.value.ai
        if (ui.modelStatus == ModelStatus.DOWNLOADING || ui.modelStatus == ModelStatus.IMPORTING) return
        // Import never resumes, so progress always restarts from zero.
        _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.IMPORTING, modelProgressBytes = 0L, totalBytes = 0L, modelMessage = "正在导入…")) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                modelRepo.importFrom(uri, ui.modelFileName) { done, total ->
                    _state.update { it.copy(ai = it.ai.copy(modelProgressBytes = done, totalBytes = if (total > 0) total else it.ai.totalBytes)) }
                }
                _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.READY, modelMessage = "模型已导入就绪")) }
                showToast("本地模型已导入", "check")
            } catch (e: Exception) {
                _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.ERROR, modelMessage = "导入失败：${e.message ?: e.javaClass.simpleName}")) }
            }
        }
    }

    fun deleteModel() {
        val ui = _state.value.ai
        // The model is closed before its file is deleted.
        localLlm.close()
        modelRepo.delete(ui.modelFileName)
        _state.update { it.copy(ai = it.ai.copy(modelStatus = ModelStatus.ABSENT, modelProgressBytes = 0L, modelMessage = "已删除本地模型")) }
    }

    /** Resets the local model's conversation. */
    fun newAiConversation() { localLlm.resetConversation() }

}
