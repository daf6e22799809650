/*
 * Reports a failed transfer to the callback, with a default message when the error has none.
 */
package com.fenranix.app.ui.state

// 转存失败：回写结果。
internal class TransferShareFailure(
    private val onResult: (Boolean, String) -> Unit,
    private val error: Throwable,
) {
    suspend operator fun invoke() {
        onResult(false, error.message ?: "转存失败")
    }
}
