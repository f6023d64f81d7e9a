package com.elvero.app.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.elvero.app.data.models.Order

/**
 * Gson type token for List<Order>.
 */
private class LoadDashboardOrderListType : TypeToken<List<Order>>()
