package com.fenranix.app.ui.state

/** 放射菜单模式。*/
enum class RadialMode { NONE, FOCUS, LAYOUT }
