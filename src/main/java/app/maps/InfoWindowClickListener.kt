package app.maps

import app.maps.model.MapMarker

/** Told when a marker's info window is clicked. */
interface InfoWindowClickListener {
    fun onInfoWindowClick(marker: MapMarker?)
}
