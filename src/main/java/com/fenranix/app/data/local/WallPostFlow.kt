/*
 * A cold Flow: each collect() starts its own upstream collection and routes every entity list
 * through WallPostMapCollector.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.db.entity.CampusWallEntity
import com.fenranix.app.data.model.WallPost
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WallPostFlow(
    private val upstream: Flow<List<CampusWallEntity>>,
    private val store: LocalStore,
) : Flow<List<WallPost>> {
    override suspend fun collect(collector: FlowCollector<List<WallPost>>) {
        upstream.collect(WallPostMapCollector(collector, store))
    }
}
