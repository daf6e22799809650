/*
 * Same index-to-key lookup, reading items[index], so invalid indexes throw.
 */
package com.fenranix.app.ui.screens.subpage

class ItemKeyByIndexAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
