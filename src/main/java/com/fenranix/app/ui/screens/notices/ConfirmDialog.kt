package com.fenranix.app.ui.screens.files

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.fenranix.app.ui.theme.Brand
import com.fenranix.app.ui.theme.LocalTokens

/**
 * 删除一类不可撤销操作前的确认框：「取消」只关掉它，「确定」先交给 [onConfirm]。
 * 放在 notices 目录下，是因为 ui/screens/files 还没进构建；包名按调用方的 import。
 */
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
