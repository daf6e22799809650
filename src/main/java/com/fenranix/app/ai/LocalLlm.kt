package com.fenranix.app.ai

import android.content.Context
import android.graphics.Bitmap
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local on-device LLM engine backed by Google LiteRT-LM.
 *
 * An [Engine] owns the heavy model weights; a [Conversation] plus [Conversation.sendMessageAsync]
 * drives streaming generation. Initialization prefers the GPU backend and falls back to CPU.
 *
 * Streaming is callback-based ([MessageCallback]) and bridged to [Flow] via [callbackFlow].
 * The engine is initialized by [ensureLoaded] and reused across turns; a model-path change
 * closes/rebuilds automatically, and cancelling collection calls [Conversation.cancelProcess]
 * but keeps the engine warm.
 *
 * Callers collect [streamResponse] off the main thread.
 */
class LocalLlm(private val context: Context) {

    private var engine: Engine? = null
    // The conversation used by streamResponse. completeOnce closes it for the duration of its
    // one-shot call and re-creates a fresh one afterwards.
    @Volatile private var conversation: Conversation? = null
    private var loadedPath: String? = null
    private var loadedVision: Boolean = false
    private val turnMutex = Mutex()

    /** Which backend is in use: "GPU" or "CPU". Empty until the engine initializes. */
    @Volatile
    var backendLabel: String = ""
        private set

    /**
     * False when the engine is up but a conversation re-creation failed.
     */
    val isLoaded: Boolean get() = engine != null && conversation != null

    /**
     * Initialize the engine for [modelPath] (no-op if already loaded at that path with the same vision capability).
     * Prefers GPU (and the GPU vision backend when [enableVision]), falling back to CPU. Must run off the
     * main thread (it constructs the engine config and initializes the backend).
     */
    @Synchronized
    fun ensureLoaded(modelPath: String, enableVision: Boolean = false) {
        // Reuse only when engine, path and vision flag all match. If the conversation still can't
        // be created, fall through and rebuild the whole engine.
        if (engine != null && loadedPath == modelPath && loadedVision == enableVision) {
            // Vision config unchanged; still make sure the streaming conversation exists (it may
            // be missing if an earlier re-creation failed).
            if (conversation == null) conversation = runCatching { newConversation(engine!!) }.getOrNull()
            if (conversation != null) return
        }
        // Releases the old weights before new ones are built and clears loadedPath, so a failed
        // build below leaves nothing marked as loaded.
        close()

        // If the CPU build also throws, that error propagates and engine stays null.
        val e = try {
            buildEngine(modelPath, Backend.GPU(), if (enableVision) Backend.GPU() else null).also { backendLabel = "GPU" }
        } catch (t: Throwable) {
            // GPU init unsupported/failed on this device — fall back to CPU.
            buildEngine(modelPath, Backend.CPU(), if (enableVision) Backend.CPU() else null).also { backendLabel = "CPU" }
        }
        engine = e
        // If this throws, engine is set but loadedPath is still null, so the next ensureLoaded
        // call rebuilds from scratch.
        conversation = newConversation(e)
        loadedPath = modelPath
        loadedVision = enableVision
    }

    private fun buildEngine(modelPath: String, backend: Backend, visionBackend: Backend?): Engine {
        val config = EngineConfig(
            modelPath = modelPath,
            backend = backend,
            visionBackend = visionBackend,
            maxNumTokens = 2048,
            cacheDir = context.cacheDir.absolutePath,
        )
        val e = Engine(config)
        // A failed init closes its own engine, so the GPU attempt holds nothing when the CPU
        // fallback starts.
        return try {
            e.initialize()
            e
        } catch (t: Throwable) {
            runCatching { e.close() }
            throw t
        }
    }

    /**
     * The one place every conversation is built, so all of them get the same persona system
     * instruction and sampling params.
     */
    private fun newConversation(e: Engine): Conversation = e.createConversation(
        ConversationConfig(
            systemInstruction = Contents.of(listOf(Content.Text(SYSTEM_PROMPT))),
            samplerConfig = SamplerConfig(topK = 40, topP = 0.95, temperature = 0.8),
            automaticToolCalling = false,
        ),
    )

    /**
     * Drop conversation turns before the next generation while keeping the engine warm.
     *
     * Closes the current streaming [conversation] and immediately attaches a fresh one
     * (or null if creating it fails).
     */
    @Synchronized
    fun resetConversation() {
        // No-op before the engine is loaded.
        val e = engine ?: return
        runCatching { conversation?.close() }
        conversation = runCatching { newConversation(e) }.getOrNull()
    }

