package com.fenranix.stub.server

import com.fenranix.app.data.remote.ActivationCodeDto
import com.fenranix.app.data.remote.AdminConnectorDto
import com.fenranix.app.data.remote.AdminTierDto
import com.fenranix.app.data.remote.AiConversationDto
import com.fenranix.app.data.remote.AiProviderDto
import com.fenranix.app.data.remote.CampusMapDto
import com.fenranix.app.data.remote.CampusServiceDto
import com.fenranix.app.data.remote.CampusTileDto
import com.fenranix.app.data.remote.CourseDto
import com.fenranix.app.data.remote.CoursePlatformDto
import com.fenranix.app.data.remote.EventDto
import com.fenranix.app.data.remote.FileItemDto
import com.fenranix.app.data.remote.LibraryDto
import com.fenranix.app.data.remote.MarketItemDto
import com.fenranix.app.data.remote.MessageDto
import com.fenranix.app.data.remote.NoteDto
import com.fenranix.app.data.remote.NoteSyncDto
import com.fenranix.app.data.remote.NoticeDto
import com.fenranix.app.data.remote.NoticeSourceDto
import com.fenranix.app.data.remote.OnlineCourseDto
import com.fenranix.app.data.remote.SchoolCampusConfigDto
import com.fenranix.app.data.remote.SchoolDto
import com.fenranix.app.data.remote.UserProfileDto
import com.fenranix.app.data.remote.WallPostDto
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.Serializable

/** The seed file (seed.json): what `POST /api/admin/reset` restores. */
@Serializable
class Seed(
    val schools: List<SchoolDto>,
    val accounts: List<SeedAccount>,
    val tiers: List<AdminTierDto>,
    val aiModels: List<AiProviderDto>,
    val campusTiles: List<CampusTileDto>,
    val campusServices: List<CampusServiceDto>,
    val coursePlatforms: List<CoursePlatformDto>,
    val connectors: List<AdminConnectorDto> = emptyList(),
    val noticeSources: List<NoticeSourceDto> = emptyList(),
    val campusMaps: List<CampusMapDto> = emptyList(),
    val campusConfigs: List<SchoolCampusConfigDto> = emptyList(),
    val libraries: List<LibraryDto> = emptyList(),
    val onlineCourses: List<OnlineCourseDto> = emptyList(),
)

@Serializable
class SeedAccount(
    val id: String, val phone: String, val password: String, val name: String,
    val role: String, val schoolId: String, val tier: String = "free",
)

/** A user account. [tiers] maps tier id to expiry (0 = no expiry); the best active one is the user's tier. */
class Account(
    val id: String,
    var phone: String,
    var passwordHash: String,
    var role: String, // student / schoolAdmin / superAdmin
    var roleLabel: String,
    var profile: UserProfileDto,
    val tiers: MutableMap<String, Long> = mutableMapOf(),
    var status: String = "active",
)

class FileRec(val owner: String, var item: FileItemDto, val createdAt: Long)
class Blob(val name: String, val mime: String, val size: Long, val owner: String)
class Share(
    val id: String, val owner: String, val fileId: String, val name: String, val kind: String,
    val token: String, val code: String, val expiresAt: Long, val createdAt: Long, var revoked: Boolean = false,
)
class WallRec(var post: WallPostDto, val likers: MutableSet<String> = mutableSetOf())
class ChatThread(val participants: MutableSet<String> = mutableSetOf(), val messages: MutableList<MessageDto> = mutableListOf())
class UsageRec(val at: Long, val credits: Long, val images: Int)

/** Everything the server holds; a fresh State is built from the seed on start and on reset. */
class State(seed: Seed) {
    val schools = seed.schools.toMutableList()
    val tiers = seed.tiers.toMutableList()
    val aiModels = seed.aiModels.toMutableList()
    val campusTiles = seed.campusTiles
    val campusServices = seed.campusServices
    val coursePlatforms = seed.coursePlatforms
    val onlineCourses = seed.onlineCourses
    var connectors = seed.connectors
    var noticeSources = seed.noticeSources
    val campusMaps = seed.campusMaps.associateBy { it.schoolId }.toMutableMap()
    val campusConfigs = seed.campusConfigs.associateBy { it.schoolId }.toMutableMap()
    val libraries = seed.libraries.associateBy { it.schoolId }.toMutableMap()
    val config = CONFIG_DEFS.associate { it.name to it.default }.toMutableMap()

