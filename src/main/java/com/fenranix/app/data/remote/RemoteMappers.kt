/*
 * Converts between network DTOs and the app's domain models in both directions, mostly as paired
 * toModel/toDto extension functions that copy fields one for one. Colors travel as #RRGGBB strings
 * and become Compose Colors through parseHex and toHex. Enums travel as lowercase tags or enum
 * names, and decoding falls back to a default rather than failing. Some round trips lose data:
 * unknown tags collapse to a default, notes keep one tag, alpha is dropped, and campus config
 * rewrites its library fields. Every function is stateless; only the market item decode reads the
 * clock.
 */
package com.fenranix.app.data.remote

import androidx.compose.ui.graphics.Color
import com.fenranix.app.data.campus.AuthTarget
import com.fenranix.app.data.campus.SchoolCampusConfig
import com.fenranix.app.data.campus.TargetKind
import com.fenranix.app.data.model.AdminConnector
import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.data.model.AdminUser
import com.fenranix.app.data.model.AiChatMessage
import com.fenranix.app.data.model.AiConversation
import com.fenranix.app.data.model.AiModel
import com.fenranix.app.data.model.AiUsage
import com.fenranix.app.data.model.AiUsageWindow
import com.fenranix.app.data.model.Attachment
import com.fenranix.app.data.model.CampusMap
import com.fenranix.app.data.model.CampusService
import com.fenranix.app.data.model.CampusTile
import com.fenranix.app.data.model.ChatMessage
import com.fenranix.app.data.model.Course
import com.fenranix.app.data.model.CoursePlatform
import com.fenranix.app.data.model.EventType
import com.fenranix.app.data.model.FileItem
import com.fenranix.app.data.model.FileKind
import com.fenranix.app.data.model.Library
import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.model.MembershipTier
import com.fenranix.app.data.model.Note
import com.fenranix.app.data.model.Notice
import com.fenranix.app.data.model.NoticeSource
import com.fenranix.app.data.model.OnlineCourse
import com.fenranix.app.data.model.School
import com.fenranix.app.data.model.SchoolFeatures
import com.fenranix.app.data.model.SeatArea
import com.fenranix.app.data.model.TimelineItem
import com.fenranix.app.data.model.TimelineSection
import com.fenranix.app.data.model.UserProfile
import com.fenranix.app.data.model.UserRole
import com.fenranix.app.data.model.WallComment
import com.fenranix.app.data.model.WallPost
import com.fenranix.app.data.model.decodeCourseSessions
import com.fenranix.app.data.model.encodeCourseSessions
import kotlin.math.roundToInt

/** #RRGGBB → Compose Color（解析失败给中性灰）。 */
fun parseHex(hex: String): Color {
    // Only a leading '#' is stripped. "#1A2B3C" reads r=0x1A=26, g=0x2B=43, b=0x3C=60. Characters
    // after the sixth hex digit are ignored, so an eight-digit value is read from its first six
    // digits only.
    val h = hex.removePrefix("#")
    return try {
        // A string shorter than six digits makes substring throw, and a non-hex character makes
        // toInt(16) throw. Both are caught below, so parseHex never throws to callers.
        val r = h.substring(0, 2).toInt(16)
        val g = h.substring(2, 4).toInt(16)
        val b = h.substring(4, 6).toInt(16)
        Color(r, g, b)
    } catch (e: Exception) {
        // The fallback is the same fixed, fully opaque gray for every bad input, including an
        // empty string.
        Color(0xFF888888)
    }
}

/** Compose Color → #RRGGBB（忽略 alpha）。 */
fun Color.toHex(): String {
    // Compose channels are floats from 0 to 1, so each is scaled and rounded. Red 0.5 gives 127.5,
    // which rounds to 128 and prints as "80". Alpha is not written, so a translucent color comes
    // back opaque after parseHex.
    val r = (red * 255).roundToInt()
    val g = (green * 255).roundToInt()
    val b = (blue * 255).roundToInt()
    // %02X emits uppercase, and parseHex accepts either case because toInt(16) is
    // case-insensitive.
    return "#%02X%02X%02X".format(r, g, b)
}

