package com.fenranix.app.data.local

import com.fenranix.app.data.db.dao.CampusWallDao
import com.fenranix.app.data.db.dao.MarketDao
import com.fenranix.app.data.db.entity.CampusWallEntity
import com.fenranix.app.data.db.entity.MarketEntity
import com.fenranix.app.data.db.entity.SyncMeta
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.remote.parseHex
import com.fenranix.app.data.remote.toHex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LocalStore(
    private val marketDao: MarketDao,
    private val wallDao: CampusWallDao
) {

    // ── 二手市场 ───────────────────────────────────────────────────────────
    private suspend fun saveMarket(m: MarketItem) {
        // MarketEntity has no column per field. title, price, source, category and followCount
        // each hold a JSON object, and toMarket reads the same keys back.
        marketDao.upsert(
            MarketEntity(
                id = m.id,
                title = buildJsonObject {
                    put("text", m.title)
                    put("desc", m.desc)
                    // 无图时不写 images 字段
                    if (m.images.isNotEmpty()) {
                        put("images", JsonArray(m.images.map { JsonPrimitive(it) }))
                    }
                }.toString(),
                price = obj("display" to m.price, "orig" to m.origPrice),
                source = obj(
                    "sub" to m.sub,
                    "condition" to m.condition,
                    "tradeMethod" to m.tradeMethod,
                    "sellerId" to m.sellerId,
                    "sellerName" to m.sellerName,
                    "sellerCollege" to m.sellerCollege,
                    "sellerReply" to m.sellerReply,
                    "createdAt" to m.createdAt,
                    "sellerRealName" to m.sellerRealName,
                    "sellerSchoolVerified" to m.sellerSchoolVerified
                ),
                category = obj("colorHex" to toHex(m.color)),
                followCount = obj("heart" to m.heart, "views" to m.views),
            )
        )
    }

    private fun toMarket(e: MarketEntity): MarketItem {
        val t = parse(e.title); val p = parse(e.price); val s = parse(e.source)
        val c = parse(e.category); val f = parse(e.followCount)
        // Missing keys fall back to defaults: colorHex becomes #888888 and createdAt becomes the
        // current time.
        return MarketItem(
            id = e.id,
            title = t.str("text"),
            price = p.str("display"),
            sub = s.str("sub"),
            color = parseHex(c.str("colorHex", "#888888")),
            heart = f.int("heart"), views = f.int("views"),
            desc = t.str("desc"), origPrice = p.str("orig"),
            condition = s.str("condition"), tradeMethod = s.str("tradeMethod"),
            sellerId = s.str("sellerId"), sellerName = s.str("sellerName"),
            sellerCollege = s.str("sellerCollege"), sellerReply = s.str("sellerReply"),
            createdAt = s.long_("createdAt", System.currentTimeMillis()),
            images = t.strList("images"),
            sellerRealName = s.bool("sellerRealName"),
            sellerSchoolVerified = s.bool("sellerSchoolVerified")
        )
    }

    // ── 校园墙 ─────────────────────────────────────────────────────────────
    suspend fun wallPosts(): List<WallPost> {
        // Seeding runs before the read, so a first call on an empty table returns the seeded rows.
        seedIfEmpty()
        // Rows flagged deleted stay in the table but are hidden. The newest post comes first.
        return wallDao.allOnce().filter { !it.sync.deleted }.map { toWallPost(it) }
            .sortedByDescending { it.createdAt }
    }

    // 墙帖子变更的 Flow 流
    fun observeWallPosts(): Flow<List<WallPost>> =
        wallDao.observeAll().map { rows ->
            rows.filter { !it.sync.deleted }.map { toWallPost(it) }
                .sortedByDescending { it.createdAt }
        }

    suspend fun cacheWallPosts(list: List<WallPost>) {
        // Every existing row, dirty or not, is removed before the list is written. Posts not in
        // the list do not survive.
        wallDao.clear(); list.forEach { saveWallPost(it) }
    }

    // 本地写落脏
    suspend fun upsertWallPost(p: WallPost) {
        // The stored row is read first so that wallRow keeps its sync createdAt and bumps its
        // version instead of restarting at 1.
        val existing = wallDao.byId(p.id)
        wallDao.upsert(wallRow(p, dirty = true, existing = existing))
    }

    private suspend fun saveWallPost(p: WallPost) {
        // Rows from the server are written clean with existing = null, so version is 1, op is null
        // and lastSyncedAt is null.
        wallDao.upsert(wallRow(p, dirty = false, existing = null))
    }

    suspend fun deleteWallPost(id: String) {
        wallDao.deleteById(id)
    }

    private fun wallRow(p: WallPost, dirty: Boolean, existing: CampusWallEntity?): CampusWallEntity {
        val now = System.currentTimeMillis()
        // Sync metadata carries over from the existing row: its createdAt and lastSyncedAt are
        // kept, and version is the old version plus one. With no existing row, version starts at 1
        // and createdAt is now. The entity's createdAt is the post's own time, not this row time.
        // A blank topic is stored as null.
        return CampusWallEntity(
            id = p.id,
            authorHeader = buildJsonObject {
                put("name", p.authorName)
                put("college", p.authorCollege)
                put("colorHex", toHex(p.authorColor))
                put("avatar", p.authorAvatar)
                put("id", p.authorId)
                put("realName", p.authorRealName)
                put("schoolVerified", p.authorSchoolVerified)
            }.toString(),
            body = buildJsonObject {
                put("text", p.content)
                // 无附件时不写 attachments 字段
                if (p.attachments.isNotEmpty()) {
                    put("attachments", JsonArray(p.attachments.map { a ->
                        buildJsonObject {
                            put("name", a.name)
                            put("url", a.url)
                            put("mime", a.mime)
                            put("size", a.sizeBytes)
                        }
                    }))
                }
            }.toString(),
            images = buildJsonArray { p.images.forEach { add(JsonPrimitive(it)) } }.toString(),
            topic = p.topic.ifBlank { null },
            stats = buildJsonObject {
                put("like", p.likeCount)
                put("liked", p.liked)
            }.toString(),
            comments = buildJsonArray {
                p.comments.forEach { c ->
                    add(
                        buildJsonObject {
                            put("id", c.id)
                            put("name", c.authorName)
                            put("colorHex", toHex(c.authorColor))
                            put("content", c.content)
                            put("createdAt", c.createdAt)
                            put("avatar", c.authorAvatar)
                        }
                    )
                }
            }.toString(),
            createdAt = p.createdAt,
            sync = SyncMeta(
                createdAt = existing?.sync?.createdAt ?: now,
                updatedAt = now,
                version = (existing?.sync?.version ?: 0L) + 1,
                dirty = dirty,
                op = if (dirty) "upsert" else null,
                lastSyncedAt = existing?.sync?.lastSyncedAt,
            )
        )
    }
}
