package com.fenranix.app.ui.state

import com.fenranix.app.data.local.GradeStore
import com.fenranix.app.data.model.Grade

/** 切账号时把本地缓存的成绩读到 UI。 */
suspend fun loadGrades(gStore: GradeStore): List<Grade> = gStore.grades()
