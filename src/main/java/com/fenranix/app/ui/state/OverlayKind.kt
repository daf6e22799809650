package com.fenranix.app.ui.state

/** 当前打开的弹层。 */
enum class OverlayKind { NONE, PROFILE, UPGRADE, ISLAND }
