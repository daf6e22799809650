/*
 * Membership admin pieces: the tier list, activation-code management and the tier editor. Each
 * reads AppViewModel.state and sends changes through view-model calls such as loadActivationCodes,
 * deleteActivationCode, importActivationCodesCsv and updateAdminTiers. The tier editor copies one
 * tier into local Compose state keyed on refId, including state maps for permissions and model
 * access. On save it rebuilds the whole tier list, replacing that tier by id, then closes the
 * page.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.ui.state.AppViewModel
import com.fenranix.app.ui.theme.LocalTokens

/** The membership page's tiers, each opening its editor. */
@Composable
internal fun AdminTierRows(tiers: List<AdminTier>, onOpen: (String, String, String) -> Unit) {
    SubSection("会员等级")
    Panel {
        // The weekly quota is divided by 1000 with integer division, so 25000 shows as 25k and
        // 1500 as 1k.
        tiers.forEachIndexed { i, tier ->
            NavRow(
                icon = "crown", iconColor = tier.color, title = tier.name,
                subtitle = "${tier.storage} · AI ${tier.aiQuotaWeek / 1000}k / 周",
                value = "¥${tier.price} / 月", isLast = i == tiers.lastIndex,
                onClick = { onOpen("admin-tier-edit", tier.name, tier.id) },
            )
        }
    }
}

