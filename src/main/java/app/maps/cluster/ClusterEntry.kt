package app.maps.cluster

/** An item that a cluster renderer shows with its own marker. */
interface ClusterEntry
