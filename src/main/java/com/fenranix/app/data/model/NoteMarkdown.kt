package com.fenranix.app.data.model

/** Markdown checkbox line: indent, bullet, `[ ]` / `[x]`, then the text. */
private val CHECKBOX = Regex("""^(\s*)[-*+]\s+\[([ xX])]\s+(.*)$""")

/** Logseq keyword line: indent, a state keyword, then the text. */
private val LOGSEQ = Regex("""^(\s*)(TODO|DOING|NOW|LATER|WAITING|DONE|CANCELED|CANCELLED)\s+(.*)$""")

/**
 * A trailing deadline at the end of a todo's text: `@yyyy-MM-dd`, `@yyyy-MM-dd HH:mm` or `@HH:mm`.
 * It is split out of the text when present.
 */
private val TODO_TIME = Regex("""\s*@\s*(\d{4}-\d{2}-\d{2}(?:[ T]\d{1,2}:\d{2})?|\d{1,2}:\d{2})\s*$""")

/** Matches a markdown checkbox line (`- [ ]` / `- [x]`) or a logseq keyword line. */
fun matchTodoLine(line: String): TodoLineMatch? {
    val text: String
    val done: Boolean
    val m = CHECKBOX.matchEntire(line)
    if (m != null) {
        text = m.groupValues[3]
        done = m.groupValues[2].lowercase() == "x"
    } else {
        val l = LOGSEQ.matchEntire(line) ?: return null
        val kw = l.groupValues[2].uppercase()
        text = l.groupValues[3]
        // CANCELED and CANCELLED both count as done, so they sort and toggle like DONE.
        done = kw == "DONE" || kw == "CANCELED" || kw == "CANCELLED"
    }
    // The deadline only counts at the very end of the text, so "Call @ 9:30" yields time "9:30"
    // and text "Call". An '@' earlier in the text stays in place.
    val timeMatch = TODO_TIME.find(text)
    val time = timeMatch?.groupValues?.get(1)?.trim().orEmpty()
    val stripped = (timeMatch?.let { text.removeRange(it.range) } ?: text).trim()
    return TodoLineMatch(stripped, done, time)
}

/** Parses todos from the actual markdown text. `ordinal` is the 0-based todo index — the contract
 * between parsing and [toggleTodo] for treating the Nth todo line. */
fun parseTodos(md: String): List<TodoItem> {
    val lines = md.replace("\r\n", "\n").split("\n")
    val out = mutableListOf<TodoItem>()
    var ordinal = 0
    lines.forEachIndexed { i, line ->
        val match = matchTodoLine(line) ?: return@forEachIndexed
        out += TodoItem(ordinal++, match.text, match.done, i, match.time)
    }
    return out
}

/** Flips the state of the `ordinal`-th todo, rewriting the real syntax the user wrote:
 * `[ ]` ↔ `[x]` for checkboxes, the keyword for logseq lines. Returns `md` unchanged when there
 * is no such todo. */
fun toggleTodo(md: String, ordinal: Int): String {
    // If any CRLF is present, the whole result is rejoined with CRLF.
    val isCrlf = md.contains("\r\n")
    val lines = md.replace("\r\n", "\n").split("\n").toMutableList()
    var seen = 0
    for (i in lines.indices) {
        val line = lines[i]
        if (matchTodoLine(line) == null) continue
        if (seen++ != ordinal) continue
        val cb = CHECKBOX.matchEntire(line)
        lines[i] = if (cb != null) {
            // replaceFirst is enough because CHECKBOX anchors the box right after the bullet, so
            // it is the first bracket on the line.
            if (cb.groupValues[2].lowercase() == "x") line.replaceFirst("""\[[xX]]""".toRegex(), "[ ]")
                else line.replaceFirst("\\[ ]".toRegex(), "[x]")
        } else {
            val l = LOGSEQ.matchEntire(line)!!
            val kw = l.groupValues[2].uppercase()
            val toggled = if (kw == "DONE" || kw == "CANCELED" || kw == "CANCELLED") "TODO" else "DONE"
            line.replaceFirst(Regex("(TODO|DOING|NOW|LATER|WAITING|DONE|CANCELED|CANCELLED)"), toggled)
        }
        return lines.joinToString(if (isCrlf) "\r\n" else "\n")
    }
    return md
}

/** Display order used by the Home cover: undone todos first, done todos moved to the end. */
fun List<TodoItem>.coverSorted(): List<TodoItem> = sortedBy { if (it.done) 1 else 0 }

// ---- Plain-text preview for browse cards -------------------------------------------------------

/** Strips common markdown so the Library/Logbook cards show clean text instead of raw syntax. */
fun plainPreview(md: String): String {
    val lines = md.replace("\r\n", "\n").split("\n")
    val out = StringBuilder()
    var fenced = false
    for (line in lines) {
        val t = line.trim()
        // An unclosed fence hides every line after it.
        if (t.startsWith("```")) {
            fenced = !fenced
            continue
        }
        if (fenced) continue
        if (matchTodoLine(line) != null) continue            // todos are shown separately, not as prose
        if (t.isEmpty() || t == "***" || t == "---" || t == "___") continue
        var s = t
        s = s.replace(Regex("""^#{1,6}\s+"""), "")           // heading marks
        s = s.replace(Regex("""^[-*+]\s+"""), "• ")          // bullets → a clean dot
        s = s.replace(Regex("""^\d+[.)]\s+"""), "")          // ordered list numbers
        s = s.replace(Regex("""^>\s?"""), "")                // blockquote marks
        // Bold is stripped before italic, or the single-star pattern would break up the double
        // stars.
        s = s.replace(Regex("""\*\*([^*]+)\*\*"""), "$1")    // bold
        s = s.replace(Regex("""__([^_]+)__"""), "$1")
        s = s.replace(Regex("""\*([^*]+)\*"""), "$1")        // italic
        s = s.replace(Regex("""`([^`]+)`"""), "$1")          // inline code
        s = s.replace(Regex("""~~([^~]+)~~"""), "$1")        // strikethrough
        s = s.replace(Regex("""\[([^\]]+)]\([^)]*\)"""), "$1") // links → their label
        if (s.isNotBlank()) {
            if (out.isNotEmpty()) out.append('\n')
            out.append(s)
        }
    }
    return out.toString()
}
