/*
 * Turns a key function over an item list into a lookup by index.
 */
package com.elvero.app.ui.screens

class IndexedItemKey(val key: (Int, Any) -> Any, val items: List<Any>) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(index, items[index])
    }
