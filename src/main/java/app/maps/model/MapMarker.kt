package app.maps.model

/** A marker on the map, as a cluster renderer's marker cache keys it. */
class MapMarker
