package com.fenranix.app.ui.state

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import com.fenranix.app.data.local.LocalStore
import com.fenranix.app.data.model.AdminConnector
import com.fenranix.app.data.model.AdminTier
import com.fenranix.app.data.model.MarketItem
import com.fenranix.app.data.remote.FenranixApi
import com.fenranix.app.data.remote.toDto
import java.util.UUID

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val api = FenranixApi()
    private val localStore = LocalStore(app.applicationContext)

    fun updateAdminTiers(list: List<AdminTier>) {
        mutateData(
            apply = { it.copy(adminTiers = list) },
            push = { cur -> api.putAdminTiers(cur, list.map { it.toDto() }) }
        )
    }

    fun updateConnectors(list: List<AdminConnector>) {
        mutateData(
            apply = { it.copy(connectors = list) },
            push = { cur -> api.putConnectors(cur, list.map { it.toDto() }) }
        )
    }

    /** 整体替换商品列表：推送到服务端，并缓存到本地。 */
    fun updateMarket(list: List<MarketItem>) {
        // Of the three admin lists, only the market list is also cached locally.
        mutateData(
            apply = { it.copy(market = list) },
            push = { cur -> api.putMarket(cur, list.map { it.toDto() }) },
            cacheLocal = { localStore.cacheMarket(list) }
        )
    }

    fun addMarketItem(
        title: String,
        price: String,
        category: String,
        color: Color,
        location: String,
        desc: String,
        sellerReply: String,
        origPrice: String = "",
        condition: String = "",
        tradeMethod: String = "",
        images: List<String> = emptyList(),
        buyUrl: String = "",
    ) {
        // A blank title or price is ignored silently, with no toast.
        if (title.isBlank() || price.isBlank()) return
        // With no user, the seller falls back to id "me" and name "我".
        val me = _state.value.user
        val prof = _state.value.profile
        // Blank parts are dropped before joining, so category "书籍" with an empty location gives
        // just "书籍".
        val item = MarketItem(
            id = "m-${UUID.randomUUID()}",
            title = title.trim(), price = price.trim(),
            location = listOf(category, location).filter { it.isNotBlank() }.joinToString(" · "),
            color = color, views = 0, desc = desc.trim(),
            origPrice = origPrice.trim(), itemCondition = condition.trim(),
            tradeMethod = tradeMethod.trim(),
            sellerId = me?.id ?: "me", sellerName = me?.name ?: "我",
            sellerPersona = me?.faculty ?: "",
            sellerReply = sellerReply.trim(), postedAt = System.currentTimeMillis(),
            images = images, buyUrl = buyUrl.trim(),
            // 发布时快照卖家当下的身份徽章（真名实勋 / 在校实勋原型旁），不追溯。
            sellerRealNameVerified = prof.realNameVerified,
            sellerSchoolVerified = prof.schoolVerified)
        // The new item goes first so the list stays newest-first, and the whole list is pushed as
        // a full replacement.
        updateMarket(listOf(item) + _state.value.data.market)
        showToast("已发布到跳蚤市场", "check")
    }

    /** 编辑已发布商品——就地修改标题/描述/品类/新旧等字段，不重置浏览/点赞。 */
    fun updateMarketItem(
        id: String,
        title: String,
        price: String,
        category: String,
        color: Color,
        location: String,
        desc: String,
        sellerReply: String,
        origPrice: String = "",
        condition: String = "",
        tradeMethod: String = "",
        images: List<String>? = null,
        buyUrl: String = "",
    ) {
        if (title.isBlank() || price.isBlank()) return
        // An unknown id returns without pushing anything or showing a toast.
        val cur = _state.value.data.market.find { it.id == id } ?: return
        // copy keeps the views, postedAt, seller fields and the verification badges captured at
        // publish time.
        val updated = cur.copy(
            title = title.trim(), price = price.trim(),
            location = listOf(category, location).filter { it.isNotBlank() }.joinToString(" · "),
            color = color, desc = desc.trim(),
            origPrice = origPrice.trim(), itemCondition = condition.trim(),
            tradeMethod = tradeMethod.trim(), sellerReply = sellerReply.trim(),
            // images=null 表示不改图；非 null 则替换
            images = images ?: cur.images,
            buyUrl = buyUrl.trim())
        updateMarket(_state.value.data.market.map { if (it.id == id) updated else it })
        showToast("已更新商品", "check")
    }

    /** 删除一件商品。 */
    fun deleteMarketItem(id: String) {
        // An id that matches nothing still pushes the unchanged list and shows the toast.
        updateMarket(_state.value.data.market.filterNot { it.id == id })
        showToast("已删除商品", "trash")
    }

    /** 收藏/取消收藏一件商品（按 id，写入 settings）+ 吐司。 */
    fun toggleMarketFavorite(id: String) {
        val s = _state.value.settings
        // Adds the id when it is absent and removes it when present. Both the decision and the new
        // set come from the snapshot s.
        val nowFav = id !in s.favoriteMarketIds
        updateSettings { it.copy(
            favoriteMarketIds = if (nowFav) s.favoriteMarketIds + id else s.favoriteMarketIds - id
        ) }
        showToast(if (nowFav) "已收藏" else "已取消收藏", "heart")
    }

}
