/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.elvero.app.ui.screens

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val staffMembers: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(staffMembers[index])
}
