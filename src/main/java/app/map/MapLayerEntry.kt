/*
 * Holds one tile overlay's id, name, tile provider and its mutable opacity and visibility, which
 * are read and written only through the explicit getter and setter methods.
 */
package app.map

import app.maptiles.TileProvider

/**
 * An overlay layer (MBTiles, WMS or XYZ) as the map holds it: its id, name, opacity and
 * visibility, and the provider of its tiles.
 */
class MapLayerEntry(
    val id: String,
    val name: String,
    private var opacity: Float,
    private var visible: Boolean,
    val provider: TileProvider? = null,
) {
    fun setOpacity(value: Float) {
        opacity = value
    }

    fun setVisible(value: Boolean) {
        visible = value
    }

    fun getOpacity(): Float = opacity

    fun isVisible(): Boolean = visible
}
