/*
 * Maps each emitted entity list with LocalStore.toWallPost and sorts it newest-first. The stable
 * sort keeps upstream order for equal timestamps.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.CampusWallEntity
import com.fenranix.app.data.model.WallPost
import kotlinx.coroutines.flow.FlowCollector

class WallPostMapCollector(
    private val collector: FlowCollector<List<WallPost>>,
    private val store: LocalStore,
) : FlowCollector<List<CampusWallEntity>> {
    override suspend fun emit(value: List<CampusWallEntity>) {
        collector.emit(value.map { store.toWallPost(it) }.sortedByDescending { it.createdAt })
    }
}
