package com.elvero.app.ui.viewmodels

import com.elvero.app.data.models.Order

/**
 * Sorts orders by deletedAt descending, falling back to createdAt, then id.
 */
private class LoadDashboardSortedByDeletedDesc : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int {
        // Putting b before a sorts descending; each order uses its first non-null value of
        // deletedAt, createdAt, then id.
        return compareValues(
            b.deletedAt ?: b.createdAt ?: b.id,
            a.deletedAt ?: a.createdAt ?: a.id,
        )
    }
}
