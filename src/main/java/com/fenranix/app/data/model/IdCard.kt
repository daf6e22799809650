/*
 * Reads gender, birth date and province from a resident ID number. Each public call first runs
 * birth, which accepts 17 digits followed by a digit or X, or exactly 15 digits, and must build a
 * real date. A bad format or an impossible date makes all three return "".
 */
package com.fenranix.app.data.model

import java.time.LocalDate

/**
 * 从居民身份证号读出性别、出生日期与籍贯（省级）。支持 18 位与旧式 15 位号码；
 * 号码格式不对或出生日期不存在时各项返回空串。
 */
object IdCard {
    private val ID18 = Regex("^\\d{17}[0-9Xx]$")
    private val ID15 = Regex("^\\d{15}$")

    /** 行政区划代码前两位 → 省级名称。 */
    private val PROVINCES = mapOf(
        "11" to "北京市", "12" to "天津市", "13" to "河北省", "14" to "山西省", "15" to "内蒙古自治区",
        "21" to "辽宁省", "22" to "吉林省", "23" to "黑龙江省",
        "31" to "上海市", "32" to "江苏省", "33" to "浙江省", "34" to "安徽省", "35" to "福建省",
        "36" to "江西省", "37" to "山东省",
        "41" to "河南省", "42" to "湖北省", "43" to "湖南省", "44" to "广东省", "45" to "广西壮族自治区",
        "46" to "海南省",
        "50" to "重庆市", "51" to "四川省", "52" to "贵州省", "53" to "云南省", "54" to "西藏自治区",
        "61" to "陕西省", "62" to "甘肃省", "63" to "青海省", "64" to "宁夏回族自治区", "65" to "新疆维吾尔自治区",
        "71" to "台湾省", "81" to "香港特别行政区", "82" to "澳门特别行政区",
    )

    /** 出生日期 yyyy-MM-dd；null 表示号码无效。 */
    private fun birth(idNo: String): LocalDate? {
        val s = idNo.trim()
        val digits = when {
            // An 18-digit number carries yyyyMMdd at indices 6–13. A 15-digit number carries
            // yyMMdd at 6–11, and the century is taken to be 19. So "900230" becomes 1990-02-30,
            // LocalDate.of throws, and the result is null.
            ID18.matches(s) -> s.substring(6, 14)
            ID15.matches(s) -> "19" + s.substring(6, 12)
            else -> return null
        }
        return runCatching {
            LocalDate.of(digits.substring(0, 4).toInt(), digits.substring(4, 6).toInt(), digits.substring(6, 8).toInt())
        }.getOrNull()
    }

    /** 顺序码末位（18 位的第 17 位，15 位的最后一位）奇数为男、偶数为女。 */
    fun gender(idNo: String): String {
        val s = idNo.trim()
        if (birth(s) == null) return ""
        // Index 16 is always a digit, because only index 17 may be X. For example, 3 gives 男 and 4
        // gives 女.
        val d = (if (s.length == 18) s[16] else s[14]).digitToInt()
        return if (d % 2 == 1) "男" else "女"
    }

    fun birthDate(idNo: String): String = birth(idNo)?.toString() ?: ""

    /**
     * Looks up the first two characters; a prefix missing from PROVINCES gives "".
     */
    fun nativePlace(idNo: String): String =
        if (birth(idNo) == null) "" else PROVINCES[idNo.trim().take(2)] ?: ""
}
