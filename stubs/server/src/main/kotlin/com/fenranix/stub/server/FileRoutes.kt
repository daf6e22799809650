package com.fenranix.stub.server

import com.fenranix.app.data.remote.FileDeleteRequest
import com.fenranix.app.data.remote.FileItemDto
import com.fenranix.app.data.remote.FileUpdateRequest
import com.fenranix.app.data.remote.FolderRequest
import com.fenranix.app.data.remote.SaveRefRequest
import com.fenranix.app.data.remote.ShareDto
import com.fenranix.app.data.remote.ShareRequest
import com.fenranix.app.data.remote.ShareRevokeRequest
import com.fenranix.app.data.remote.StorageUsageDto
import com.fenranix.app.data.remote.TransferRequest
import com.fenranix.app.data.remote.UploadResponseDto
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.io.File
import kotlinx.serialization.Serializable

/** ShareResolveDto plus the `access` the app reads. */
@Serializable
class ResolveBody(val root: FileItemDto, val items: List<FileItemDto>, val access: Access)

@Serializable
class Access(val allowed: Boolean, val reason: String = "")

/** Stores [bytes] as a new blob of [owner]; its url is served by GET /api/blobs/{name}. */
fun Stub.saveBlob(owner: String, bytes: ByteArray, ext: String, mime: String): UploadResponseDto {
    val safeExt = ext.lowercase().takeIf { Regex("^[a-z0-9]{1,10}$").matches(it) } ?: "bin"
    val name = "${randomHex(12)}.$safeExt"
    File(blobDir, name).writeBytes(bytes)
    db.tx { it.blobs[name] = Blob(name, mime, bytes.size.toLong(), owner) }
    return UploadResponseDto(name.substringBefore('.'), "/api/blobs/$name", mime, bytes.size.toLong())
}

/** "5 GB", "500 MB", "1 TB" → bytes; anything else → 0. */
fun storageBytes(s: String): Long {
    val m = Regex("^\\s*([\\d.]+)\\s*([KMGT]?)B?\\s*$", RegexOption.IGNORE_CASE).find(s) ?: return 0
    val unit = "KMGT".indexOf(m.groupValues[2].uppercase()) + 1
    return (m.groupValues[1].toDouble() * Math.pow(1024.0, unit.toDouble())).toLong()
}

private fun sizeText(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
    n < 1024L * 1024 * 1024 -> "%.1f MB".format(n / 1024.0 / 1024)
    else -> "%.2f GB".format(n / 1024.0 / 1024 / 1024)
}

private fun colorOf(kind: String) = when (kind) {
    "folder" -> "#F0922E"; "image" -> "#10C08A"; "pdf" -> "#FF5A4D"; else -> "#5B5BF0"
}

private fun State.driveOf(owner: String) = files.values.filter { it.owner == owner }

private fun State.usedBytes(owner: String) = driveOf(owner).sumOf { it.item.sizeBytes }

private fun State.quotaOf(acc: Account) = storageBytes(tier(tierOf(acc))?.storage.orEmpty())

/** The item as listed: folders show how many items they hold, files their size. */
private fun State.view(r: FileRec): FileItemDto = r.item.copy(
    meta = if (r.item.kind == "folder") "${files.values.count { it.item.parentId == r.item.id }} 项" else sizeText(r.item.sizeBytes),
)

/** [id] and everything under it, parents first. */
private fun State.subtree(id: String): List<FileRec> {
    val out = mutableListOf(files[id] ?: return emptyList())
    var i = 0
    while (i < out.size) {
        val pid = out[i++].item.id
        out += files.values.filter { it.item.parentId == pid }
    }
    return out
}

private fun State.checkParent(owner: String, parentId: String) {
    if (parentId.isEmpty()) return
    val p = files[parentId]
    if (p == null || p.owner != owner || p.item.kind != "folder") fail(HttpStatusCode.BadRequest, "目标文件夹不存在")
}

