/*
 * Copies the share's link to the clipboard, shows a toast that mentions the code only when it is
 * non-blank, then passes the same share to onLink.
 */
package com.fenranix.app.ui.state

import com.fenranix.app.data.remote.ShareDto

internal fun AppViewModel.copyShareLink(shareDto: ShareDto, onLink: (ShareDto) -> Unit = {}) {
    copyToClipboard("分享链接", shareDto.link)
    showToast(
        if (shareDto.code.isNotBlank()) "链接已复制（提取码 ${shareDto.code}）" else "分享链接已复制",
        "check",
    )
    onLink(shareDto)
}
