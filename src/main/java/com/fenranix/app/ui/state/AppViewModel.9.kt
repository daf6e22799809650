package com.fenranix.app.ui.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenranix.app.data.i18n.I18n
import com.fenranix.app.data.local.SettingsStore
import com.fenranix.app.ui.theme.Palette
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val settingsStore: SettingsStore,
) : AndroidViewModel(application) {

    fun setPalette(p: Palette) = updateSettings { it.copy(paletteId = p.id) }
    fun setDarkMode(v: Boolean) = updateSettings { it.copy(darkMode = v) }
    fun toggleIslandEvents() = updateSettings { it.copy(islandEnabled = !it.islandEnabled) }
    fun setIslandEnabled(v: Boolean) = updateSettings { it.copy(islandEnabled = v) }
    /** 当前已装入的语言包列表：(code, 显示名) */
    fun availableLocales(): List<Pair<String, String>> =
        I18n.loadPacks(getApplication()).values.map { it.code to it.name }
    fun setLocale(code: String) = updateSettings { it.copy(locale = code) }
    fun setDefaultTab(id: String) = updateSettings { it.copy(defaultTab = id) }
    /** 隐藏/显示底栏标签；「流」不可隐藏 */
    fun setTabHidden(id: String, hidden: Boolean) {
        // "stream" can never be hidden, so it stays a valid fallback page for the switch below.
        if (id == "stream") return
        updateSettings {
            val s = it.hiddenTabs
            it.copy(hiddenTabs = if (hidden) s + id else s - id)
        }
        // 隐藏的正是当前停留的标签 → 切回流，避免停在不可见标签
        if (hidden && _state.value.activePage.id == id) {
            // The page switch is applied without waiting for the settings update above.
            _state.update { s -> s.copy(activePage = MainPage.STREAM) }
        }
    }
    fun setTabOrder(order: List<String>) = updateSettings { it.copy(tabOrder = order) }
    fun setNotify(field: String, v: Boolean) = updateSettings {
        // An unrecognised field name leaves settings unchanged.
        when (field) {
            "market" -> it.copy(notifyMarket = v)
            "school" -> it.copy(notifySchool = v)
            "ai" -> it.copy(notifyAi = v)
            "ddl" -> it.copy(notifyDdl = v)
            "dnd" -> it.copy(notifyDnd = v)
            "todo" -> it.copy(notifyTodo = v)
            "class" -> it.copy(notifyClass = v)
            else -> it
        }
    }
    fun setDndWindow(start: String, end: String) = updateSettings { it.copy(dndStart = start, dndEnd = end) }
    fun setPrivShowCollege(v: Boolean) = updateSettings { it.copy(privShowCollege = v) }
    fun setPrivProfileVisible(v: Boolean) = updateSettings { it.copy(privProfileVisible = v) }
    fun setLabEdgeBack(v: Boolean) = updateSettings { it.copy(labEdgeBack = v) }
    fun setLabImmersiveStream(v: Boolean) = updateSettings { it.copy(labImmersiveStream = v) }
    fun setDevShowFps(v: Boolean) = updateSettings { it.copy(devShowFps = v) }

    fun goPage(p: MainPage) = _state.update { it.copy(activePage = p, radialMode = RadialMode.NONE) }
    fun setView(page: MainPage, viewId: String) =
        _state.update { it.copy(views = it.views + (page to viewId), radialMode = RadialMode.NONE) }

    /**
     * -1 means nothing is highlighted; resetting it on open keeps a stale index from a previous
     * radial from showing.
     */
    fun openFocusRadial() = _state.update { it.copy(radialMode = RadialMode.FOCUS, radialHighlight = -1) }
    fun openLayoutRadial() = _state.update { it.copy(radialMode = RadialMode.LAYOUT, radialHighlight = -1) }
    fun closeRadial() = _state.update { it.copy(radialMode = RadialMode.NONE, radialHighlight = -1) }
    /**
     * Returns the same instance when the index is unchanged, so repeated drag moves produce no new
     * state.
     */
    fun setRadialHighlight(i: Int) = _state.update { if (it.radialHighlight == i) it else it.copy(radialHighlight = i) }

    fun commitLayoutDrag(index: Int) {
        val page = _state.value.activePage
        val layouts = PageLayouts.forPage(page)
        if (index in layouts.indices) {
            val lay = layouts[index]
            setView(page, lay.id)
            showToast("已切换 · ${lay.label}", lay.iconName)
        }
        // Runs even when index is out of range, e.g. -1 with nothing highlighted, so a released
        // drag always closes the radial and clears the highlight.
        _state.update { it.copy(radialMode = RadialMode.NONE, radialHighlight = -1) }
    }

    fun openFocusTool(t: FocusTool) = _state.update { it.copy(radialMode = RadialMode.NONE, focusTool = t) }
    fun closeFocusTool() = _state.update { it.copy(focusTool = null) }

    fun openOverlay(o: OverlayKind) = _state.update { it.copy(overlay = o) }
    fun closeOverlay() = _state.update { it.copy(overlay = OverlayKind.NONE) }

    /** 首次引导未看过则自动启动 */
    fun maybeStartFirstRunTutorial(): Job =
        viewModelScope.launch {
            // This only ever sets the flag; finishTutorial is what clears it.
            if (!settingsStore.tutorialSeen()) {
                _state.update { it.copy(tutorialActive = true) }
            }
        }

    fun startTutorial() = _state.update { it.copy(tutorialActive = true) }
    fun finishTutorial() {
        _state.update { it.copy(tutorialActive = false) }
        // The flag is cleared at once but persisted asynchronously; if the write never completes,
        // the first-run check starts the tutorial again.
        viewModelScope.launch { settingsStore.setTutorialSeen(true) }
    }

}
