/*
 * Keeps a per-account JSON log of FocusSession entries and derives daily statistics from it.
 * record() reads the whole list through all(), appends the new entry, drops entries older than the
 * retention window and rewrites the file. stats() reads the list once and groups sessions by their
 * local start date in the given zone. From that grouping it computes today's totals, a
 * consecutive-day streak and per-day minutes for the current Monday-to-Sunday week. Old entries
 * are pruned only inside record(), so all() can return older ones until the next record.
 */
package com.fenranix.app.data.local

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 專注紀錄儲存 — 以 JSON 檔保存 [FocusSession] 清單。
 *
 * 紀錄檔依 userId 分區儲存，不同帳號彼此隔離：userId 非空走
 * `filesDir/u/<userId>/focus_sessions.json`；空白則回退至共用檔
 * (`filesDir/focus_sessions.json`)。任何 IO／解析失敗一律靜默退化
 * （回傳空清單／跳過寫入）。
 *
 * 保留期 180 天。
 */
class FocusStore(context: Context, userId: String = "") {
    /** 依 userId 決定落檔路徑（使用者分區或空白時的共用回退檔）。 */
    private val file = if (userId.isBlank()) {
        File(context.filesDir, "focus_sessions.json")
    } else {
        File(context.filesDir, "u/$userId").apply { mkdirs() }.resolve("focus_sessions.json")
    }
    private val json = Json { ignoreUnknownKeys = true }

    /** 180 天保留期（毫秒） */
    private val retentionMs = 180L * 24 * 60 * 60 * 1000

    @Synchronized
    fun all(): List<FocusSession> = runCatching {
        if (!file.exists()) emptyList()
        else json.decodeFromString(ListSerializer(FocusSession.serializer()), file.readText())
    }.getOrDefault(emptyList())

    /** 附加一筆階段紀錄，並清除超過保留期的舊資料。 */
    @Synchronized
    fun record(session: FocusSession) {
        // retentionMs is 15,552,000,000 ms, so any entry that started before now minus 180 days is
        // cut.
        val cutoff = System.currentTimeMillis() - retentionMs
        // The new session goes through the same filter, so one whose startEpoch is before the
        // cutoff is not kept.
        val next = (all() + session).filter { it.startEpoch >= cutoff }
        runCatching { file.writeText(json.encodeToString(ListSerializer(FocusSession.serializer()), next)) }
    }

    /** 依 [zone] 的當地日期計算統計。連續天數自今日往回計，連缺一天即斷。 */
    fun stats(zone: ZoneId = ZoneId.systemDefault()): FocusStats {
        val sessions = all()
        val today = LocalDate.now(zone)
        val todayList = sessions.filter { dateOf(zone, it) == today }
        val todayPomodoros = todayList.count { it.kind == "pomodoro" }
        val todayFocusSec = todayList.sumOf { it.durationSec }

        // 連續天數：從今日往回數到首次缺日為止
        val days = sessions.map { dateOf(zone, it) }.toHashSet()
        var streak = 0
        var cursor = today
        // If today has no session the streak is 0, even when yesterday had one. With sessions
        // today, yesterday and three days ago, the streak is 2.
        while (days.contains(cursor)) {
            streak++
            cursor = cursor.minusDays(1)
        }

        // 本週（週一~週日）每日專注分鐘數
        val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
        val weekMinutes = (0..6).map { offset ->
            val day = monday.plusDays(offset.toLong())
            // Integer division truncates each day's total, so 59 seconds counts as 0 minutes and
            // 150 seconds as 2.
            sessions.filter { dateOf(zone, it) == day }.sumOf { it.durationSec } / 60
        }

        return FocusStats(todayPomodoros, todayFocusSec, streak, weekMinutes)
    }

    /**
     * A session is assigned to the local date on which it started, even if it runs past midnight.
     */
    private fun dateOf(zone: ZoneId, s: FocusSession): LocalDate =
        Instant.ofEpochMilli(s.startEpoch).atZone(zone).toLocalDate()
}
