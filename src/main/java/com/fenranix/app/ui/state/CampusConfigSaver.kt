/*
 * Saves a campus config by converting it to a DTO once, caching that DTO locally as JSON, and then
 * uploading the same DTO only when the server config is enabled. A toast reports how the upload
 * went.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.remote.SchoolCampusConfigDto
import com.fenranix.app.data.remote.toDto
import kotlinx.serialization.json.Json

// 校园配置保存：先保存本地，服务器开启时再上传。
internal class CampusConfigSaver(
    private val config: SchoolCampusConfig,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        val dto = config.toDto()
        // A local cache failure is swallowed and does not stop the upload attempt.
        runCatching {
            model.localStore.cacheCampusConfig(
                schoolId = config.schoolId,
                configJson = Json.encodeToString(SchoolCampusConfigDto.serializer(), dto),
            )
        }
        val server = model._state.value.serverConfig
        // With the server disabled the method returns here, so no toast is shown whether or not
        // the local save worked.
        if (!server.enabled) return
        val result = runCatching {
            model.api.putCampusConfig(server.baseUrl, dto)
        }
        if (result.isSuccess) {
            model.showToast("已保存到服务器", "check")
        }
        if (result.isFailure) {
            model.showToast("仅本地保存（服务器未连接）", "globe")
        }
    }
}
