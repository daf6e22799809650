/*
 * Shows a membership tier's weekly AI allowances as up to two rows in a column, and skips any
 * quota that is zero or negative. The chat quota is shown in thousands using integer division, so
 * 2500 becomes "2k / 周". When the image row is shown, it always comes last.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.ui.theme.ThemeTokens

/**
 * 会员对话权益（AI 额度两行）
 */
internal class MembershipPerksSubPanel(
    private val adminTier: AdminTier,
    private val t: ThemeTokens,
) {
    @Composable
    fun ColumnScope.Panel() {
                    // —— 会员对话权益（AI 额度）；仅显示大于 0 的配额
                    if (adminTier.aiQuotaWeek > 0L) {
                        // This row is marked last only when no image row follows it, so the flag
                        // always falls on the row shown at the bottom.
                        NavRow(
                            icon = "brain", iconColor = t.accent,
                            title = "对话积分配额",
                            value = "${adminTier.aiQuotaWeek / 1000}k / 周",
                            isLast = adminTier.aiImageQuotaWeek <= 0L,
                        )
                    }
                    if (adminTier.aiImageQuotaWeek > 0L) {
                        NavRow(
                            icon = "image", iconColor = t.accent,
                            title = "图片生成配额",
                            value = "${adminTier.aiImageQuotaWeek} 张 / 周",
                            isLast = true,
                        )
                    }
    }
}
