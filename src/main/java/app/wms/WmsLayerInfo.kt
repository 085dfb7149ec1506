package app.wms

/**
 * One named layer of a WMS server, as listed by its GetCapabilities document.
 * srid is the EPSG code the tiles are requested in, format the image type without "image/".
 */
class WmsLayerInfo(
    val name: String,
    val title: String,
    val srid: Int,
    val format: String?,
    val version: String,
)
