/*
 * Defines a closed set of content block variants, each an immutable data class holding its own
 * fields, so a when over MdBlock can be exhaustive without an else branch.
 */
package com.fenranix.app.ui.components

internal sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class Code(val content: String) : MdBlock
    data class Math(val bodyHtml: String) : MdBlock
    data class Mermaid(val code: String) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class ListItem(val marker: String, val text: String, val indent: Int) : MdBlock
    data class Todo(val ordinal: Int, val text: String, val done: Boolean, val time: String) : MdBlock
    data class Table(val headers: List<String>, val rows: List<List<String>>, val aligns: List<Int>) : MdBlock
    data class Image(val url: String, val alt: String) : MdBlock
    data class FileCard(val label: String, val url: String) : MdBlock
    /**
     * Divider carries no data, so one shared instance serves every occurrence.
     */
    data object Divider : MdBlock
}
