package com.fenranix.app.data.model

import androidx.compose.ui.graphics.Color

/**
 * 校园集市商品。
 * 商品全字段（含详情、卖家、发布时间）。
 */
data class MarketItem(
    val id: String,
    val title: String,
    val price: String,
    val sub: String,
    val color: Color,
    val heart: Int = 0,
    val views: Int = 0,
    val desc: String = "",
    val origPrice: String = "",
    val condition: String = "",
    val tradeMethod: String = "",
    val sellerId: String = "",
    val sellerName: String = "",
    val sellerCollege: String = "",
    val sellerReply: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val images: List<String> = emptyList(),
    val buyUrl: String = "",
    /** 卖家是否真实姓名 */
    val sellerRealName: Boolean = false,
    /** 卖家是否通过校园认证 */
    val sellerSchoolVerified: Boolean = false
)