/** Activation codes: the list with delete, a batch made by the create panel, and a CSV import. */
@Composable
internal fun ColumnScope.AdminActivationCodes(viewModel: AppViewModel) {
    val state by viewModel.state.collectAsState()
    val t = LocalTokens.current
    // rememberSaveable keeps the create-panel flag and the CSV text through configuration changes,
    // for example a rotation.
    val showCreate = rememberSaveable { mutableStateOf(false) }
    var csv by rememberSaveable { mutableStateOf("") }
    // Asks once each time the section enters composition, not on each recomposition.
    LaunchedEffect(Unit) { viewModel.loadActivationCodes() }
    val codes = state.data.activationCodes
    SubSection("激活码 · ${codes.size}")
    ActivationCodeAdminSection(showCreate, t, viewModel)
    // The generate button hides while the create panel is open; setting the flag opens the panel.
    if (!showCreate.value) PrimaryBtn("生成激活码", icon = "plus", modifier = Modifier.fillMaxWidth()) { showCreate.value = true }
    if (codes.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Panel {
            codes.forEachIndexed { i, code ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(code.code, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        // Tier gets its first letter capitalised; a code counts as used when
                        // usedBy is non-empty, and the note is added only when it is not blank.
                        Text(
                            "${code.tier.replaceFirstChar { it.uppercase() }} · ${code.months} 个月 · " +
                                (if (code.usedBy.isEmpty()) "未使用" else "已使用") + code.note.let { if (it.isBlank()) "" else " · $it" },
                            color = t.text2, fontSize = 12.sp,
                        )
                    }
                    // Deletes by the code's id.
                    Text("删除", Modifier.clickable { viewModel.deleteActivationCode(code.id) }.padding(6.dp), color = t.rose, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                if (i != codes.lastIndex) CardDivider()
            }
        }
    }
    SubSection("导入 CSV")
    ConfigCard { LabeledInputRow("CSV", { csv = it }, "每行：激活码,等级,月数,备注", csv) }
    Spacer(Modifier.height(10.dp))
    PrimaryBtn("导入", modifier = Modifier.fillMaxWidth()) {
        // Blank text skips the import, but the field is cleared either way.
        if (csv.isNotBlank()) viewModel.importActivationCodesCsv(csv)
        csv = ""
    }
}

/** 编辑会员等级：定价、容量、AI 配额、功能权限与可用模型。 */
@Composable
fun AdminTierEditSub(viewModel: AppViewModel, refId: String) {
    val state by viewModel.state.collectAsState()
    val tiers = state.data.adminTiers
    // Renders nothing when refId matches no tier.
    val tier = tiers.firstOrNull { it.id == refId } ?: return
    var name by remember(refId) { mutableStateOf(tier.name) }
    var price by remember(refId) { mutableStateOf(tier.price.toString()) }
    var storage by remember(refId) { mutableStateOf(tier.storage) }
    var discount by remember(refId) { mutableStateOf(tier.yearlyDiscount.toString()) }
    var quota5h by remember(refId) { mutableStateOf(tier.aiQuota5h.toString()) }
    var quotaWeek by remember(refId) { mutableStateOf(tier.aiQuotaWeek.toString()) }
    var imageWeek by remember(refId) { mutableStateOf(tier.aiImageQuotaWeek.toString()) }
    var advertised by remember(refId) { mutableStateOf(tier.advertisedModel) }
    // Copied into a state map so toggles recompose the switches without touching the tier itself.
    val perms = remember(refId) { mutableStateMapOf<String, Boolean>().apply { putAll(tier.perms) } }
    // Each allowed model starts as true; turning one off keeps the key as false, and the false
    // keys are dropped on save.
    val aiModels = remember(refId) { mutableStateMapOf<String, Boolean>().apply { tier.aiModels.forEach { put(it, true) } } }
    // Only cloud models are offered for tiers, and the section is hidden when there are none.
    val cloudModels = state.ai.models.filter { !it.isLocal }
    // At most 9 digits, so the largest value is 999,999,999, which fits in Int and Long when
    // parsed on save.
    val digits = { s: String -> s.filter(Char::isDigit).take(9) }
    BodyPad {
        ConfigCard {
            LabeledInputRow("名称", { name = it }, "等级名称", name, SingleLine)
            CardDivider()
            LabeledInputRow("月价（元）", { price = digits(it) }, "0 为免费", price, SingleLine, KeyboardType.Number)
            CardDivider()
            LabeledInputRow("年付折扣", { discount = digits(it) }, "百分比，0 为不打折", discount, SingleLine, KeyboardType.Number)
            CardDivider()
            LabeledInputRow("云盘容量", { storage = it }, "如 50 GB", storage, SingleLine)
        }
        SubSection("AI 配额")
        ConfigCard {
            LabeledInputRow("5 小时", { quota5h = digits(it) }, "积分，0 为不限", quota5h, SingleLine, KeyboardType.Number)
            CardDivider()
            LabeledInputRow("每周", { quotaWeek = digits(it) }, "积分", quotaWeek, SingleLine, KeyboardType.Number)
            CardDivider()
            LabeledInputRow("图片 / 周", { imageWeek = digits(it) }, "张", imageWeek, SingleLine, KeyboardType.Number)
            CardDivider()
            LabeledInputRow("主打模型", { advertised = it }, "展示用模型名（可选）", advertised, SingleLine)
        }
        SubSection("功能权限")
        Panel { TierPermissionToggles(perms)(this) }
        if (cloudModels.isNotEmpty()) {
            SubSection("可用 AI 模型")
            Panel { TierModelToggles(cloudModels, aiModels)(this) }
        }
        Spacer(Modifier.height(16.dp))
        PrimaryBtn("保存", modifier = Modifier.fillMaxWidth()) {
            // A blank name keeps the old name; numbers that do not parse, such as an empty field,
            // become 0.
            val edited = tier.copy(
                name = name.trim().ifBlank { tier.name }, price = price.toIntOrNull() ?: 0, storage = storage.trim(),
                yearlyDiscount = discount.toIntOrNull() ?: 0, perms = perms.toMap(),
                aiModels = aiModels.filterValues { it }.keys.toList(),
                aiQuota5h = quota5h.toLongOrNull() ?: 0, aiQuotaWeek = quotaWeek.toLongOrNull() ?: 0,
                aiImageQuotaWeek = imageWeek.toLongOrNull() ?: 0, advertisedModel = advertised.trim(),
            )
            // Replaces the tier by id, keeping the order of the list.
            viewModel.updateAdminTiers(tiers.map { if (it.id == tier.id) edited else it })
            viewModel.popSub()
        }
    }
}
