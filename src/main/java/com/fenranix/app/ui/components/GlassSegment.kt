package com.fenranix.app.ui.components

/** 液态玻璃分段控件项：id 为调用方定义的稳定标识，label 为显示文案。 */
data class GlassSegment(val id: String, val label: String, val icon: String? = null)
