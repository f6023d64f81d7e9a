/*
 * Maps a list index to the key of the tenant at that index; an out-of-range index throws.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.Tenant

private class SuperadminCourierTopupsTabItemKey(
    private val key: (Tenant) -> Any,
    private val items: List<Tenant>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
