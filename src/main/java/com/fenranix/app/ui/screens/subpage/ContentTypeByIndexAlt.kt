/*
 * Same index-to-item content-type lookup; an index outside items throws IndexOutOfBoundsException.
 */
package com.fenranix.app.ui.screens.subpage

class ContentTypeByIndexAlt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
