/*
 * Sorts wall posts with the largest createdAt first by comparing o2 against o1.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.model.WallPost

class LocalAppWallPostCreatedAtComparator : Comparator<WallPost> {
    override fun compare(o1: WallPost, o2: WallPost): Int = o2.createdAt.compareTo(o1.createdAt)
}
