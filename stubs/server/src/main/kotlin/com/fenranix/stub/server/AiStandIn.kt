// STAND-IN for the AI models behind /api/ai/chat/stream, /api/ai/chat, /api/ai/image, /api/ai/ocr and
// /api/ai/transcribe. No model runs here:
// - chat streams back the user's last message (the prompt, or its part after the app's "【问题】" /
//   "用户问题：" markers) as the reply, in the SSE form FenranixApi reads (choices[0].delta, values in
//   Base64), with a reasoning_content part first when thinking is on and the model supports it;
// - image answers a plain PNG of one colour (taken from the prompt) in the requested size;
// - ocr and transcribe return the uploaded bytes as text when they are UTF-8 text, else "".
// What is real: the model must exist, be of the right kind and be allowed by the caller's tier, the
// quota is checked, and the use is counted (chat: characters in and out times the model's price;
// image: one picture).
package com.fenranix.stub.server

import com.fenranix.app.data.remote.AiChatRequest
import com.fenranix.app.data.remote.AiChatResponse
import com.fenranix.app.data.remote.ImageGenRequest
import com.fenranix.app.data.remote.ImageGenResponse
import com.fenranix.app.data.remote.TranscribeResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.ceil
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class TextBody(val text: String)

private fun lastUserMessage(prompt: String): String =
    listOf("【问题】", "用户问题：").fold(prompt) { p, mark -> if (mark in p) p.substringAfterLast(mark) else p }.trim()

/** Pieces of a few characters, never splitting a surrogate pair. */
private fun pieces(text: String): List<String> {
    val out = mutableListOf<String>()
    var i = 0
    while (i < text.length) {
        var end = minOf(text.length, i + 8)
        if (end < text.length && text[end - 1].isHighSurrogate()) end++
        out += text.substring(i, end)
        i = end
    }
    return out
}

private fun sseChunk(field: String, text: String): String {
    val b64 = Base64.getEncoder().encodeToString(text.toByteArray())
    val delta = buildJsonObject { put(field, JsonPrimitive(b64)) }
    return "data: " + buildJsonObject { put("choices", buildJsonArray { add(buildJsonObject { put("delta", delta) }) }) } + "\n\n"
}

private fun utf8TextOrEmpty(bytes: ByteArray): String {
    val text = runCatching {
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull() ?: return ""
    return if (text.any { it.isISOControl() && it !in "\n\r\t" }) "" else text.trim()
}

/** A PNG of [w]×[h] pixels, all of colour [rgb]. */
private fun solidPng(w: Int, h: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + 3 * w)
    for (x in 0 until w) {
        row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
    }
    val pixels = ByteArrayOutputStream().also { bo -> DeflaterOutputStream(bo).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

fun Route.aiStandInRoutes(st: Stub) {
    post("/api/ai/chat/stream") {
        val me = call.caller(st)
        val body = call.receive<JsonObject>()
        val modelName = body["model"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val prompt = body["prompt"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val images = body["images"]?.jsonArray?.size ?: 0
        val maxTokens = body["maxTokens"]?.jsonPrimitive?.intOrNull ?: 0
        val thinkingOn = body["enableThinking"]?.jsonPrimitive?.booleanOrNull == true
        val msg = lastUserMessage(prompt)
        val reply = if (maxTokens > 0) msg.take(maxTokens) else msg
        val model = st.db.tx { s ->
            val m = s.modelFor(me, modelName, "chat")
            if (images > 0 && !m.isMultimodal) fail(HttpStatusCode.BadRequest, "该模型不支持图片输入")
            m
        }
        val reasoning = if (thinkingOn && model.supportsThinking) "用户的最后一条消息是「$msg」，原样复述。" else ""
        st.db.tx { it.charge(me, ceil((prompt.length + reasoning.length + reply.length) * model.price).toLong()) }
        call.respondTextWriter(ContentType.Text.EventStream) {
            pieces(reasoning).forEach { write(sseChunk("reasoning_content", it)); flush() }
            pieces(reply).forEach { write(sseChunk("content", it)); flush() }
            write("data: [DONE]\n\n")
            flush()
        }
    }

    post("/api/ai/chat") {
        val me = call.caller(st)
        val r = call.receive<AiChatRequest>()
        val reply = lastUserMessage(r.message)
        call.respond(st.db.tx { s ->
            val name = r.model ?: s.aiModels.firstOrNull { it.kind == "chat" }?.modelName.orEmpty()
            val m = s.modelFor(me, name, "chat")
            s.charge(me, ceil((r.message.length + reply.length) * m.price).toLong())
            AiChatResponse(reply)
        })
    }

    post("/api/ai/image") {
        val me = call.caller(st)
        val r = call.receive<ImageGenRequest>()
        st.db.tx { it.modelFor(me, r.model, "image") }
        val (w, h) = r.size.split('x', 'X', '*').map { it.trim().toIntOrNull()?.coerceIn(1, 1024) ?: 512 }.let {
            (it.getOrNull(0) ?: 512) to (it.getOrNull(1) ?: it.getOrNull(0) ?: 512)
        }
        val rgb = sha256(r.prompt).take(6).toInt(16)
        val png = solidPng(w, h, rgb)
        val blob = st.saveBlob(me.id, png, "png", "image/png")
        st.db.tx { it.charge(me, 0, images = 1) }
        call.respond(ImageGenResponse(b64 = Base64.getEncoder().encodeToString(png), url = blob.url, serverUrl = blob.url))
    }

    post("/api/ai/ocr") {
        call.caller(st)
        call.respond(TextBody(utf8TextOrEmpty(call.receiveChannel().readRemaining().readBytes())))
    }

    post("/api/ai/transcribe") {
        call.caller(st)
        call.respond(TranscribeResponse(utf8TextOrEmpty(call.receiveChannel().readRemaining().readBytes())))
    }
}
