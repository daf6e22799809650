/*
 * Reads the whole content of a course-table URI into bytes through the application context.
 */
package com.fenranix.app.ui.state

import android.net.Uri

internal suspend fun AppViewModel.readCourseTableBytes(uri: Uri): ByteArray =
    readUriBytes(getApplication(), uri)
