/*
 * Sorts chat sessions with the largest lastAt first by comparing o2 against o1.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.model.MarketChatSession

class MarketChatSessionLastAtComparator : Comparator<MarketChatSession> {
    override fun compare(o1: MarketChatSession, o2: MarketChatSession): Int = o2.lastAt.compareTo(o1.lastAt)
}
