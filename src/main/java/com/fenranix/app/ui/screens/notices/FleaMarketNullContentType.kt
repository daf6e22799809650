/*
 * A content-type function that returns null for any argument.
 */
package com.fenranix.app.ui.screens.notices

internal object FleaMarketNullContentType : Function1<Any?, Any?> {
    override operator fun invoke(`it`: Any?): Any? = null
}
