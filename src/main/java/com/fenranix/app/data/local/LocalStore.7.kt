package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.CampusConfigDao
import com.fenranix.app.data.db.dao.CampusMapDao
import com.fenranix.app.data.db.dao.CloudFilesDao
import com.fenranix.app.data.db.dao.LibraryDao
import com.fenranix.app.data.db.entity.CampusConfigEntity
import com.fenranix.app.data.db.entity.CampusMapEntity
import com.fenranix.app.data.db.entity.LibraryEntity
import com.fenranix.app.data.db.entity.SyncMeta
import com.fenranix.app.data.model.CampusMap
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.Library
import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.data.model.SeatArea
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

class LocalStore(
    private val libraryDao: LibraryDao,
    private val campusMapDao: CampusMapDao,
    private val campusConfigDao: CampusConfigDao,
    private val cloudFilesDao: CloudFilesDao,
) {
    // ---- LocalStore：图书馆缓存（整馆一行，座位区域以 JSON 存） ----

    suspend fun cacheLibrary(lib: Library) = libraryDao.upsert(
        LibraryEntity(lib.schoolId, lib.reserveUrl, buildJsonArray {
            lib.areas.forEach { a ->
                add(buildJsonObject {
                    put("name", a.name); put("free", a.free); put("total", a.total)
                    put("lonely", a.lonely)
                    put("occupied", buildJsonObject { a.occupied.forEach { (k, v) -> put(k, v) } })
                })
            }
        }.toString(), lib.scrapedAt),
    )

    private fun toLibrary(e: LibraryEntity): Library {
        // If the stored text is not valid JSON or not an array, the whole library comes back with
        // no areas instead of throwing.
        val arr = runCatching { Json.parseToJsonElement(e.seats) as? JsonArray }.getOrNull()
        val areas = arr?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // An area without a string name is dropped.
            val name = (o["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            SeatArea(
                name,
                free = o["free"].intOrZero(),
                total = o["total"].intOrZero(),
                lonely = (o["lonely"] as? JsonPrimitive)?.intOrNull ?: -1,
                occupied = (o["occupied"] as? JsonObject)?.mapNotNull { (k, v) ->
                    val b = (v as? JsonPrimitive)?.booleanOrNull ?: return@mapNotNull null
                    k to b
                }?.toMap() ?: emptyMap(),
            )
        } ?: emptyList()
        return Library(e.schoolId, e.reserveUrl, areas, e.scrapedAt)
    }

    /**
     * An absent, non-primitive or non-integer value reads as 0.
     */
    private fun JsonElement?.intOrZero(): Int =
        (this as? JsonPrimitive)?.intOrNull ?: 0

    // ---- LocalStore：地图缓存（点位以 JSON 存） ----

    suspend fun campusMap(schoolId: String): CampusMap? = campusMapDao.byId(schoolId)?.toCampusMap()
    suspend fun campusMaps(): List<CampusMap> = campusMapDao.allOnce().map { it.toCampusMap() }

    suspend fun cacheCampusMap(m: CampusMap) = campusMapDao.upsert(
        CampusMapEntity(m.schoolId, buildJsonArray {
            m.points.forEach { p ->
                add(buildJsonObject {
                    put("id", p.id); put("name", p.name); put("category", p.category)
                    put("lng", p.lng); put("lat", p.lat)
                    put("address", p.address); put("description", p.description)
                })
            }
        }.toString(), SyncMeta(updatedAt = m.updatedAt)),
    )

    private fun CampusMapEntity.toCampusMap(): CampusMap {
        // Text that does not parse, or parses to something other than an array, yields a map with
        // no points.
        val arr = runCatching { Json.parseToJsonElement(points).jsonArray }.getOrNull() ?: JsonArray(emptyList())
        return CampusMap(
            schoolId = schoolId,
            points = arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                MapPoint(
                    id = o.str("id"), name = o.str("name"), category = o.str("category"),
                    lng = (o["lng"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                    lat = (o["lat"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                    address = o.str("address"), description = o.str("description"),
                )
            },
            updatedAt = sync.updatedAt,
        )
    }

    // ---- LocalStore：校园模块配置（原样缓存 JSON 字符串） ----

    suspend fun campusConfigJson(schoolId: String): String? = campusConfigDao.byId(schoolId)?.config

    /**
     * The config is stored as given, without parsing or checking.
     */
    suspend fun cacheCampusConfig(schoolId: String, configJson: String) =
        campusConfigDao.upsert(CampusConfigEntity(schoolId, configJson))

    // ---- LocalStore：共享文件缓存（已删除的条目不返回） ----

    suspend fun files(): List<FileItem> {
        seedIfEmpty()
        // Rows flagged deleted stay in the table but are never returned.
        return cloudFilesDao.allOnce().filterNot { it.sync.deleted }.map { it.toFile() }
    }

    /**
     * This replaces the whole cache. Rows not in the list, including ones flagged deleted, are
     * gone afterwards. An empty list leaves the table empty.
     */
    suspend fun cacheFiles(list: List<FileItem>) {
        cloudFilesDao.clear()
        list.forEach { saveFile(it) }
    }

}
