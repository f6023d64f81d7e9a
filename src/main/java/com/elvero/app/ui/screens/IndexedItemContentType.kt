package com.elvero.app.ui.screens

class IndexedItemContentType(val items: List<Any>) : (Int) -> Any? {
        // All items share the default (null) content type
        override fun invoke(index: Int): Any? {
            // Reading the item keeps the bounds check, so an out-of-range index still throws.
            items[index]
            return null
        }
    }
