/*
 * Captures the generic List<Order> type so Gson can deserialize stored order lists.
 */
package com.elvero.app.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.elvero.app.data.models.Order

internal class OrderListTypeToken : TypeToken<List<Order>>()
