/*
 * Item content-type function that returns null for every item, ignoring its argument.
 */
package com.fenranix.app.ui.screens.subpage

object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
