/*
 * Loads the view model's app data in two stages. It first publishes locally cached data with the
 * loading flag set. It then fetches fresh data from the server at the configured base URL. On
 * success it writes the server results into the local store, switches the state to server data and
 * runs the follow-up refreshes. If the fetch throws, the cached data stays on screen, the source
 * is marked local and an offline notice explains the failure.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.toModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.loadDataBody(cfg: ServerConfig) {
    val baseUrl = cfg.baseUrl
    val userId = currentUserId.value
    // Show cached data instantly
    val cached = withContext(Dispatchers.IO) { cachedAppData() }
    val derivedCached = withDerivedOnlineCourses(cached)
    _state.update { it.copy(data = derivedCached, dataLoading = true) }
    try {
        // Fetch fresh data from the server
        val remote = coroutineScope {
            loadAppData(this@loadDataBody, baseUrl, userId)
        }
        // Cache writes are wrapped so that a storage error cannot reach the catch block and mark a
        // successful fetch as offline; the first failing write skips the remaining writes in this
        // block.
        runCatching {
            localStore.cacheSchools(remote.schools)
            localStore.cacheMarket(remote.market)
            localStore.cacheWallPosts(remote.wallPosts)
            localStore.cacheCourses(remote.courses)
            localStore.cacheFiles(remote.files)
            // An empty admin list leaves any previously cached admin users in place.
            if (remote.adminUsers.isNotEmpty()) {
                localStore.cacheAdminUsers(remote.adminUsers)
            }
        }
        // Each of these blocks catches its own network and storage errors, so one failure does not
        // stop the other.
        runCatching { localStore.cacheAiModels(api.aip(baseUrl).map { it.toModel() }) }
        // Cache server notices
        runCatching {
            localStore.cacheServerNotices(
                api.events(baseUrl, userId).filter { it.eventId.startsWith("notice-") }
            )
        }
        // The current school is replaced only when the server returns a school with the same id;
        // otherwise it stays unchanged.
        _state.update {
            it.copy(
                dataLoading = false,
                data = withDerivedOnlineCourses(remote),
                dataSource = "server",
                // Follow server school config
                school = remote.schools.firstOrNull { s -> s.id == it.school.id } ?: it.school
            )
        }
        refreshAiModels()
        refreshAiUsage()
        refreshStorageUsage()
        // Reads the school id after the update above, so it uses the school chosen there.
        refreshSchoolCampusConfig(_state.value.school.id)
        refreshUserProfile()
        showToast("已从服务器同步数据", "globe")
    } catch (e: Exception) {
        _state.update {
            it.copy(
                dataLoading = false,
                dataSource = "local",
                offlineNotice = "连接服务器失败（${e.message ?: e.javaClass.simpleName}），当前展示本地缓存数据，可能不是最新真实内容。"
            )
        }
        // Only the AI models are refreshed on failure; the other refreshes run only after a
        // successful sync.
        refreshAiModels()
        showToast("同步失败，使用本地数据", "globe")
    }
}
