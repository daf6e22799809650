package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.model.AppData
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    // Applies a change to the app data in the state, caches it locally in the
    // background and, when server sync is enabled, pushes it to the server.
    private fun mutateData(
        next: (AppData) -> AppData,
        persistRemote: suspend (String) -> Unit,
        cacheLocal: suspend () -> Unit = {}
    ) {
        // update can rerun next under contention, so next must have no side effects.
        _state.update { it.copy(data = next(it.data)) }
        // Caching and the remote push run in separate coroutines with no ordering between them.
        viewModelScope.launch { cacheLocal() }
        // The URL is read once, so a launched push keeps it if the config changes.
        val server = _state.value.serverConfig
        if (server.enabled) {
            viewModelScope.launch {
                persistRemote(server.url)
            }
        }
    }

    data class GiftCardResult(val ok: Boolean, val message: String)
}
