/*
 * Turns a per-item key function into a key lookup by index over staffMembers.
 */
package com.elvero.app.ui.screens

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val staffMembers: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(staffMembers[index])
}
