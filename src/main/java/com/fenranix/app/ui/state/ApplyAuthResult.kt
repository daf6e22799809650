/*
 * Builds a Library for the request's school from its configured library-seats URL, the given seat
 * areas and the current time. It caches that Library, then replaces the school's old entry in the
 * in-memory state and toasts the area count.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.campus.SchoolCampusConfigs
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.data.model.Library
import com.fenranix.app.data.model.SeatArea
import kotlinx.coroutines.flow.update

/**
 * 自动认证拿到座位后的收尾:按学校配置拼出 [Library],写缓存并更新进内存,再提示已更新。
 */
internal suspend fun AppViewModel.applyAuthResult(req: AuthRequest, areas: List<SeatArea>) {
    // If the school has no config or no library-seats target, the URL falls back to an empty
    // string.
    val url = SchoolCampusConfigs.bySchool(req.schoolId)?.target(TargetKind.LIBRARY_SEATS)?.url.orEmpty()
    val lib = Library(req.schoolId, url, areas, System.currentTimeMillis())
    // 缓存失败不影响内存更新
    runCatching { localStore.cacheLibrary(lib) }
    // 写进 data.library,替换本校条目
    _state.update { s -> s.copy(data = s.data.copy(library = s.data.library.filter { it.schoolId != req.schoolId } + lib)) }
    showToast("座位已更新 · ${areas.size} 个场地", "check")
}
