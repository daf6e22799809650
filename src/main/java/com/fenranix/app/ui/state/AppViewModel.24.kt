package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val localStore: LocalStore
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    val currentUserId = MutableStateFlow("")

    private val api = FenranixApi()

    fun refreshNotices() {
        val config = _state.value.serverConfig
        // The config is read once, before launching, so a later change does not affect a refresh
        // already started.
        if (!config.enabled) return
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure in fetching or caching is swallowed. Notices are only cached here and
            // never written to state.
            runCatching {
                val notices = api.events(config.baseUrl, currentUserId.value)
                    .filter { it.eventId.startsWith("notice-") }
                localStore.cacheServerNotices(notices)
            }
        }
    }

    fun refreshLibrary(schoolId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val config = _state.value.serverConfig
            // A fetched library is cached; if the fetch fails the cached copy is used instead.
            val library = if (config.enabled) {
                // A failure to cache is ignored, so the fetched copy still reaches the state.
                runCatching { api.library(config.baseUrl, schoolId).toModel() }.getOrNull()
                    ?.also { runCatching { localStore.cacheLibrary(it) } }
                    ?: localStore.library(schoolId)
            } else {
                localStore.library(schoolId)
            }
            // If neither the fetch nor the cache yields a library, the state is left unchanged.
            if (library != null) {
                // This drops any entry for this schoolId and appends the new one, keeping other
                // schools' entries.
                _state.update { current ->
                    current.copy(
                        data = current.data.copy(
                            library = current.data.library.filterNot { it.schoolId == schoolId } + library
                        )
                    )
                }
            }
        }
    }

    fun refreshCampusMap(schoolId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val config = _state.value.serverConfig
            // A fetched map is cached; if the fetch fails the cached copy is used instead.
            val map = if (config.enabled) {
                runCatching { api.campusMap(config.baseUrl, schoolId).toModel() }.getOrNull()
                    ?.also { runCatching { localStore.cacheCampusMap(it) } }
                    ?: localStore.campusMap(schoolId)
            } else {
                localStore.campusMap(schoolId)
            }
            if (map != null) {
                // Same replacement as for the library: one entry per schoolId.
                _state.update { current ->
                    current.copy(
                        data = current.data.copy(
                            campusMap = current.data.campusMap.filterNot { it.schoolId == schoolId } + map
                        )
                    )
                }
            }
        }
    }

}
