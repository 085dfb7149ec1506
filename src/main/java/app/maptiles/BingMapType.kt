package app.maptiles

/**
 * Each constant carries the matching id from BingMapProvider's companion.
 */
enum class BingMapType(private val id: Int) {
    ROAD(BingMapProvider.roadId),
    AERIAL(BingMapProvider.aerialId)
}
