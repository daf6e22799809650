package com.fenranix.app.ui.state

import com.fenranix.app.data.model.SeatArea
import com.fenranix.app.data.remote.toDto

/**
 * 把抓到的座位区域原样报给服务器，同校的人从 GET /api/library/{schoolId} 读到；报送失败时忽略，本地已更新。
 */
internal suspend fun AppViewModel.reportSeatsToServer(config: ServerConfig, schoolId: String, areas: List<SeatArea>) {
    runCatching { api.reportSeats(config.baseUrl, schoolId, areas.map { it.toDto() }) }
}
