package com.fenranix.app.ui.state

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.SchoolFeatures
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toDto
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application, private val localStore: LocalStore) : AndroidViewModel(application) {
    private val state: StateFlow<AppState> = _state.asStateFlow()
    private val api = FenranixApi()

    fun loadData() {
        val config = _state.value.serverConfig
        if (!config.enabled) {
            viewModelScope.launch {
                _state.update { current ->
                    current.copy(
                        data = withDerivedOnlineCourses(localStore.localAppData()),
                        dataSource = "local",
                    )
                }
                // Runs only after local data is in state, within the same coroutine.
                refreshAiModels()
            }
            return
        }

        viewModelScope.launch {
            loadServerData(config, showMessage = false)
        }
    }

    fun resetServerData() {
        val config = _state.value.serverConfig
        if (!config.enabled) return
        viewModelScope.launch {
            // A failed reset is swallowed so the reload below still runs and the screen reflects
            // whatever the server now holds.
            runCatching { api.resetServer(config.baseUrl) }
            loadData()
        }
    }

    /**
     * Replaces the whole list rather than patching entries; the full list is pushed and cached.
     */
    fun updateSchools(list: List<School>) = mutateData(
        apply = { it.copy(schools = list) },
        push = { api.putSchools(it, list.map(School::toDto)) },
        cacheLocal = { localStore.cacheSchools(list) },
    )

    fun updateNotes(list: List<Note>) = mutateData(
        apply = { it.copy(notes = list) },
        push = { api.putNotes(it, list.map(Note::toDto)) },
        cacheLocal = { localStore.cacheNotes(list) },
    )

    fun addSchool(name: String, short: String, features: Map<String, Boolean>, badge: String = "") {
        val cleanName = name.trim()
        if (cleanName.isBlank()) { showToast("请填写学校名称", "school"); return }
        // New schools take the next accent colour in rotation
        val colors = listOf(Color(0xFF5B5BF0), Color(0xFF10C08A), Color(0xFFF0922E), Color(0xFFB257F0), Color(0xFF2BA6E0), Color(0xFFFF5A4D))
        // With six colours, index is the count of existing schools mod 6; seven existing schools
        // give index 1, the second colour.
        val color = colors[_state.value.data.schools.size % colors.size]
        // Starts from default features and applies each entry in turn, so keys not in the map keep
        // their defaults.
        val featureSet = features.entries.fold(SchoolFeatures()) { acc, (k, v) -> acc.withId(k, v) }
        val school = School(
            id = "sch-${UUID.randomUUID().toString().take(8)}",
            name = cleanName,
            shortName = short.trim().ifBlank { cleanName.take(2) },
            color = color,
            features = featureSet,
            badge = badge.trim(),
        )
        updateSchools(_state.value.data.schools + school)
        showToast("已新建学校 ${school.name}", "check")
    }

    fun updateSchool(school: School) {
        if (school.name.isBlank()) { showToast("请填写学校名称", "school"); return }
        // An id not in the list leaves the list unchanged.
        updateSchools(_state.value.data.schools.map { if (it.id == school.id) school else it })
        showToast("已保存 ${school.name}", "check")
    }

    fun deleteSchool(schoolId: String) {
        updateSchools(_state.value.data.schools.filterNot { it.id == schoolId })
        showToast("已删除该学校", "trash")
    }

    fun setSchoolFeature(schoolId: String, key: String, enabled: Boolean) {
        updateSchools(_state.value.data.schools.map {
            if (it.id == schoolId) it.copy(features = it.features.withId(key, enabled)) else it
        })
    }

}
