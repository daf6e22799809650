/*
 * Single shared function that returns null for any item it is given.
 */
package com.fenranix.app.ui.screens.notes

object NoteItemNullLambda : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
