/*
 * Orders wall posts by createdAt, newest first, by swapping the compareValues arguments.
 */
package com.fenranix.app.data.local

import com.fenranix.app.data.model.WallPost

class WallPostCreatedAtDescComparator<T> : Comparator<WallPost> {
    override fun compare(a: WallPost, b: WallPost): Int = compareValues(b.createdAt, a.createdAt)
}