// ── 枚举 ↔ tag ──
private fun eventTypeOf(s: String) = when (s) {
    "ddl" -> EventType.DDL; "todo" -> EventType.TODO; "class" -> EventType.CLASS
    "media" -> EventType.MEDIA; else -> EventType.NOTICE
}
/**
 * The when covers every EventType, so adding a constant will not compile until it gets a tag here.
 */
private fun EventType.tag() = when (this) {
    EventType.DDL -> "ddl"; EventType.TODO -> "todo"; EventType.CLASS -> "class"
    EventType.MEDIA -> "media"; EventType.NOTICE -> "notice"
}
/**
 * Every string other than the three listed, including "doc" and unknown values, decodes to DOC.
 */
private fun fileKindOf(s: String) = when (s) {
    "folder" -> FileKind.FOLDER; "pdf" -> FileKind.PDF; "image" -> FileKind.IMAGE; else -> FileKind.DOC
}
/**
 * FileItem.toDto uses this, so a file whose server kind was unrecognized is sent back as "doc".
 */
private fun FileKind.tag() = when (this) {
    FileKind.FOLDER -> "folder"; FileKind.PDF -> "pdf"; FileKind.IMAGE -> "image"; FileKind.DOC -> "doc"
}

/**
 * Arguments are positional, so their order must follow the TimelineItem constructor. An unknown
 * type string becomes NOTICE.
 */
fun TimelineItemDto.toModel() = TimelineItem(id, eventTypeOf(type), title, sub, time, done, soon, urgent, playing)
fun TimelineSectionDto.toModel() = TimelineSection(section, now, items.map { it.toModel() })
/**
 * A blank tag gives an empty list; anything else gives a one-element list. Note.toDto writes back
 * only the first tag, or "" when there are none, so extra tags added on the model are lost when
 * saved.
 */
fun NoteDto.toModel() = Note(id, kind, title, body, items, done, if (tag.isBlank()) emptyList() else listOf(tag), time = time, color = parseHex(colorHex), pinned = pinned)
fun CoursePlatformDto.toModel() = CoursePlatform(id, name, sub, parseHex(colorHex), iconName)
/**
 * Sessions cross the wire in the encoded form handled by decodeCourseSessions, and Course.toDto
 * reverses it with encodeCourseSessions.
 */
fun CourseDto.toModel() = Course(id, name, teacher, credits, schedule, code, decodeCourseSessions(sessions), classId)
fun Course.toDto() = CourseDto(id, name, teacher, credits, schedule, code, encodeCourseSessions(sessions), classId = classId)
fun OnlineCourseDto.toModel() = OnlineCourse(id, platform, title, teacher, parseHex(colorHex), progress, lecture, dur, at, updated, live)
fun CampusTileDto.toModel() = CampusTile(id, iconName, label, parseHex(tintHex))
fun CampusServiceDto.toModel() = CampusService(id, iconName, title, sub, meta)
/**
 * A createdAt of zero or below is replaced with the current time. Two decodes of the same item can
 * therefore disagree, and MarketItem.toDto sends the substituted time back.
 */
fun MarketItemDto.toModel() = MarketItem(id, title, price, sub, parseHex(colorHex), heart, views, desc, origPrice, condition, tradeMethod, sellerId, sellerName, sellerCollege, sellerReply, if (createdAt > 0) createdAt else System.currentTimeMillis(), images, buyUrl, sellerRealName, sellerSchoolVerified)

fun AttachmentDto.toModel() = Attachment(name, url, mime, sizeBytes)
fun Attachment.toDto() = AttachmentDto(name, url, mime, sizeBytes)
/**
 * The DTO's participants are not kept on ChatMessage, so a sender must pass them again to
 * ChatMessage.toDto.
 */
