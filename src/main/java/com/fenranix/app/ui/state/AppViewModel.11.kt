package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.ServerConfigStore
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the screen state and keeps the server settings in memory and in ServerConfigStore in step.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val localStore = LocalStore(application.applicationContext)
    private val configStore = ServerConfigStore(application.applicationContext)
    private val api = FenranixApi()

    fun setServerUrl(url: String) {
        // A new URL clears the old probe result and health, so results from the previous server
        // are never shown against it.
        _state.update { state ->
            state.copy(
                serverConfig = state.serverConfig.copy(
                    baseUrl = url,
                    probe = ServerProbe.IDLE,
                    probeMessage = "",
                    health = null
                )
            )
        }
        // State changes at once; the write to storage happens afterwards in the background.
        viewModelScope.launch { configStore.setBaseUrl(url) }
    }

    fun setServerEnabled(enabled: Boolean) {
        _state.update { state ->
            state.copy(serverConfig = state.serverConfig.copy(enabled = enabled))
        }
        viewModelScope.launch { configStore.setEnabled(enabled) }
        if (enabled) {
            loadData()
        } else {
            // With the server off, show the locally cached data instead.
            viewModelScope.launch {
                _state.update { state ->
                    val localData = localStore.localAppData()
                    state.copy(
                        data = localData,
                        dataSource = "local",
                        offlineNoticeMessage = "已关闭服务器连接，当前展示本地缓存数据。"
                    )
                }
            }
        }
    }

    fun dismissOfflineNotice() {
        _state.update { it.copy(offlineNoticeMessage = null) }
    }

    fun resetServerUrl() {
        // Goes through setServerUrl so the probe reset and the save also apply.
        setServerUrl(ServerConfigStore.DEFAULT_BASE_URL)
    }

    fun testServerConnection() {
        // The URL is read before the probe starts, so editing it during the request does not
        // change which server is tested.
        val baseUrl = _state.value.serverConfig.baseUrl
        _state.update { state ->
            state.copy(
                serverConfig = state.serverConfig.copy(
                    probe = ServerProbe.TESTING,
                    probeMessage = "正在连接…",
                    health = null
                )
            )
        }
        viewModelScope.launch {
            val started = System.currentTimeMillis()
            try {
                val health = api.health(baseUrl)
                // Wall time of the whole health call, e.g. started at 1000 and returned at 1180
                // gives 180 ms.
                val latency = System.currentTimeMillis() - started
                val summary = ServerHealthSummary(
                    appName = health.name,
                    version = health.version,
                    schools = health.counts.schools,
                    notes = health.counts.notes,
                    courses = health.counts.courses,
                    market = health.counts.market,
                    notices = health.counts.notices,
                    files = health.counts.files
                )
                _state.update {
                    it.copy(
                        serverConfig = it.serverConfig.copy(
                            probe = ServerProbe.OK,
                            probeMessage = "连接成功 · ${health.name} v${health.version}",
                            latencyMs = latency,
                            health = summary
                        )
                    )
                }
                // Re-reads the state after the call, so a server switched off while testing is not
                // reloaded.
                if (_state.value.serverConfig.enabled) {
                    loadData()
                }
            } catch (error: Exception) {
                // Falls back to the exception class name when the message is null.
                _state.update {
                    it.copy(
                        serverConfig = it.serverConfig.copy(
                            probe = ServerProbe.FAILED,
                            probeMessage = "连接失败：${error.message ?: error.javaClass.simpleName}",
                            health = null
                        )
                    )
                }
            }
        }
    }

}
