// STAND-IN for the identity checks behind /api/auth/realname (national ID register) and
// /api/auth/xuexin (student-status register). No outside service is asked: a name passes with any
// 18-digit ID number whose check digit and birth date are valid; for xuexin the school must exist.
// Gender, birth date and native province are read from the number itself.
package com.fenranix.stub.server

import com.fenranix.app.data.remote.RealnameRequest
import com.fenranix.app.data.remote.VerifyResultResponse
import com.fenranix.app.data.remote.XuexinRequest
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val PROVINCES = mapOf(
    "11" to "北京市", "12" to "天津市", "13" to "河北省", "14" to "山西省", "15" to "内蒙古自治区",
    "21" to "辽宁省", "22" to "吉林省", "23" to "黑龙江省", "31" to "上海市", "32" to "江苏省",
    "33" to "浙江省", "34" to "安徽省", "35" to "福建省", "36" to "江西省", "37" to "山东省",
    "41" to "河南省", "42" to "湖北省", "43" to "湖南省", "44" to "广东省", "45" to "广西壮族自治区",
    "46" to "海南省", "50" to "重庆市", "51" to "四川省", "52" to "贵州省", "53" to "云南省",
    "54" to "西藏自治区", "61" to "陕西省", "62" to "甘肃省", "63" to "青海省", "64" to "宁夏回族自治区",
    "65" to "新疆维吾尔自治区", "71" to "台湾省", "81" to "香港特别行政区", "82" to "澳门特别行政区",
)
private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

/** A verified result with the facts read from the number, or an unverified one. */
private fun checkId(name: String, idNo: String): VerifyResultResponse {
    val id = idNo.trim().uppercase()
    val no = VerifyResultResponse(verified = false, configured = true)
    if (name.isBlank() || !Regex("^\\d{17}[\\dX]$").matches(id)) return no
    val sum = (0 until 17).sumOf { (id[it] - '0') * WEIGHTS[it] }
    if ("10X98765432"[sum % 11] != id[17]) return no
    val province = PROVINCES[id.take(2)] ?: return no
    val birth = runCatching { LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
    if (birth == null || birth.isAfter(LocalDate.now())) return no
    return VerifyResultResponse(
        verified = true, configured = true, gender = if ((id[16] - '0') % 2 == 1) "男" else "女",
        birthDate = birth.toString(), nativePlace = province,
    )
}

fun Route.identityRoutes(st: Stub) {
    post("/api/auth/realname") {
        val me = call.caller(st)
        val r = call.receive<RealnameRequest>()
        val res = checkId(r.name, r.idNo)
        if (res.verified) st.db.tx {
            me.profile = me.profile.copy(
                name = r.name.trim(), idCardNo = r.idNo.trim().uppercase(), gender = res.gender,
                birthDate = res.birthDate, nativePlace = res.nativePlace, realNameVerified = true,
            )
        }
        call.respond(res)
    }

    post("/api/auth/xuexin") {
        val me = call.caller(st)
        val r = call.receive<XuexinRequest>()
        val res = checkId(r.name, r.idNo).let { if (st.db.tx { s -> s.schools.none { it.id == r.schoolId } }) it.copy(verified = false) else it }
        if (res.verified) st.db.tx {
            me.profile = me.profile.copy(schoolId = r.schoolId, schoolVerified = true, verifyMethod = "xuexin")
        }
        call.respond(res)
    }
}
