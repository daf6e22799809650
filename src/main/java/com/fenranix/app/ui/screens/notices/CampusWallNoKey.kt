package com.fenranix.app.ui.screens.notices

/**
 * Returns null for every input, whatever its type or value.
 */
internal object CampusWallNoKey : Function1<Any?, Any?> {
    override operator fun invoke(`it`: Any?): Any? = null
}
