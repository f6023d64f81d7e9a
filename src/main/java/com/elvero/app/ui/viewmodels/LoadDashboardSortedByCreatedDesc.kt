package com.elvero.app.ui.viewmodels

import com.elvero.app.data.models.Order

/**
 * Sorts orders by createdAt descending, falling back to id.
 */
private class LoadDashboardSortedByCreatedDesc : Comparator<Order> {
    override fun compare(a: Order, b: Order): Int {
        // Putting b before a sorts newest first; a missing createdAt falls back to id.
        return compareValues(b.createdAt ?: b.id, a.createdAt ?: a.id)
    }
}
