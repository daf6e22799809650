package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.CampusMap
import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.data.model.NoticeSource
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.SchoolCampusConfigDto
import com.fenranix.app.data.remote.toDto
import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val api = FenranixApi()

    private val localStore: LocalStore

    fun updateCampusMap(schoolId: String, points: List<MapPoint>) {
        val current = _state.value.data.campusMap.firstOrNull { it.schoolId == schoolId } ?: CampusMap(schoolId = schoolId)
        val next = current.copy(points = points, updatedAt = System.currentTimeMillis())
        // Drops any existing map for this school and appends the new one, so each school keeps at
        // most one entry, which moves to the end of the list.
        _state.update { it.copy(data = it.data.copy(campusMap = it.data.campusMap.filterNot { item -> item.schoolId == schoolId } + next)) }
        viewModelScope.launch(Dispatchers.IO) {
            // A failed local cache write is ignored, and the server save is still tried.
            runCatching { localStore.cacheCampusMap(next) }
            // The server settings are read when this task runs, not when the update was requested.
            val cfg = _state.value.serverConfig
            // With the server disabled the map is saved only locally and no toast is shown.
            if (!cfg.enabled) return@launch
            val saved = runCatching { api.putCampusMap(cfg.baseUrl, next.toDto()) }
            showToast(if (saved.isSuccess) "已保存到服务器" else "仅本地保存（服务器未连接）", if (saved.isSuccess) "check" else "globe")
        }
    }

    fun refreshSchoolCampusConfig(schoolId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val cfg = _state.value.serverConfig
            // Server copy first, then the locally cached JSON, then the built-in config.
            val dto = if (cfg.enabled) {
                // A reply with a blank CAS entry URL and no targets counts as no reply. Only an
                // accepted reply overwrites the local cache.
                runCatching { api.campusConfig(cfg.baseUrl, schoolId) }
                    .getOrNull()
                    ?.takeIf { it.casEntryUrl.isNotBlank() || it.targets.isNotEmpty() }
                    ?.also { dto ->
                        runCatching {
                            localStore.cacheCampusConfig(
                                schoolId,
                                Json.encodeToString(SchoolCampusConfigDto.serializer(), dto),
                            )
                        }
                    }
            } else {
                null
            } ?: runCatching {
                localStore.campusConfigJson(schoolId)?.let {
                    Json.decodeFromString(SchoolCampusConfigDto.serializer(), it)
                }
            }.getOrNull()
            // If the server, the cache and the built-in configs all give nothing, the state is
            // left unchanged.
            val config = dto?.toModel() ?: SchoolCampusConfigs.bySchool(schoolId) ?: return@launch
            SchoolCampusConfigs.install(config)
            _state.update {
                it.copy(data = it.data.copy(campusConfigs = it.data.campusConfigs.filterNot { item -> item.schoolId == schoolId } + config))
            }
        }
    }

    fun updateSchoolCampusConfig(config: SchoolCampusConfig) {
        // Installed synchronously before the state update; only persistence runs on the IO thread.
        SchoolCampusConfigs.install(config)
        _state.update {
            it.copy(data = it.data.copy(campusConfigs = it.data.campusConfigs.filterNot { item -> item.schoolId == config.schoolId } + config))
        }
        viewModelScope.launch(Dispatchers.IO) {
            persistSchoolCampusConfig(config, localStore)
        }
    }

    fun updateNoticeSources(list: List<NoticeSource>) {
        mutateData(
            transform = { it.copy(noticeSources = list) },
            save = { baseUrl -> api.putNoticeSources(baseUrl, list.map { it.toDto() }) },
        )
    }
}