fun MessageDto.toModel() = ChatMessage(id, threadId, senderId, senderName, content, sentAt)

fun NoticeDto.toModel() = Notice(id, tag, title, time, body, unread)
fun WallCommentDto.toModel() = WallComment(id, authorName, parseHex(authorColorHex), content, createdAt, authorAvatar)
/**
 * Attachments and comments are mapped element by element with their own mappers, which keeps list
 * order.
 */
fun WallPostDto.toModel() = WallPost(id, authorName, authorCollege, parseHex(authorColorHex), content, images, attachments.map { it.toModel() }, topic, likeCount, liked, comments.map { it.toModel() }, createdAt, authorAvatar, authorId, authorRealName, authorSchoolVerified)
fun FileItemDto.toModel() = FileItem(id, fileKindOf(kind), name, meta, parseHex(colorHex), parentId, url, sizeBytes, mime)
/**
 * The color goes out as uppercase #RRGGBB, and the kind goes out through its tag.
 */
fun FileItem.toDto() = FileItemDto(id, kind.tag(), name, meta, color.toHex(), parentId, url, sizeBytes, mime)

// ── 图书馆 / 校园地图 ──
fun SeatAreaDto.toModel() = SeatArea(name, free, total, lonely, occupied)
fun SeatArea.toDto() = SeatAreaDto(name, free, total, lonely, occupied)
/**
 * Seat areas are mapped in list order; scrapedAt passes through unchanged.
 */
fun LibraryDto.toModel() = Library(schoolId, reserveUrl, areas.map { it.toModel() }, scrapedAt)
fun Library.toDto() = LibraryDto(schoolId, reserveUrl, areas.map { it.toDto() }, scrapedAt)

/**
 * lng comes before lat in both constructors, so swapping them positionally would move every point.
 */
fun MapPointDto.toModel() = MapPoint(id, name, category, lng, lat, address, description)
fun MapPoint.toDto() = MapPointDto(id, name, category, lng, lat, address, description)
fun CampusMapDto.toModel() = CampusMap(schoolId, amapKey, points.map { it.toModel() }, updatedAt)
fun CampusMap.toDto() = CampusMapDto(schoolId, amapKey, points.map { it.toDto() }, updatedAt)

// ── AI（供应商 / 用量额度 / 对话）──
fun AiProviderDto.toModel() = AiModel(id, provider, modelName, callMethod, url, apiKey, sizeBytes, maxTokens, price, kind = kind, supportsThinking = supportsThinking, isMultimodal = isMultimodal)
fun AiModel.toDto() = AiProviderDto(id, provider, modelName, callMethod, url, apiKey, sizeBytes, maxTokens, price, kind, supportsThinking, isMultimodal)
fun UsageWindowDto.toModel() = AiUsageWindow(type, quotaCredits, usedCredits, remainingCredits, resetAtMs)
fun AiUsageDto.toModel() = AiUsage(tier, windows.map { it.toModel() }, allowedModels, tokensUsedWeek, imageQuotaWeek, imageUsedWeek)
/**
 * Chat messages have no separate mapper and are rebuilt inline from role, content and ts.
 * AiConversation.toDto does the reverse the same way.
 */
fun AiConversationDto.toModel() = AiConversation(id, title, modelId, createdAt, updatedAt, messages.map { AiChatMessage(it.role, it.content, it.ts) })
fun AiConversation.toDto() = AiConversationDto(id, title, modelId, createdAt, updatedAt, messages.map { AiChatMessageDto(it.role, it.content, it.ts) })

// ── 院校级 ──
fun SchoolDto.toModel(): School = School(id, name, short, parseHex(colorHex),
    SchoolFeatures(
        card = features["card"] ?: true, meal = features["meal"] ?: true,
        lib = features["lib"] ?: true, map = features["map"] ?: true,
        net = features["net"] ?: true, klass = features["class"] ?: true,
        score = features["score"] ?: true, print = features["print"] ?: true,
    ),
    badge, colleges, majors, campuses, emailDomains)

