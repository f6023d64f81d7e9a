/*
 * Captures Set<String> as a Gson TypeToken so the generic type survives erasure.
 */
package com.elvero.app.ui.viewmodels

import com.google.gson.reflect.TypeToken

private class LoadCancelledOrdersSetType : TypeToken<Set<String>>()
