/*
 * Key function that yields null for every item, whatever it receives.
 */
package com.fenranix.app.ui.screens.subpage

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
