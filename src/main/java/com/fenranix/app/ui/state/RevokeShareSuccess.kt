/*
 * Shows the share-revoked toast, passing "check" as its second argument.
 */
package com.fenranix.app.ui.state

internal suspend fun revokeShareSuccess(model: AppViewModel) =
    model.showToast("已撤销分享", "check")
