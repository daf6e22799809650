/*
 * Checks that CourseTableImport reads a GBK-encoded CSV export and a one-page timetable PDF into
 * course lists. The PDF is built in memory by pdfOf, so the parser gets text it must recover
 * through a font's ToUnicode map. Rows or records of the same course are merged into one course
 * with several sessions.
 */
package com.fenranix.app.data.campus

import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Test

class CourseTableImportTest {

    @Test fun csvExportInGbkMergesSessionsOfOneCourse() {
        val csv = """
            课程名称,课程代码,教师,星期,节次,地点,校区,周次
            高等数学,BASC1001,张三,星期一,1-2,主楼A-101,兴庆校区,1-16周
            高等数学,BASC1001,张三,周四,5 - 6节,主楼A-101,兴庆校区,1-16周
            "大学物理,实验",PHYS1003,王五,3,3-4,东2-201,兴庆校区,"1-8,10周"
        """.trimIndent()
        // The CSV is handed over as GBK bytes rather than a string, so the expected Chinese names
        // come out only if parseCsv decodes that charset.
        val courses = CourseTableImport.parseCsv(csv.toByteArray(Charset.forName("GBK")))

        // The two 高等数学 rows become one course, and the quoted field keeps its comma inside the
        // single name 大学物理,实验.
        assertEquals(listOf("高等数学", "大学物理,实验"), courses.map { it.name })
        val math = courses[0]
        assertEquals("BASC1001", math.code)
        // Weekdays written as 星期一, 周四 and a bare 3 give 1, 4 and 3, and "5 - 6节" gives periods 5
        // to 6.
        assertEquals(listOf(Triple(1, 1, 2), Triple(4, 5, 6)), math.sessions.map { Triple(it.weekday, it.startPeriod, it.endPeriod) })
        assertEquals((1..16).toList(), math.sessions[0].weeks)
        // "1-8,10周" expands to weeks 1 through 8 plus week 10.
        assertEquals((1..8).toList() + 10, courses[1].sessions.single().weeks)
    }

    @Test fun pdfTimetableGivesCoursesWithCodeAndTeacher() {
        // Each record runs code, name, 【本】, teacher, name[n], then comma-separated weeks, weekday,
        // periods, room and campus; the third record repeats BASC1001 so that it merges into the
        // first course.
        val text = "BASC1001高等数学【本】张三高等数学[1],1-16周,星期一,1-2节,主楼A-101,兴庆校区" +
            "COMP2002数据结构【本】李四数据结构[2],1-8周,星期三,3-4节,东2-201,兴庆校区" +
            "BASC1001高等数学【本】张三高等数学[1],1-16周,星期四,5-6节,主楼A-101,兴庆校区"
        val courses = CourseTableImport.parsePdf(pdfOf(text))

        assertEquals(listOf("BASC1001" to "张三", "COMP2002" to "李四"), courses.map { it.code to it.teacher })
        assertEquals(listOf(1, 4), courses[0].sessions.map { it.weekday })
        val ds = courses[1].sessions.single()
        assertEquals(listOf(3, 3, 4), listOf(ds.weekday, ds.startPeriod, ds.endPeriod))
        assertEquals("东2-201", ds.location)
    }
}

/** 一页 PDF：Type0 字体 + ToUnicode CMap，正文是两字节编码的十六进制串。 */
internal fun pdfOf(text: String): ByteArray {
    // Each distinct character gets a two-byte code from 1 upward, in first-seen order; for the
    // text "ab" the hex body is "00010002".
    val chars = text.toList().distinct()
    val code = chars.withIndex().associate { (i, c) -> c to i + 1 }
    val hex = text.map { "%04X".format(code.getValue(it)) }.joinToString("")
    // The bfchar entries map each code back to the character's UTF-16 value, which is how a reader
    // recovers the text from the glyph codes.
    val cmap = chars.joinToString("\n", "begincmap\n${chars.size} beginbfchar\n", "\nendbfchar\nendcmap") {
        "<%04X> <%04X>".format(code.getValue(it), it.code)
    } + "\n1 beginbfrange\n<FB00> <FB00> <00660066>\nendbfrange" // the "ff" ligature, as fonts carry it
    val content = "BT /F1 12 Tf 72 720 Td <$hex> Tj ET"
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        "<< /Type /Font /Subtype /Type0 /BaseFont /SimSun /Encoding /Identity-H /ToUnicode 6 0 R >>",
        "<< /Length ${cmap.length} >>\nstream\n$cmap\nendstream",
    )
    return buildString {
        append("%PDF-1.4\n")
        // Object numbers are the list index plus one, which is what the "n 0 R" references above
        // rely on; for example 5 0 R is the font.
        objs.forEachIndexed { i, o -> append("${i + 1} 0 obj\n$o\nendobj\n") }
        append("trailer\n<< /Root 1 0 R >>\n%%EOF\n")
    }.toByteArray(Charsets.ISO_8859_1)
}