    val accounts = LinkedHashMap<String, Account>()
    val notes = HashMap<String, List<NoteDto>>()           // owner -> notes
    val noteSync = LinkedHashMap<String, NoteSyncDto>()     // id -> note (ownerId set)
    val events = LinkedHashMap<String, EventDto>()          // "owner/eventId" -> event
    val courses = HashMap<String, List<CourseDto>>()        // owner -> courses
    val notices = HashMap<String, List<NoticeDto>>()        // schoolId -> notices
    val noticesAt = HashMap<String, Long>()                 // schoolId -> when they were put
    val wall = LinkedHashMap<String, WallRec>()
    val market = LinkedHashMap<String, MarketItemDto>()
    val threads = HashMap<String, ChatThread>()
    val files = LinkedHashMap<String, FileRec>()
    val blobs = HashMap<String, Blob>()                     // file name under the blob folder -> blob
    val shares = LinkedHashMap<String, Share>()
    val codes = LinkedHashMap<String, ActivationCodeDto>()
    val conversations = HashMap<String, MutableMap<String, AiConversationDto>>()
    val usage = HashMap<String, MutableList<UsageRec>>()

    init {
        for (a in seed.accounts) {
            val acc = Account(
                a.id, a.phone, hashPassword(a.password), a.role, roleLabelOf(a.role),
                UserProfileDto(id = a.id, name = a.name, schoolId = a.schoolId, phone = a.phone),
            )
            if (a.tier != "free") acc.tiers[a.tier] = 0
            accounts[a.id] = acc
        }
    }

    fun accountByLogin(login: String): Account? =
        accounts.values.firstOrNull { it.phone == login || (login.contains('@') && it.profile.email.equals(login, true)) }

    fun tier(id: String): AdminTierDto? = tiers.firstOrNull { it.id == id }
}

/** The in-memory database: one lock around one [State]; tokens outlive a reset for accounts still there. */
class Db(private val seed: Seed) {
    private var state = State(seed)
    private val tokens = HashMap<String, String>() // token -> account id

    fun <T> tx(block: (State) -> T): T = synchronized(this) { block(state) }

    fun reset() = synchronized(this) {
        state = State(seed)
        tokens.values.retainAll(state.accounts.keys)
    }

    fun issueToken(accountId: String): String = synchronized(this) {
        randomHex(24).also { tokens[it] = accountId }
    }

    fun accountOf(token: String): Account? = synchronized(this) { tokens[token]?.let { state.accounts[it] } }

    fun dropTokens(accountId: String) = synchronized(this) { tokens.values.removeAll { it == accountId } }
}

class ConfigDef(val name: String, val group: String, val label: String, val default: String)

/** The settings the admin config page edits; all apply at once ("live"). */
val CONFIG_DEFS = listOf(
    ConfigDef("captcha_type", "auth", "人机验证方式（slide / char）", "slide"),
    ConfigDef("hcaptcha_site_key", "auth", "hCaptcha site key（空则不用 hCaptcha）", ""),
    ConfigDef("code_resend_sec", "auth", "验证码重发间隔（秒）", "60"),
)

private val rng = SecureRandom()

fun randomHex(bytes: Int): String = ByteArray(bytes).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }

fun newId(prefix: String): String = "$prefix-${randomHex(8)}"

fun randomFrom(alphabet: String, n: Int): String = buildString { repeat(n) { append(alphabet[rng.nextInt(alphabet.length)]) } }

fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** "salt:sha256(salt:password)"; an empty password stays empty (SMS login only). */
fun hashPassword(pw: String): String {
    if (pw.isEmpty()) return ""
    val salt = randomHex(8)
    return "$salt:${sha256("$salt:$pw")}"
}

fun checkPassword(hash: String, pw: String): Boolean {
    val salt = hash.substringBefore(':', "")
    return salt.isNotEmpty() && pw.isNotEmpty() && hash == "$salt:${sha256("$salt:$pw")}"
}

fun roleLabelOf(role: String) = when (role) {
    "superAdmin" -> "超级管理员"
    "schoolAdmin" -> "校管理员"
    else -> "学生"
}

/** Admin-page role labels (学生, 校管理员, 功能管理员, …) and API role names to a role. */
fun roleOf(label: String) = when (label.trim()) {
    "", "学生", "student" -> "student"
    "超级管理员", "superAdmin" -> "superAdmin"
    else -> "schoolAdmin"
}

const val HOUR = 3_600_000L
const val DAY = 24 * HOUR
