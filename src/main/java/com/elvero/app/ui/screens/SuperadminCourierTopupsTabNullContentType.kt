/*
 * Returns null as the content type for every tenant, ignoring its argument.
 */
package com.elvero.app.ui.screens

import com.elvero.app.data.models.Tenant

private object SuperadminCourierTopupsTabNullContentType : (Tenant) -> Any? {
    override fun invoke(p1: Tenant): Any? = null
}
