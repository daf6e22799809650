package com.fenranix.app.ui.screens.files

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/** 二次确认弹窗（删除等不可撤销的操作）：取消只收起，确定才执行。 */
@Composable
fun ConfirmDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val t = LocalTokens.current
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = t.surface,
        title = { Text(title, color = t.text, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = t.text2) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定", color = Brand.danger, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = t.text2) } },
    )
}