/**
 * Feature flags go out as a map under fixed keys; the klass flag uses the key "class".
 * SchoolDto.toModel reads the same keys and treats any missing key as true, so a renamed key would
 * silently enable that feature.
 */
fun School.toDto(): SchoolDto = SchoolDto(id, name, short, color.toHex(), mapOf(
    "card" to features.card, "meal" to features.meal, "lib" to features.lib, "map" to features.map,
    "net" to features.net, "class" to features.klass, "score" to features.score, "print" to features.print,
), badge, colleges, majors, campuses, emailDomains)

// ── 用户写入 ──
fun Note.toDto() = NoteDto(id, kind, title, body, items, done, tags.firstOrNull() ?: "", time, color.toHex(), pinned)
fun MarketItem.toDto() = MarketItemDto(id, title, price, sub, color.toHex(), heart, views, desc, origPrice, condition, tradeMethod, sellerId, sellerName, sellerCollege, sellerReply, createdAt, images, buyUrl, sellerRealName, sellerSchoolVerified)
/** 发消息：participants 由调用方传入。 */
fun ChatMessage.toDto(participants: List<String> = emptyList()) =
    MessageDto(id, threadId, senderId, senderName, content, sentAt, participants)
fun Notice.toDto() = NoticeDto(id, tag, title, time, body, unread)
fun WallComment.toDto() = WallCommentDto(id, authorName, authorColor.toHex(), content, createdAt, authorAvatar)
/**
 * WallPostDto takes attachments after createdAt, unlike WallPost, so the positional order here
 * differs from the decode.
 */
fun WallPost.toDto() = WallPostDto(id, authorName, authorCollege, authorColor.toHex(), content, images, topic, likeCount, liked, comments.map { it.toDto() }, createdAt, attachments.map { it.toDto() }, authorAvatar, authorId, authorRealName, authorSchoolVerified)

// ── 管理端 ──
private fun tierOf(s: String) = when (s.lowercase()) { "plus" -> MembershipTier.PLUS; "pro" -> MembershipTier.PRO; else -> MembershipTier.FREE }
/**
 * tierOf lowercases first, so "PRO" and "Pro" both give PRO. Blank or unknown tiers give FREE.
 */
fun AdminUserDto.toModel() = AdminUser(id, name, sid, college, role, tierOf(tier), status, courses)
/**
 * The enum name is lowercased, for example PLUS to "plus", which tierOf reads back unchanged.
 */
fun AdminUser.toDto() = AdminUserDto(id, name, sid, college, role, tier.name.lowercase(), status, courses)
/**
 * Colors for tiers take the same hex path as everywhere else; quotas and discount are copied as
 * is.
 */
fun AdminTierDto.toModel() = AdminTier(id, name, price, parseHex(colorHex), storage, perms, aiModels, aiQuota5h, aiQuotaWeek, aiImageQuotaWeek, advertisedModel, yearlyDiscount)
fun AdminTier.toDto() = AdminTierDto(id, name, price, color.toHex(), storage, perms, aiModels, aiQuota5h, aiQuotaWeek, aiImageQuotaWeek, advertisedModel, yearlyDiscount)
fun AdminConnectorDto.toModel() = AdminConnector(id, name, ver, status, auth, size, updated)
fun AdminConnector.toDto() = AdminConnectorDto(id, name, ver, status, auth, size, updated)

// ── 本校认证配置 ──
/** TargetKind 枚举名 → 认证目标；无法识别的枚举名被丢弃。 */
fun SchoolCampusConfigDto.toModel(): SchoolCampusConfig = SchoolCampusConfig(
    schoolId = schoolId,
    casEntryUrl = casEntryUrl,
    loginUrlContains = loginUrlContains,
    loginFillJs = loginFillJs,
    targets = targets.mapNotNull { (k, v) ->
        val kind = runCatching { TargetKind.valueOf(k) }.getOrNull() ?: return@mapNotNull null
        // TargetKind.valueOf matches names exactly and throws on an unknown key. runCatching turns
        // that into null, so the entry is dropped. Because the source keys are distinct strings,
        // the resulting map cannot get duplicate kinds.
        kind to AuthTarget(url = v.url, reachedUrlContains = v.reachedUrlContains, extractJs = v.extractJs)
    }.toMap(),
)

