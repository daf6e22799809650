/*
 * Pulls readable text out of raw PDF bytes by pattern-matching the file as Latin-1 text rather
 * than fully parsing it. It indexes generation-0 objects by number and maps font resource names to
 * font objects. It builds a code-to-Unicode map from each font's ToUnicode stream, then walks page
 * content streams, switching maps on each Tf and decoding Tj/TJ hex strings. Streams are inflated
 * only when their dictionary names FlateDecode. Text shown under a font with no map is dropped,
 * and any thrown error turns the whole result into an empty string.
 */
package com.fenranix.app.data.campus

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Extracts selectable text from PDF bytes on-device.
 *
 * Text drawn through embedded fonts is decoded via each font's `ToUnicode` CMap
 * (bfchar/bfrange): raw-bytes parse → per-font CMap → walk each page's content
 * stream (Tf/Tj/TJ).
 *
 * Best-effort: pages without ToUnicode text, or any parse failure, yield "".
 */
object PdfText {

    /**
     * Any exception from the passes below, such as an object number too large for toInt, is
     * swallowed and yields "".
     */
    fun extract(bytes: ByteArray): String = runCatching { extractInner(bytes) }.getOrDefault("")

    private fun extractInner(bytes: ByteArray): String {
        // ISO-8859-1 maps each byte to exactly one char, so offsets match byte offsets and the
        // stream bytes can be recovered losslessly later.
        val s = String(bytes, Charsets.ISO_8859_1)

        // 1. object table: "<num> <gen> obj ... endobj" → num to body
        val objs = HashMap<Int, String>()
        // Only generation-0 objects match; if a number repeats, the later body overwrites the
        // earlier one.
        val objRe = Regex("""(\d+)\s+0\s+obj(.*?)endobj""", RegexOption.DOT_MATCHES_ALL)
        for (m in objRe.findAll(s)) objs[m.groupValues[1].toInt()] = m.groupValues[2]

        // 2. resource name (e.g. "F1") in /Font <<...>> -> font obj number
        val resFontRef = HashMap<String, Int>()
        for (r in Regex("""/Font\s*<<(.*?)>>""", RegexOption.DOT_MATCHES_ALL).findAll(s)) {
            for (ent in Regex("""/(\w+)\s+(\d+)\s+0\s+R""").findAll(r.groupValues[1])) {
                resFontRef[ent.groupValues[1]] = ent.groupValues[2].toInt()
            }
        }

        // 3. font obj number -> CMap, from its ToUnicode stream
        val cmapByFont = HashMap<Int, Map<Int, String>>()
        for ((num, body) in objs) {
            if ("/ToUnicode" !in body) continue
            val ref = Regex("""/ToUnicode\s+(\d+)\s+0\s+R""").find(body) ?: continue
            val streamObj = objs[ref.groupValues[1].toInt()] ?: continue
            val raw = extractStreamText(streamObj) ?: continue
            cmapByFont[num] = parseCMap(raw)
        }

        // resource name -> CMap
        val nameCmap = HashMap<String, Map<Int, String>>()
        for ((name, fobj) in resFontRef) {
            cmapByFont[fobj]?.let { nameCmap[name] = it }
        }
        // With no font resolved to a map, nothing could be decoded, so the page walk is skipped.
        if (nameCmap.isEmpty()) return ""

        // 4. content streams of page objects (skip /Pages)
        val contentNums = ArrayList<Int>()
        for (m in objRe.findAll(s)) {
            val body = m.groupValues[2]
            // The word boundary after Page already stops /Pages from matching, because "s" is a
            // word character.
            if (Regex("""/Type\s*/Page\b""").containsMatchIn(body) &&
                !Regex("""/Type\s*/Pages\b""").containsMatchIn(body)
            ) {
                Regex("""/Contents\s+(\d+)\s+0\s+R""").find(body)?.let { contentNums.add(it.groupValues[1].toInt()) }
                Regex("""/Contents\s*\[([^\]]*)\]""").find(body)?.let { arr ->
                    Regex("""(\d+)\s+0\s+R""").findAll(arr.groupValues[1]).forEach { contentNums.add(it.groupValues[1].toInt()) }
                }
            }
        }
        // distinct keeps first-seen order, so text follows the order pages appear in the file.
        var streamNums = contentNums.distinct()
        if (streamNums.isEmpty()) {
            // fallback: any stream whose decoded content has page-text operators
            streamNums = objs.keys.filter { n ->
                val body = objs[n] ?: return@filter false
                val raw = extractStreamText(body) ?: return@filter false
                "BT" in raw && "Tf" in raw && ("Tj" in raw || "TJ" in raw)
            }.sorted()
        }

        // 5. walk each content stream and decode its text with the current font's CMap
        val out = StringBuilder()
        // Each match fills exactly one group: 1 for a Tf font name, 2 for a Tj hex string, 3 for a
        // TJ array body.
        val opRe = Regex("""/(\w+)\s+[-\d.]+\s+Tf|<([0-9A-Fa-f]+)>\s*Tj|\[([^\]]*)]\s*TJ""")
        val hexRe = Regex("""<([0-9A-Fa-f]+)>""")
        for (snum in streamNums) {
            val raw = extractStreamText(objs[snum] ?: continue) ?: continue
            // The font is reset per stream, so a stream that shows text before any Tf contributes
            // nothing.
            var cur: Map<Int, String>? = null
            for (m in opRe.findAll(raw)) {
                when {
                    m.groupValues[1].isNotEmpty() -> cur = nameCmap[m.groupValues[1]]
                    m.groupValues[2].isNotEmpty() -> out.append(decodeHex(m.groupValues[2], cur))
                    else -> for (h in hexRe.findAll(m.groupValues[3])) out.append(decodeHex(h.groupValues[1], cur))
                }
            }
        }
        return out.toString()
    }

