package com.fenranix.app.data.model

/** 功能数据源一行。 */
data class FeatureSource(val key: String, val source: String, val endpoint: String, val auth: String, val status: String)