private fun State.checkQuota(acc: Account, adding: Long) {
    if (usedBytes(acc.id) + adding > quotaOf(acc)) fail(HttpStatusCode.PayloadTooLarge, "云盘空间不足，请升级会员")
}

private fun State.ownFile(acc: Account, id: String): FileRec =
    files[id]?.takeIf { it.owner == acc.id } ?: fail(HttpStatusCode.NotFound, "文件不存在")

private fun State.add(owner: String, item: FileItemDto): FileRec =
    FileRec(owner, item.copy(colorHex = colorOf(item.kind)), System.currentTimeMillis()).also { files[item.id] = it }

private fun Share.toDto() = ShareDto(id, name, kind, token, "fenranix://file/$token", code, expiresAt, createdAt)

/** The share behind [token] if the caller may open it: 404 unknown, 410 canceled/expired/deleted, 403 wrong code. */
private fun State.openShare(token: String, code: String, strict: Boolean): Pair<Share, String> {
    val sh = shares.values.firstOrNull { it.token == token } ?: fail(HttpStatusCode.NotFound, "分享不存在")
    val reason = when {
        sh.revoked -> "canceled"
        sh.expiresAt in 1 until System.currentTimeMillis() -> "expired"
        files[sh.fileId]?.owner != sh.owner -> "file_deleted"
        else -> ""
    }
    if (reason.isNotEmpty() && strict) fail(HttpStatusCode.Gone, "分享已失效（$reason）")
    if (reason.isEmpty() && sh.code.isNotEmpty() && !sh.code.equals(code.trim(), ignoreCase = true)) fail(HttpStatusCode.Forbidden, "提取码错误")
    return sh to reason
}

