package com.fenranix.app.ui.screens.ai

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.LoginRequest
import com.fenranix.app.ui.state.AiEngine
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.state.adminOnServer
import com.fenranix.app.ui.state.awaitState
import com.fenranix.app.ui.theme.FusioneeirTheme
import com.fenranix.app.ui.theme.Palette
import kotlinx.coroutines.runBlocking

/** AIScreen on the view model of the seeded admin, chatting with the stand-in server's [model] (none: the default). */
internal fun ComposeContentTestRule.aiScreenOn(baseUrl: String, model: String? = null): AppViewModel {
    val vm = adminOnServer(baseUrl)
    vm.awaitState("server models") { s -> s.ai.models.any { it.id == "fx-lite" } }
    if (model != null) {
        vm.selectModel(model)
        vm.awaitState("cloud model") { it.ai.engine == AiEngine.CLOUD && it.ai.selectedModelId == model }
    }
    setContent { FusioneeirTheme(false, Palette.INDIGO) { AIScreen(vm) {} } }
    return vm
}

/** Types [text] into the chat and sends it, then waits for the whole reply. */
internal fun ComposeContentTestRule.sendInChat(vm: AppViewModel, text: String) {
    onNodeWithContentDescription("输入消息").performTextInput(text)
    onNodeWithContentDescription("发送").performClick()
    vm.awaitState("reply to $text") { !vm.aiChat.value.streaming }
}

/** The app's own client, signed in as the seeded admin, to read what the server holds. */
internal fun adminApi(baseUrl: String): FenranixApi = FenranixApi().apply {
    setAuthToken(runBlocking { login(baseUrl, LoginRequest("13900000000", "Admin@2026")) }.token)
}
