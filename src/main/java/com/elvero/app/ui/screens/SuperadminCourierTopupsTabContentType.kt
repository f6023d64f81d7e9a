/*
 * Maps a list index to the contentType result for the tenant at that index; an out-of-range index
 * throws.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.Tenant

private class SuperadminCourierTopupsTabContentType(
    private val contentType: (Tenant) -> Any?,
    private val items: List<Tenant>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