fun Route.fileRoutes(st: Stub) {
    // Raw bytes in, a blob out; Content-Type gives its mime.
    post("/api/files/upload") {
        val me = call.caller(st)
        val bytes = call.receiveChannel().readRemaining().readBytes()
        val mime = call.request.contentType().withoutParameters().takeIf { it != ContentType.Any }?.toString() ?: "application/octet-stream"
        call.respond(st.saveBlob(me.id, bytes, call.request.queryParameters["ext"].orEmpty(), mime))
    }
    get("/api/blobs/{name}") {
        val name = call.parameters["name"].orEmpty()
        val blob = st.db.tx { it.blobs[name] } ?: fail(HttpStatusCode.NotFound, "文件不存在")
        call.respondBytes(File(st.blobDir, blob.name).readBytes(), ContentType.parse(blob.mime))
    }

    get("/api/files") {
        val me = call.caller(st)
        call.respond(st.db.tx { s -> s.driveOf(me.id).sortedBy { it.createdAt }.map { s.view(it) } })
    }
    // A drive entry for an uploaded blob (its real size counts) or for an outside url.
    post("/api/files/saveRef") {
        val me = call.caller(st)
        val r = call.receive<SaveRefRequest>()
        if (r.name.isBlank()) fail(HttpStatusCode.BadRequest, "文件名不能为空")
        call.respond(st.db.tx { s ->
            s.checkParent(me.id, r.parentId)
            val blob = s.blobs[r.blobUrl.substringAfter("/api/blobs/", "")]
            val size = blob?.size ?: r.sizeBytes
            s.checkQuota(me, size)
            val kind = r.kind.takeIf { it != "folder" } ?: "doc"
            s.view(s.add(me.id, FileItemDto(newId("f"), kind, r.name.trim(), "", "", r.parentId, r.blobUrl, size, blob?.mime ?: r.mime)))
        })
    }
    post("/api/files/folder") {
        val me = call.caller(st)
        val r = call.receive<FolderRequest>()
        if (r.name.isBlank()) fail(HttpStatusCode.BadRequest, "文件夹名不能为空")
        call.respond(st.db.tx { s ->
            s.checkParent(me.id, r.parentId)
            s.view(s.add(me.id, FileItemDto(newId("d"), "folder", r.name.trim(), "", "", r.parentId)))
        })
    }
    // Rename and/or move; a folder can't go into itself.
    post("/api/files/update") {
        val me = call.caller(st)
        val r = call.receive<FileUpdateRequest>()
        call.respond(st.db.tx { s ->
            val rec = s.ownFile(me, r.id)
            r.name?.let { if (it.isBlank()) fail(HttpStatusCode.BadRequest, "名称不能为空") }
            r.parentId?.let { pid ->
                s.checkParent(me.id, pid)
                if (s.subtree(rec.item.id).any { it.item.id == pid }) fail(HttpStatusCode.BadRequest, "不能移动到自身内部")
            }
            rec.item = rec.item.copy(name = r.name?.trim() ?: rec.item.name, parentId = r.parentId ?: rec.item.parentId)
            s.view(rec)
        })
    }
    post("/api/files/delete") {
        val me = call.caller(st)
        val r = call.receive<FileDeleteRequest>()
        st.db.tx { s -> s.subtree(s.ownFile(me, r.id).item.id).forEach { s.files.remove(it.item.id) } }
        call.respond(OkBody())
    }
    get("/api/files/usage") {
        val me = call.caller(st)
        call.respond(st.db.tx { s -> StorageUsageDto(s.usedBytes(me.id), s.quotaOf(me), s.tierOf(me)) })
    }

    // ---- share links ----
    post("/api/files/share") {
        val me = call.caller(st)
        val r = call.receive<ShareRequest>()
        call.respond(st.db.tx { s ->
            val f = s.ownFile(me, r.id).item
            val now = System.currentTimeMillis()
            val sh = Share(
                newId("s"), me.id, f.id, f.name, f.kind, randomHex(10), r.code.trim(),
                if (r.expiresInDays > 0) now + r.expiresInDays * DAY else 0, now,
            )
            s.shares[sh.id] = sh
            sh.toDto()
        })
    }
    get("/api/files/shares") {
        val me = call.caller(st)
        call.respond(st.db.tx { s -> s.shares.values.filter { it.owner == me.id && !it.revoked }.map { it.toDto() } })
    }
    post("/api/files/share/revoke") {
        val me = call.caller(st)
        val r = call.receive<ShareRevokeRequest>()
        st.db.tx { s ->
            val sh = s.shares[r.id]?.takeIf { it.owner == me.id } ?: fail(HttpStatusCode.NotFound, "分享不存在")
            sh.revoked = true
        }
        call.respond(OkBody())
    }
    // Anyone with the link (and code) sees the shared item and what is under it; a dead share says why.
    get("/api/files/resolve") {
        val q = call.request.queryParameters
        call.respond(st.db.tx { s ->
            val (sh, reason) = s.openShare(q["token"].orEmpty(), q["code"].orEmpty(), strict = false)
            if (reason.isNotEmpty()) {
                ResolveBody(FileItemDto(sh.fileId, sh.kind, sh.name, "", colorOf(sh.kind)), emptyList(), Access(false, reason))
            } else {
                val tree = s.subtree(sh.fileId).map { s.view(it) }
                ResolveBody(tree.first().copy(parentId = ""), tree.drop(1), Access(true))
            }
        })
    }
    // Copies the shared item (and its subtree) into the caller's drive under parentId.
    post("/api/files/transfer") {
        val me = call.caller(st)
        val r = call.receive<TransferRequest>()
        call.respond(st.db.tx { s ->
            val (sh, _) = s.openShare(r.token, r.code, strict = true)
            s.checkParent(me.id, r.parentId)
            val tree = s.subtree(sh.fileId)
            s.checkQuota(me, tree.sumOf { it.item.sizeBytes })
            val newIds = HashMap<String, String>()
            tree.map { rec ->
                val id = newId(if (rec.item.kind == "folder") "d" else "f").also { newIds[rec.item.id] = it }
                val parent = if (rec.item.id == sh.fileId) r.parentId else newIds.getValue(rec.item.parentId)
                s.add(me.id, rec.item.copy(id = id, parentId = parent))
            }.map { s.view(it) }
        })
    }
}
