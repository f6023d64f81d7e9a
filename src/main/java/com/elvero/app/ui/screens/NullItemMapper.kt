/*
 * A file-private mapper that ignores its argument and always yields null.
 */
package com.elvero.app.ui.screens

private val NullItemMapper: (Any?) -> Nothing? = { null }
