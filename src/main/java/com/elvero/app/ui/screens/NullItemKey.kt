/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.elvero.app.ui.screens

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