    private fun extractStreamText(body: String): String? {
        val idx = body.indexOf("stream")
        if (idx < 0) return null
        // Six is the length of "stream"; an optional CR and then LF after the keyword are skipped
        // before the data starts.
        var i = idx + 6
        if (i < body.length && body[i] == '\r') i++
        if (i < body.length && body[i] == '\n') i++
        val end = body.indexOf("endstream", i)
        if (end < 0) return null
        var data = body.substring(i, end).toByteArray(Charsets.ISO_8859_1)
        val dict = body.substring(0, idx)
        if ("/FlateDecode" in dict) {
            data = inflate(data) ?: return null
        }
        return String(data, Charsets.ISO_8859_1)
    }

    private fun inflate(data: ByteArray): ByteArray? = runCatching {
        val inflater = Inflater()
        try {
            inflater.setInput(data)
            val baos = ByteArrayOutputStream(data.size * 4)
            val buf = ByteArray(16 * 1024)
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // A zero-byte inflate while more input or a dictionary is needed ends the loop, so
                // truncated data returns what was inflated instead of spinning.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                baos.write(buf, 0, n)
            }
            baos.toByteArray()
        } finally {
            inflater.end()
        }
    }.getOrNull()

    private fun parseCMap(raw: String): Map<Int, String> {
        val m = HashMap<Int, String>()
        for (sec in Regex("""beginbfchar(.*?)endbfchar""", RegexOption.DOT_MATCHES_ALL).findAll(raw)) {
            for (p in Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>""").findAll(sec.groupValues[1])) {
                m[p.groupValues[1].toInt(16)] = hexToUnicode(p.groupValues[2])
            }
        }
        for (sec in Regex("""beginbfrange(.*?)endbfrange""", RegexOption.DOT_MATCHES_ALL).findAll(raw)) {
            for (t in Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>""").findAll(sec.groupValues[1])) {
                val lo = t.groupValues[1].toInt(16)
                val hi = t.groupValues[2].toInt(16)
                // All but the last four hex digits form a fixed prefix, and the last four give the
                // first code point. For <0003> <0005> <0041>, the prefix is empty, so codes 3, 4
                // and 5 map to "A", "B" and "C".
                val dstPrefix = hexToUnicode(t.groupValues[3].dropLast(4))
                val dst = t.groupValues[3].takeLast(4).toInt(16)
                // Ranges that are reversed or span more than 0x10000 codes are skipped.
                if (hi - lo !in 0..0xFFFF) continue // skip absurd ranges
                var code = lo
                while (code <= hi) {
                    m[code] = dstPrefix + String(Character.toChars(dst + (code - lo)))
                    code++
                }
            }
        }
        return m
    }

    /** UTF-16BE hex group → String (handles surrogate pairs). */
    private fun hexToUnicode(hex: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i + 4 <= hex.length) {
            // Each four-digit group becomes one UTF-16 char, so a surrogate pair arrives as two
            // consecutive groups and joins naturally.
            sb.append(hex.substring(i, i + 4).toInt(16).toChar())
            i += 4
        }
        return sb.toString()
    }

    private fun decodeHex(hex: String, cmap: Map<Int, String>?): String {
        if (cmap == null) return ""
        val sb = StringBuilder()
        var i = 0
        // Codes are read as two bytes each, and a trailing group shorter than four digits is
        // ignored. With the map above, "00030004" decodes to "AB", and unmapped codes add nothing.
        while (i + 4 <= hex.length) {
            cmap[hex.substring(i, i + 4).toInt(16)]?.let { sb.append(it) }
            i += 4
        }
        return sb.toString()
    }
}
