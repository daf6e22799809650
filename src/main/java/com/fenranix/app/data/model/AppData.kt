/*
 * Groups every list of content the app shows into one immutable value. Lists left out of the
 * constructor start empty, except admin tiers and connectors, which default to AdminData's lists.
 * A caller therefore only has to fill the sections it actually has. The companion factory builds
 * the starting content.
 */
package com.fenranix.app.data.model

import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.remote.ActivationCodeDto

/**
 * 前端可见内容的数据载体。
 *
 * • [AppData.local] 用示例数据 SampleData 填充初始内容。
 */
data class AppData(
    val schools: List<School>,
    val timeline: List<TimelineSection>,
    val notes: List<Note>,
    val coursePlatforms: List<CoursePlatform>,
    val onlineCourses: List<OnlineCourse>,
    val courses: List<Course> = emptyList(),
    val campusTiles: List<CampusTile>,
    val campusServices: List<CampusService>,
    val market: List<MarketItem>,
    val wallPosts: List<WallPost> = emptyList(),
    val notices: List<Notice>,
    val files: List<FileItem>,
    val adminUsers: List<AdminUser> = emptyList(),
    val events: List<EventItem> = emptyList(),
    val aiModels: List<AiModel> = emptyList(),
    val library: List<Library> = emptyList(),
    val campusMap: List<CampusMap> = emptyList(),
    // 管理端分级与连接器默认取自 AdminData
    val adminTiers: List<AdminTier> = AdminData.adminTiers,
    val connectors: List<AdminConnector> = AdminData.connectors,
    // 「公告任务」源，默认无
    val noticeSources: List<NoticeSource> = emptyList(),
    // 各学校「校园」页配置，默认无
    val campusConfigs: List<SchoolCampusConfig> = emptyList(),
    // 激活码，默认空
    val activationCodes: List<ActivationCodeDto> = emptyList(),
) {
    /**
     * local() fills only schools, course platforms, campus tiles and campus services from
     * SampleData and passes the other required lists as empty. Parameters it leaves out, such as
     * events or activationCodes, take their defaults, so adminTiers and connectors still hold
     * AdminData's values.
     */
    companion object {
        /** 默认内容 —— 取自示例数据 SampleData。 */
        fun local() = AppData(
            schools = SampleData.schools,
            timeline = emptyList(),
            notes = emptyList(),
            coursePlatforms = SampleData.coursePlatforms,
            onlineCourses = emptyList(),
            courses = emptyList(),
            campusTiles = SampleData.campusTiles,
            campusServices = SampleData.campusServices,
            market = emptyList(),
            wallPosts = emptyList(),
            notices = emptyList(),
            files = emptyList(),
            adminUsers = emptyList(),
        )
    }
}
