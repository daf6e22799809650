package com.fenranix.app.data.model

/** 会员分级的一项权限：key 是 AdminTier.perms 的键，label 是管理端显示的名称。 */
data class TierPerm(val key: String, val label: String)
