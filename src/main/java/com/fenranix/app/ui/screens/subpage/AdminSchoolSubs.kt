/*
 * Compose subpages for school administration: the school list, a form to create a school, an
 * editor for one school, the per-school feature switches and data sources, and the campus map
 * points with their editor. Every screen reads the view model's state flow through collectAsState
 * and writes changes back only through view-model calls. Many actions then call popSub to leave
 * the page. Form fields live in remembered state keyed on the record id, so opening another record
 * reseeds them, while later state updates leave half-typed edits alone. Moving between pages goes
 * through onOpen(type, title, id), where an empty id means a new record.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID

import com.fenranix.app.data.model.AdminData
import com.fenranix.app.data.model.MapPoint
import com.fenranix.app.data.model.SampleData
import com.fenranix.app.data.model.School
import com.fenranix.app.ui.state.AppState
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens
import androidx.compose.ui.text.input.KeyboardType.Companion.Uri

/** The school the admin works on: the selected one, as the school list holds it now. */
private val AppState.adminSchool: School get() = data.schools.firstOrNull { it.id == school.id } ?: school

/** Colleges and majors are typed as one line, split at commas, 、 and line breaks. */
private fun splitList(text: String) = text.split(',', '，', '、', '\n').map { it.trim() }.filter { it.isNotEmpty() }

/** 学校管理：全部学校。 */
@Composable
fun AdminSchoolsSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    BodyPad {
        PrimaryBtn("新增学校", icon = "plus", modifier = Modifier.fillMaxWidth()) { onOpen("admin-school-new", "新增学校", "") }
        SubSection("全部学校 · ${state.data.schools.size}")
        Panel { AdminSchoolsSubItems(state.data.schools, onOpen, t, viewModel)(this) }
    }
}

/** 新增学校：名称、简称、校徽与初始功能开关。 */
@Composable
fun AdminSchoolNewSub(viewModel: AppViewModel) {
    val t = LocalTokens.current
    var name by remember { mutableStateOf("") }
    var short by remember { mutableStateOf("") }
    var badge by remember { mutableStateOf("") }
    // The map starts empty and only switches the admin touches get an entry; toMap() passes a
    // snapshot to addSchool, so later toggles don't change what was sent.
    val features = remember { mutableStateMapOf<String, Boolean>() }
    BodyPad {
        ConfigCard {
            LabeledInputRow("学校名称", { name = it }, "如：江城理工大学", name, SingleLine)
            CardDivider()
            LabeledInputRow("简称", { short = it }, "两字简称（可选）", short, SingleLine)
            CardDivider()
            LabeledInputRow("校徽", { badge = it }, "图片地址（可选）", badge, SingleLine, Uri)
        }
        SubSection("功能开关")
        Panel { AdminSchoolNewSubFeatureToggles(SampleData.FEATURE_LABELS.entries.toList(), features, t) }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn("创建学校", modifier = Modifier.fillMaxWidth()) {
            // addSchool is called whatever the name is, but the page closes only for a non-blank
            // name; with a blank name the form stays open with its fields intact.
            viewModel.addSchool(name, short, features.toMap(), badge)
            if (name.isNotBlank()) viewModel.popSub()
        }
    }
}

