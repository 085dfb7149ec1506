/*
 * Holds one tile image's pixel size and encoded bytes. As with any data class, equality compares
 * the data array by identity, not by content.
 */
package app.maptiles

data class Tile(var sizeX: Int, var sizeY: Int, var data: ByteArray?)