    /**
     * Detach the streaming conversation so a one-shot completeOnce can run on the shared engine.
     * Holds turnMutex (via the caller), so no streamResponse is mid-flight — closing the old
     * conversation here is safe and can neither kill a live stream nor leave completeOnce without
     * a session.
     */
    @Synchronized
    private fun detachChatConversation() {
        runCatching { conversation?.close() }
        conversation = null
    }

    /** Rebuild the streaming conversation after a one-shot completeOnce finished on its throwaway. */
    @Synchronized
    private fun reattachChatConversation() {
        val e = engine ?: return
        if (conversation == null) conversation = runCatching { newConversation(e) }.getOrNull()
    }

    /**
     * Run a one-shot completion on a throwaway conversation.
     *
     * Under [turnMutex] it closes the streaming [conversation], runs this completion on its own
     * fresh conversation (so the prompt/answer are never appended to chat history), emits the
     * tokens, then tears the throwaway down and attaches a new streaming conversation in
     * `finally` — even on cancel/error — so it is never left null. The previous chat history is
     * not carried over to the new streaming conversation.
     *
     * A concurrent [streamResponse] simply waits on [turnMutex].
     */
    fun completeOnce(prompt: String): Flow<String> = flow {
        // Serializes turns: the lock is held for the whole emission, so a slow collector delays
        // any other turn.
        turnMutex.withLock {
            val e = engine ?: throw IllegalStateException("本地模型尚未加载")
            detachChatConversation()
            // On failure, restore the streaming conversation before rethrowing so it is not left
            // null.
            val temp = runCatching { newConversation(e) }
                .getOrElse {
                    reattachChatConversation()
                    throw it
                }
            try {
                emitAll(streamParts(temp, listOf(Content.Text(prompt))))
            } finally {
                // Cancel first in case collection stopped mid-generation, then close.
                runCatching { temp.cancelProcess() }
                runCatching { temp.close() }
                reattachChatConversation()
            }
        }
    }

    /**
     * Multimodal input — [images] (Android Bitmaps, encoded to PNG) mixed as image parts plus
     * [text] — sent on the same streaming conversation as text-only turns.
     */
    fun streamResponse(text: String, images: List<Bitmap> = emptyList()): Flow<String> = flow {
        turnMutex.withLock {
            // The flow is cold, so this check runs at collection, not when streamResponse is
            // called. It is null until loaded or after a failed re-creation.
            val conv = conversation ?: throw IllegalStateException("本地模型尚未加载")
            val parts = buildList {
                // Image parts always precede the text part.
                for (img in images) add(Content.ImageBytes(toPngByteArray(img)))
                add(Content.Text(text))
            }
            emitAll(streamParts(conv, parts))
        }
    }

    /**
     * Bridge one callback-driven [sendMessageAsync] ([parts]) to a [Flow]. On cancellation
     * the in-flight generation is cancelled via [Conversation.cancelProcess] — the engine itself
     * stays warm.
     */
    private fun streamParts(conv: Conversation, parts: List<Content>): Flow<String> = callbackFlow {
        conv.sendMessageAsync(
            Contents.of(parts),
            object : MessageCallback {
                override fun onMessage(message: Message) {
                    val chunk = message.toString()
                    // Empty chunks are dropped. trySend never suspends the callback thread, and
                    // the unlimited buffer below keeps every chunk for a slow collector.
                    if (chunk.isNotEmpty()) trySend(chunk)
                }

                override fun onDone() {
                    // This closes the callbackFlow channel, not LocalLlm, so the flow completes
                    // normally and the engine stays loaded.
                    close()
                }

                override fun onError(throwable: Throwable) {
                    // Closing with the throwable makes collection of this flow fail with that
                    // error.
                    close(throwable)
                }
            },
            emptyMap(),
        )
        // Keeps the channel open until onDone or onError closes it or the collector cancels.
        // cancelProcess also runs after a normal finish, and any throw from it is swallowed.
        awaitClose { runCatching { conv.cancelProcess() } }
    }.buffer(Channel.UNLIMITED)

    @Synchronized
    fun close() {
        runCatching { conversation?.close() }
        runCatching { engine?.close() }
        conversation = null
        engine = null
        loadedPath = null
        loadedVision = false
    }

    // Persona passed to every conversation as its system instruction.
    companion object {
        private const val SYSTEM_PROMPT =
            "你是 Fusion AI，一个中文校园生活助手。回答简洁、友好、实用，必要时分点说明。"
    }
}