/**
 * librarySeatRegex is always sent empty, and libraryReserveUrl is derived, so neither survives from
 * any earlier DTO.
 */
fun SchoolCampusConfig.toDto(): SchoolCampusConfigDto = SchoolCampusConfigDto(
    schoolId = schoolId,
    casEntryUrl = casEntryUrl,
    loginUrlContains = loginUrlContains,
    loginFillJs = loginFillJs,
    targets = targets.entries.associate { (k, v) ->
        k.name to AuthTargetDto(url = v.url, reachedUrlContains = v.reachedUrlContains, extractJs = v.extractJs)
    },
    // libraryReserveUrl 取图书馆预约地址，缺省为空串
    libraryReserveUrl = targets[TargetKind.LIBRARY_RESERVE]?.url.orEmpty(),
    librarySeatRegex = emptyList(),
)

// ── 教务通知源 ──
fun NoticeSourceDto.toModel(): NoticeSource = NoticeSource(
    channel = channel, listUrl = listUrl,
    containerXpath = containerXpath, itemXpath = itemXpath,
    titleAttr = titleAttr, titleFallback = titleFallback,
    linkSource = linkSource, detailXpath = detailXpath,
    contentType = contentType, maxItems = maxItems, enabled = enabled,
)
/**
 * Fields are passed by name, so reordering the constructor parameters cannot shift values between
 * XPath fields.
 */
fun NoticeSource.toDto(): NoticeSourceDto = NoticeSourceDto(
    channel = channel, listUrl = listUrl,
    containerXpath = containerXpath, itemXpath = itemXpath,
    titleAttr = titleAttr, titleFallback = titleFallback,
    linkSource = linkSource, detailXpath = detailXpath,
    contentType = contentType, maxItems = maxItems, enabled = enabled,
)

// ── 我的 ──
/** 未知的 accountRole 回退为 STUDENT。 */
fun UserProfileDto.toModel(): UserProfile {
    // The DTO's tier string is parsed through the same lenient tierOf used by the admin mapping.
    val tier = tierOf(tier)
    // accountRole must equal a UserRole name exactly; otherwise role is STUDENT. The raw string is
    // still kept as accountRole, so the model can hold both a role and a string that disagree.
    val role = runCatching { UserRole.valueOf(accountRole) }.getOrDefault(UserRole.STUDENT)
    // Named arguments keep this long list order-independent; the DTO's avatar field becomes
    // avatarUri.
    return UserProfile(
        id = id, name = name, gender = gender, birthDate = birthDate, idCardNo = idCardNo,
        nativePlace = nativePlace, schoolId = schoolId, campus = campus, studentNo = studentNo,
        college = college, major = major, enrollmentYears = enrollmentYears,
        phone = phone, email = email, wechat = wechat, qq = qq, alipay = alipay,
        accountRole = accountRole, status = status, tier = tier, role = role, courses = courses,
        avatarUri = avatar,
        realNameVerified = realNameVerified, schoolVerified = schoolVerified,
        verifyMethod = verifyMethod, tierExpiry = tierExpiry, tierExpiries = tierExpiries,
    )
}
/**
 * Only the accountRole string is written, not role, so role is derived again from accountRole on
 * the next decode. The tier is sent as its lowercase enum name.
 */
fun UserProfile.toDto() = UserProfileDto(id, name, gender, birthDate, idCardNo, nativePlace, schoolId, campus, studentNo, college, major, enrollmentYears, phone, email, wechat, qq, alipay, accountRole, status, tier.name.lowercase(), courses, avatarUri, realNameVerified, schoolVerified, verifyMethod, tierExpiry, tierExpiries)
