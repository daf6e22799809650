/*
 * Renders three editable account fields from a shared draft profile; each edit stores a copy of
 * the draft with one field changed, so the caller's MutableState holds every edit.
 */
package com.fenranix.app.ui.screens.subpage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenranix.app.data.model.UserProfile

@Composable
internal fun ColumnScope.AccountFieldsContent(draft: MutableState<UserProfile>) {
  val wechat = draft.value.wechat
  AccountField(title = "微信", value = wechat, onValueChange = { draft.value = draft.value.copy(wechat = it) })
  val qq = draft.value.qq
  AccountField(title = "QQ", value = qq, onValueChange = { draft.value = draft.value.copy(qq = it) })
  val alipay = draft.value.alipay
  // Only this final field passes last = true.
  AccountField(title = "支付宝", value = alipay, onValueChange = { draft.value = draft.value.copy(alipay = it) }, last = true)
}
