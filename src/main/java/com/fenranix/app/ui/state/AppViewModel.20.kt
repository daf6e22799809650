package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.data.local.LibraryLoanStore
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.Course
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private var libraryLoanStore: LibraryLoanStore? = null
    val state: StateFlow<AppState> = _state.asStateFlow()
    private val localStore = LocalStore(application)

    fun onAuthResult(kind: TargetKind, json: String) {
        // Only a result whose kind matches the pending auth request is applied; stale or
        // mismatched results are dropped.
        val req = _state.value.authRequest ?: return
        if (req.kind != kind) return
        when (kind) {
            TargetKind.COURSE_TABLE -> {
                val courses = parseScrapedCourses(json)
                if (courses.isNotEmpty()) {
                    // Clearing authRequest first makes any repeat result for this request return
                    // early at the top.
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch { applyScrapedCourses(courses) }
                } else {
                    // An empty parse keeps the request pending and asks the user to act instead.
                    onAuthNeedUser()
                }
            }
            TargetKind.GRADES -> {
                val grades = parseScrapedGrades(json)
                if (grades.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch { applyScrapedGrades(grades) }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.EXAMS -> {
                val exams = parseScrapedExams(json)
                if (exams.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch { applyScrapedExams(exams) }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.LIBRARY_SEATS -> {
                val areas = parseScrapedSeats(json)
                if (areas.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch(Dispatchers.IO) {
                        // State gets the areas returned by the store, while the server report
                        // below sends the raw scraped areas.
                        val booked = localStore.applySeatAreas(areas)
                        _state.update { st ->
                            st.copy(
                                data = withDerivedOnlineCourses(st.data.copy(seatAreas = booked)),
                            )
                        }
                        val serverConfig = _state.value.serverConfig
                        if (serverConfig.enabled && req != null && req.refId.isNotEmpty()) {
                            reportSeatsToServer(serverConfig, req.refId, areas)
                        }
                        showToast("图书馆座位已更新", "check")
                    }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.LIBRARY_ACCOUNT -> {
                val loans = parseScrapedLoans(json)
                if (loans.isNotEmpty()) {
                    _state.update { it.copy(authRequest = null) }
                    viewModelScope.launch(Dispatchers.IO) {
                        libraryLoanStore?.save(loans)
                        _state.update { st -> st.copy(libraryLoans = loans) }
                        showToast("借阅已更新 · ${loans.size} 本", "check")
                    }
                } else {
                    onAuthNeedUser()
                }
            }
            TargetKind.ONLINE_COURSE_LIVES -> {
                // Lives are parsed against the requested course id, which also keys the map entry
                // below.
                val lives = parseScrapedLives(json, req.refId)
                if (lives.isNotEmpty()) {
                    val cid = req.refId
                    _state.update {
                        it.copy(
                            authRequest = null,
                            courseLives = it.courseLives + (cid to lives),
                            courseLivesLoading = false,
                        )
                    }
                    showToast("直播/回放已更新 · ${lives.size} 场", "check")
                } else {
                    onAuthNeedUser()
                }
            }
            // These kinds leave the request pending and change nothing.
            TargetKind.ONLINE_COURSE -> Unit
            TargetKind.LIBRARY_RESERVE -> Unit
        }
    }

    private suspend fun applyScrapedCourses(courses: List<Course>) {
        val userId = _state.value.user?.id ?: ""
        withContext(Dispatchers.IO) { localStore.cacheScrapedCourses(userId, courses) }
        // The list is read back from the store, so state may hold more courses than this scrape
        // returned.
        val combined = withContext(Dispatchers.IO) { localStore.scrapedCourseList(_state.value.user?.id) }
        _state.update { st ->
            val u = st.user?.copy(courseIds = courses.map { it.id })
            st.copy(
                user = u ?: st.user,
                data = withDerivedOnlineCourses(st.data.copy(courses = combined)),
            )
        }
        // Class events and the server push use only the fresh courses, not the combined list.
        regenerateClassEvents(courses)
        val serverConfig = _state.value.serverConfig
        if (serverConfig.enabled) {
            withContext(Dispatchers.IO) { pushCoursesToServer(serverConfig, courses, userId) }
        }
        showToast("课表已同步 · ${courses.size} 门课", "check")
    }

}
