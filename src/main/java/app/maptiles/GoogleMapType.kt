package app.maptiles

/**
 * Each constant carries the matching id from GoogleMapProvider's companion object.
 */
enum class GoogleMapType(private val id: Int) {
    MAP(GoogleMapProvider.mapId),
    SATELLITE(GoogleMapProvider.satelliteId),
    HYBRID(GoogleMapProvider.hybridId),
    TERRAIN(GoogleMapProvider.terrainId)
}
