package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.body
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class FenranixApi(private val client: HttpClient) {
    companion object

    suspend fun deleteUser(baseUrl: String, id: String) {
        client.post("${normalizeBaseUrl(baseUrl)}/api/admin/users/delete") {
            contentType(ContentType.Application.Json); setBody(UserStatusRequest(id, "deleted"))
        }.body<String>()
    }
    suspend fun chat(baseUrl: String, message: String, model: String? = null): AiChatResponse = client.post("${normalizeBaseUrl(baseUrl)}/api/ai/chat") { contentType(ContentType.Application.Json); setBody(AiChatRequest(message, model)) }.body()

    /**
     * 流式对话：逐行读取 SSE，解析 delta 内容并尝试 Base64 解码，解码失败则原文透传。
     */
    fun chatCompletionsStream(
        baseUrl: String,
        model: String,
        prompt: String,
        maxTokens: Int = 0,
        /** 思考模式开关。 */
        enableThinking: Boolean = false,
        thinkingBudget: Int = 8000,
        imageBytes: List<ByteArray> = emptyList(),
    ): Flow<String> = flow {
        val body = client.preparePost("${normalizeBaseUrl(baseUrl)}/api/ai/chat/stream") {
            contentType(ContentType.Application.Json)
            setBody(kotlinx.serialization.json.buildJsonObject {
                put("model", kotlinx.serialization.json.JsonPrimitive(model))
                put("prompt", kotlinx.serialization.json.JsonPrimitive(prompt))
                if (imageBytes.isNotEmpty()) {
                    val enc = java.util.Base64.getEncoder()
                    put("images", kotlinx.serialization.json.JsonArray(imageBytes.map { kotlinx.serialization.json.JsonPrimitive(enc.encodeToString(it)) }))
                }
                // A maxTokens of zero or less leaves the field out of the request.
                if (maxTokens > 0) put("maxTokens", kotlinx.serialization.json.JsonPrimitive(maxTokens))
                put("enableThinking", kotlinx.serialization.json.JsonPrimitive(enableThinking))
                put("thinkingBudget", kotlinx.serialization.json.JsonPrimitive(thinkingBudget))
            })
        }.body<io.ktor.utils.io.ByteReadChannel>()
        val dec = java.util.Base64.getDecoder()
        while (!body.isClosedForRead) {
            // A null line loops back to the isClosedForRead check, so the loop ends only when the
            // channel closes, not on a [DONE] line.
            val line = body.readUTF8Line(Int.MAX_VALUE) ?: continue
            if (!line.startsWith("data:")) continue
            val payload = line.substringAfter("data:").trim()
            // The server's [DONE] marker is dropped here. Only the image branch emits its own
            // [DONE].
            if (payload == "[DONE]" || payload.isEmpty()) continue
            try {
                val node = json.parseToJsonElement(payload)
                // Image chunks are checked before choices. If the image key holds no url, nothing
                // is emitted and the chunk is skipped.
                if (node is kotlinx.serialization.json.JsonObject && (node.containsKey("image_url") || node.containsKey("image_urls"))) {
                    // 图片结果：产出其 url 后结束本段。
                    val img = (node["image_url"] as? kotlinx.serialization.json.JsonObject)
                        ?: (node["image_urls"] as? kotlinx.serialization.json.JsonObject)
                    // A url that is not a JSON primitive falls back to its JSON text.
                    val url = img?.get("url")?.let { if (it is kotlinx.serialization.json.JsonPrimitive) it.content else it.toString() }.orEmpty()
                    if (url.isNotEmpty()) {
                        // The url is decoded as Base64 when it is valid Base64; otherwise it is
                        // passed through as is.
                        val b64 = runCatching { dec.decode(url).toString(Charsets.UTF_8) }.getOrElse { url }
                        emit("data: $b64"); emit("data: [DONE]")
                    }
                    continue
                }
                // jsonObject throws when the node is not an object; the catch below skips that
                // chunk.
                val delta = node.jsonObject["choices"]?.jsonArray?.getOrNull(0)
                    ?.jsonObject?.get("delta")?.jsonObject ?: continue
                val content = delta["content"]
                val thinking = delta["reasoning_content"] ?: delta["thinking"]
                val trace = delta["trace"]
                // Only one field per chunk is emitted, in priority order: content, then thinking,
                // then trace.
                val raw = when {
                    content is kotlinx.serialization.json.JsonPrimitive -> content.content
                    thinking is kotlinx.serialization.json.JsonPrimitive -> thinking.content
                    trace is kotlinx.serialization.json.JsonPrimitive -> trace.content
                    else -> continue
                }
                val text = runCatching { dec.decode(raw).toString(Charsets.UTF_8) }.getOrElse { raw }
                // The "data: " prefix is added back so callers see the same SSE framing as the
                // server sends.
                emit("data: $text")
            } catch (_: Exception) { /* 单块解析失败即跳过，不中断剩余流 */ }
        }
    }

    // AI 用量/额度：从服务器拉取。
    suspend fun aiUsage(baseUrl: String): AiUsageDto = client.get("${normalizeBaseUrl(baseUrl)}/api/ai/usage").body()

    // AI 会话云同步：拉取列表、整批 upsert。
    suspend fun fetchConversations(baseUrl: String): List<AiConversationDto> =
        client.get("${normalizeBaseUrl(baseUrl)}/api/ai/conversations").body()
    suspend fun pushConversations(baseUrl: String, list: List<AiConversationDto>) {
        client.post("${normalizeBaseUrl(baseUrl)}/api/ai/conversations/upsert") {
            contentType(ContentType.Application.Json); setBody(list)
        }
    }

    // 语音输入：把音频字节发给服务器转写。
    suspend fun transcribe(baseUrl: String, audio: ByteArray, lang: String = "zh", format: String = "m4a"): String {
        // The audio goes as raw bytes in the body; lang and format travel in the query string.
        val res = client.post("${normalizeBaseUrl(baseUrl)}/api/ai/transcribe?lang=$lang&format=$format") {
            contentType(ContentType.Application.OctetStream); setBody(audio)
        }
        return res.body<TranscribeResponse>().text
    }

}