/** 编辑学校：资料、功能开关、学院与专业、校园地图入口，删除。 */
@Composable
fun AdminSchoolEditSub(viewModel: AppViewModel, refId: String, onOpen: (String, String, String) -> Unit) {
    val appState = viewModel.state.collectAsState()
    val t = LocalTokens.current
    // If no school has this id, for example right after it was deleted, the page returns early and
    // draws nothing; the remember calls below only run when a school is found.
    val school = appState.value.data.schools.firstOrNull { it.id == refId } ?: return
    // Keyed on refId, so a state update to the same school after saving does not overwrite what is
    // being typed.
    var name by remember(refId) { mutableStateOf(school.name) }
    var short by remember(refId) { mutableStateOf(school.short) }
    var badge by remember(refId) { mutableStateOf(school.badge) }
    // The lists are joined with 、 so that splitList reads them back unchanged on save.
    var colleges by remember(refId) { mutableStateOf(school.colleges.joinToString("、")) }
    var majors by remember(refId) { mutableStateOf(school.majors.joinToString("、")) }
    // Every feature label key is seeded from the school's current value, so each toggle row starts
    // in the right position.
    val features = remember(refId) {
        mutableStateMapOf<String, Boolean>().apply { SampleData.FEATURE_LABELS.keys.forEach { put(it, school.features.byId(it)) } }
    }
    BodyPad {
        ConfigCard {
            LabeledInputRow("学校名称", { name = it }, "学校全称", name, SingleLine)
            CardDivider()
            LabeledInputRow("简称", { short = it }, "两字简称", short, SingleLine)
            CardDivider()
            LabeledInputRow("校徽", { badge = it }, "图片地址（可选）", badge, SingleLine, Uri)
        }
        SubSection("功能开关")
        Panel { FeatureToggleRows(SampleData.FEATURE_LABELS.entries.toList(), features, t) }
        SubSection("学院与专业")
        ConfigCard {
            LabeledInputRow("学院", { colleges = it }, "以逗号或顿号分隔", colleges)
            CardDivider()
            LabeledInputRow("专业", { majors = it }, "以逗号或顿号分隔", majors)
        }
        SubSection("校园配置")
        Panel { AdminSchoolEditSubContent(appState, school, onOpen, viewModel, t) }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn("保存", modifier = Modifier.fillMaxWidth()) {
            // If short is blank it falls back to the first two characters of the trimmed name, so
            // "江城理工大学" gives "江城". The toggles are folded onto the existing features with withId,
            // so keys without a label are carried over. Colleges typed as "计算机, 数学、" become
            // ["计算机", "数学"].
            viewModel.updateSchool(school.copy(
                name = name.trim(), short = short.trim().ifBlank { name.trim().take(2) }, badge = badge.trim(),
                features = features.entries.fold(school.features) { acc, (k, v) -> acc.withId(k, v) },
                colleges = splitList(colleges), majors = splitList(majors),
            ))
        }
        Spacer(Modifier.height(10.dp))
        PrimaryBtn("删除学校", modifier = Modifier.fillMaxWidth(), danger = true) {
            // The school is deleted before the page is popped; the early return above covers any
            // recomposition in between.
            viewModel.deleteSchool(school.id)
            viewModel.popSub()
        }
    }
}

/** 功能与数据源：本校功能开关，及各功能的数据源。 */
@Composable
fun AdminFeaturesSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // adminSchool takes the list's current copy of the selected school, so a toggle shows its new
    // value at once.
    val school = state.adminSchool
    BodyPad {
        SubSection("${school.name} · 功能开关")
        Panel { with(AdminFeatureToggleRows(SampleData.FEATURE_LABELS.keys.toList(), school, viewModel, t)) { invoke() } }
        SubSection("数据源与鉴权")
        Panel { with(AdminFeatureSourceNavRows(onOpen)) { invoke() } }
    }
}

/** 单个功能：开关与数据源详情。 */
@Composable
fun AdminFeatureSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    // An unknown feature key renders an empty page.
    val src = AdminData.featureSources.firstOrNull { it.key == refId } ?: return
    BodyPad {
        // A key with no label is shown as the raw key.
        Panel { with(AdminFeatureToggleSlot(state.adminSchool, refId, viewModel, SampleData.FEATURE_LABELS[refId] ?: refId)) { invoke() } }
        SubSection("数据源")
        Panel { with(AdminFeatureSourceRows(src)) { invoke() } }
    }
}

