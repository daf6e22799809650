package com.fenranix.app.ui.state

/** 端侧模型文件的状态。 */
enum class ModelStatus { ABSENT, DOWNLOADING, IMPORTING, READY, ERROR }
