package com.fenranix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenranix.app.data.model.matchTodoLine
import com.fenranix.app.ui.state.AppViewModel

private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
private val LIST_ITEM = Regex("""^(\s*)([-*+]|\d+[.)])\s+(.*)$""")
private val IMAGE = Regex("""^!\[([^]]*)]\(([^)\s]+)\)$""")
private val LINK = Regex("""^\[([^]]+)]\(([^)\s]+)\)$""")
private val RULE = Regex("""^(-{3,}|\*{3,}|_{3,})$""")

/** 把 Markdown 拆成块：标题、代码（含 mermaid）、公式、引用、列表、待办、表格、图片、文件卡片、分割线与段落。 */
internal fun parseMarkdown(raw: String): List<MdBlock> {
    val lines = raw.replace("\r\n", "\n").split("\n")
    val out = mutableListOf<MdBlock>()
    val para = mutableListOf<String>()
    fun flush() { if (para.isNotEmpty()) { out += MdBlock.Paragraph(para.joinToString("\n")); para.clear() } }
    var todoOrdinal = 0
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val t = line.trim()
        when {
            t.startsWith("```") -> {
                flush()
                val lang = t.removePrefix("```").trim()
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) body += lines[i++]
                val code = body.joinToString("\n")
                out += if (lang == "mermaid") MdBlock.Mermaid(code) else MdBlock.Code(code)
            }
            t.startsWith("$$") -> {
                flush()
                val body = mutableListOf(t.removePrefix("$$"))
                while (!body.last().endsWith("$$") && i + 1 < lines.size) body += lines[++i].trim()
                out += MdBlock.Math(body.joinToString("\n").removeSuffix("$$").trim())
            }
            t.isEmpty() -> flush()
            RULE.matches(t) -> { flush(); out += MdBlock.Divider }
            HEADING.matches(t) -> { flush(); HEADING.find(t)!!.let { out += MdBlock.Heading(it.groupValues[1].length, it.groupValues[2]) } }
            t.startsWith(">") -> { flush(); out += MdBlock.Quote(t.removePrefix(">").trim()) }
            t.startsWith("|") && i + 1 < lines.size && lines[i + 1].trim().matches(Regex("""^\|?[\s:|-]+\|?$""")) -> {
                flush()
                fun cells(s: String) = s.trim().trim('|').split('|').map { it.trim() }
                val headers = cells(t)
                val aligns = cells(lines[i + 1]).map { c -> if (c.endsWith(':')) (if (c.startsWith(':')) 0 else 1) else -1 }
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && lines[i].trim().startsWith("|")) rows += cells(lines[i++])
                out += MdBlock.Table(headers, rows, aligns)
                continue
            }
            IMAGE.matches(t) -> { flush(); IMAGE.find(t)!!.let { out += MdBlock.Image(it.groupValues[2], it.groupValues[1]) } }
            LINK.matches(t) -> { flush(); LINK.find(t)!!.let { out += MdBlock.FileCard(it.groupValues[1], it.groupValues[2]) } }
            else -> {
                val todo = matchTodoLine(line)
                val item = LIST_ITEM.find(line)
                when {
                    todo != null -> { flush(); out += MdBlock.Todo(todoOrdinal++, todo.text, todo.done, todo.time) }
                    item != null -> { flush(); out += MdBlock.ListItem(item.groupValues[2], item.groupValues[3], item.groupValues[1].length / 2) }
                    else -> para += t
                }
            }
        }
        i++
    }
    flush()
    return out
}

/**
 * Markdown 文本：块级渲染（行内标记原样显示）。图片与文件卡片经 [model] 下载显示；没有 [model] 时只显示其说明文字。
 */
@Composable
fun MarkdownText(
    raw: String,
    baseColor: Color,
    codeBg: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    codeColor: Color = baseColor,
    quoteColor: Color = baseColor,
    model: AppViewModel? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (block in parseMarkdown(raw)) {
            when (block) {
                is MdBlock.Heading -> Text(block.text, color = baseColor, fontWeight = FontWeight.Bold,
                    fontSize = fontSize * (1.5f - block.level * 0.08f))
                is MdBlock.Paragraph -> Text(block.text, color = baseColor, fontSize = fontSize)
                is MdBlock.Code, is MdBlock.Mermaid, is MdBlock.Math -> Text(
                    when (block) { is MdBlock.Code -> block.content; is MdBlock.Mermaid -> block.code; else -> (block as MdBlock.Math).bodyHtml },
                    color = codeColor, fontFamily = FontFamily.Monospace, fontSize = fontSize * 0.9f,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(codeBg).padding(10.dp),
                )
                is MdBlock.Quote -> Row {
                    Box(Modifier.width(3.dp).height(fontSize.value.dp * 1.4f).background(quoteColor.copy(alpha = .5f)))
                    Text(block.text, color = quoteColor, fontSize = fontSize, modifier = Modifier.padding(start = 8.dp))
                }
                is MdBlock.ListItem -> Text(
                    (if (block.marker.first().isDigit()) block.marker else "•") + " " + block.text,
                    color = baseColor, fontSize = fontSize, modifier = Modifier.padding(start = (block.indent * 14).dp),
                )
                is MdBlock.Todo -> Text((if (block.done) "☑ " else "☐ ") + block.text +
                    (if (block.time.isNotBlank()) " · ${block.time}" else ""), color = baseColor, fontSize = fontSize)
                is MdBlock.Table -> Column(Modifier.clip(RoundedCornerShape(8.dp)).background(codeBg).padding(8.dp)) {
                    (listOf(block.headers) + block.rows).forEachIndexed { r, row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            row.forEach { Text(it, color = baseColor, fontSize = fontSize * 0.9f,
                                fontWeight = if (r == 0) FontWeight.Bold else FontWeight.Normal) }
                        }
                    }
                }
                is MdBlock.Image -> if (model != null) {
                    RemoteImage(block.url, model, Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(8.dp)))
                } else Text(block.alt.ifBlank { block.url }, color = codeColor, fontSize = fontSize)
                is MdBlock.FileCard -> if (model != null) {
                    BlobAttachmentRow(com.fenranix.app.data.model.Attachment(block.label, block.url), model)
                } else Text(block.label, color = codeColor, fontSize = fontSize)
                MdBlock.Divider -> HorizontalDivider(color = quoteColor.copy(alpha = .2f))
            }
        }
    }
}
