/*
 * Orders map entries by ascending integer key, ignoring their values.
 */
package com.elvero.app.ui.screens

private class EntryKeyComparator<T> : Comparator<Map.Entry<Int, T>> {
    override fun compare(a: Map.Entry<Int, T>, b: Map.Entry<Int, T>) = a.key.compareTo(b.key)
}
