/*
 * Holds one shared zero-sized tile with null data, which tile lookups return to mean no tile was
 * found.
 */
package app.maptiles

interface TileSource {
    object EmptyTileHolder {
        private val emptyTile: Tile = Tile(0, 0, null)

        fun getEmptyTile(): Tile {
            return emptyTile
        }
    }

    companion object {
        val EMPTY_TILE: EmptyTileHolder = EmptyTileHolder
    }
}
