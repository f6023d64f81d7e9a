/*
 * Adapts the platform's asynchronous Geocoder callback so a reverse-geocode lookup reports to a
 * single success callback, passing back the stored coordinates with whatever address text was
 * found.
 */
package com.elvero.app.ui.screens

import android.location.Address
import android.location.Geocoder

class GpsGeocodeListener(
    private val onSuccess: (Double, Double, String) -> Unit, // lat, lng, addressString
    private val lat: Double,
    private val lng: Double
) : Geocoder.GeocodeListener {

    override fun onGeocode(addresses: List<Address>) {
        // Only the first line of the first result is used; an empty result list or a null line
        // becomes an empty string.
        val formattedAddress = if (addresses.isNotEmpty()) {
            addresses[0].getAddressLine(0) ?: ""
        } else {
            ""
        }
        onSuccess(lat, lng, formattedAddress)
    }

    /**
     * Errors are not surfaced: the coordinates still go through, with an empty address.
     */
    override fun onError(errorMessage: String?) {
        onSuccess(lat, lng, "")
    }
}
