/*
 * Collects a flow of strings and shows each emitted value as a short toast in the given context.
 */
package com.elvero.app.ui.screens

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class MessageToastCollector(private val context: Context) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