/** 校园地图地点：所选学校的地图打点。 */
@Composable
fun AdminCampusMapSub(viewModel: AppViewModel, onOpen: (String, String, String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    val schoolId = state.school.id
    // Keyed on schoolId, so the refresh runs once per selected school, not on every recomposition.
    LaunchedEffect(schoolId) { viewModel.refreshCampusMap(schoolId) }
    // With no map entry for this school the list is empty and the header shows 0 points.
    val points = state.data.campusMap.firstOrNull { it.schoolId == schoolId }?.points.orEmpty()
    BodyPad {
        PrimaryBtn("新增地点", icon = "plus", modifier = Modifier.fillMaxWidth()) { onOpen("admin-map-point", "新增地点", "") }
        SubSection("${state.school.name} · ${points.size} 个地点")
        // The row callback may pass nulls; each becomes an empty string before reaching onOpen.
        Panel { AdminCampusMapPoints(points, { type, title, id -> onOpen(type.orEmpty(), title.orEmpty(), id.orEmpty()) }, t) }
    }
}

/** 编辑或新增一个地图地点。 */
@Composable
fun AdminMapPointEditSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    val schoolId = state.school.id
    val points = state.data.campusMap.firstOrNull { it.schoolId == schoolId }?.points.orEmpty()
    // The new-point button passes an empty id, which matches nothing, so point is null and the
    // page works in create mode with empty fields.
    val point = points.firstOrNull { it.id == refId }
    var name by remember(refId) { mutableStateOf(point?.name ?: "") }
    var category by remember(refId) { mutableStateOf(point?.category ?: "") }
    var lng by remember(refId) { mutableStateOf(point?.lng?.toString() ?: "") }
    var lat by remember(refId) { mutableStateOf(point?.lat?.toString() ?: "") }
    var address by remember(refId) { mutableStateOf(point?.address ?: "") }
    var description by remember(refId) { mutableStateOf(point?.description ?: "") }
    BodyPad {
        ConfigCard {
            LabeledInputRow("名称", { name = it }, "如：图书馆", name, SingleLine)
            CardDivider()
            LabeledInputRow("分类", { category = it }, "教学楼 / 食堂 / 图书馆…", category, SingleLine)
            CardDivider()
            LabeledInputRow("经度", { lng = it }, "如 108.98550", lng, SingleLine, KeyboardType.Decimal)
            CardDivider()
            LabeledInputRow("纬度", { lat = it }, "如 34.24940", lat, SingleLine, KeyboardType.Decimal)
            CardDivider()
            LabeledInputRow("地址", { address = it }, "校区 / 楼栋（可选）", address, SingleLine)
            CardDivider()
            LabeledInputRow("说明", { description = it }, "简介（可选）", description)
        }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn("保存", modifier = Modifier.fillMaxWidth()) {
            // Coordinates are parsed after trimming, so " 108.98550" gives 108.9855, while "abc"
            // or an empty field gives null.
            val x = lng.trim().toDoubleOrNull()
            val y = lat.trim().toDoubleOrNull()
            // A blank name or either coordinate that fails to parse shows a toast and keeps the
            // page open without saving.
            if (name.isBlank() || x == null || y == null) {
                viewModel.showToast("请填写名称与经纬度", "map-pin")
                return@PrimaryBtn
            }
            // An edited point keeps its id. A new one gets "p-" plus the first 8 characters of a
            // random UUID.
            val p = MapPoint(point?.id ?: "p-${UUID.randomUUID().toString().take(8)}", name.trim(), category.trim(), x, y, address.trim(), description.trim())
            // An edited point replaces its entry in place, so the list keeps its order; a new
            // point is appended at the end.
            viewModel.updateCampusMap(schoolId, if (point != null) points.map { if (it.id == point.id) p else it } else points + p)
            viewModel.popSub()
        }
        // The delete button only appears in edit mode.
        if (point != null) {
            Spacer(Modifier.height(10.dp))
            PrimaryBtn("删除地点", modifier = Modifier.fillMaxWidth(), danger = true) {
                viewModel.updateCampusMap(schoolId, points.filterNot { it.id == point.id })
                viewModel.popSub()
            }
        }
    }
}
