package com.fenranix.app.ui.state

/** Toast 通知。*/
data class ToastState(val text: String, val iconName: String, val key: Long)
