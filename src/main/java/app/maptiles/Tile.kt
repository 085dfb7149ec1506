package app.maptiles

/**
 * The data holds encoded image bytes; data-class equality compares the ByteArray by reference, not
 * content.
 */
data class Tile(var SizeX: Int, var SizeY: Int, var data: ByteArray?)
