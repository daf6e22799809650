/*
 * Keeps the built-in school configs and a concurrent map of per-school overrides; install records
 * an override, and bySchool merges it over the matching built-in config.
 */
package com.fenranix.app.data.campus

import java.util.concurrent.ConcurrentHashMap

object SchoolCampusConfigs {
    val seed: List<SchoolCampusConfig> = listOf(
        Xjtu.config,
    )

    private val overrides = ConcurrentHashMap<String, SchoolCampusConfig>()

    /**
     * Returns only the built-in list; installed overrides are seen only through bySchool.
     */
    val all: List<SchoolCampusConfig>
        get() = seed

    /** 注入/覆盖某学校配置；入口和目标都为空时忽略。 */
    fun install(cfg: SchoolCampusConfig) {
        if (cfg.casEntryUrl.isBlank() && cfg.targets.isEmpty()) return
        // A later install for the same schoolId replaces the earlier one.
        overrides[cfg.schoolId] = cfg
    }

    /** 覆盖配置与内置配置合并：覆盖项为空时回落到内置值，targets 以覆盖项为准叠加。 */
    fun bySchool(schoolId: String): SchoolCampusConfig? {
        val o = overrides[schoolId]
        val s = seed.firstOrNull { it.schoolId == schoolId }
        if (o == null) return s
        if (s == null) return o
        // Targets are concatenated, built-in first, without removing duplicates.
        return o.copy(
            casEntryUrl = o.casEntryUrl.ifBlank { s.casEntryUrl },
            loginUrlContains = o.loginUrlContains.ifEmpty { s.loginUrlContains },
            loginFillJs = o.loginFillJs.ifBlank { s.loginFillJs },
            targets = s.targets + o.targets,
            onlineCourse = o.onlineCourse ?: s.onlineCourse,
        )
    }
}
