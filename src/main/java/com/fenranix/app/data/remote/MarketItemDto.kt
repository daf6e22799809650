package com.fenranix.app.data.remote

import kotlinx.serialization.Serializable

/**
 * 校园集市商品的 JSON 表示。
 */
@Serializable
data class MarketItemDto(
    val id: String,
    val title: String,
    val price: String,
    val sub: String,
    val colorHex: String,
    val heart: Int,
    val views: Int = 0,
    val desc: String = "",
    val origPrice: String = "",
    val condition: String = "",
    val tradeMethod: String = "",
    val sellerId: String = "",
    val sellerName: String = "",
    val sellerCollege: String = "",
    val sellerReply: String = "",
    val createdAt: Long = 0L,
    /** 商品图片。 */
    val images: List<String> = emptyList(),
    /** 外部购买链接；可为空。 */
    val buyUrl: String = "",
    /** 卖家是否已实名。 */
    val sellerRealName: Boolean = false,
    /** 卖家是否已通过学校认证。 */
    val sellerSchoolVerified: Boolean = false,
)
