/*
 * Writes a set of shapefile files (.shp, .shx, .dbf, .prj) into the export folder from one of
 * three sources: a layer's features, all photos as points, or all tracks as lines. Each method
 * builds the four file names from one base name and lets DbfWriter write the attribute table. It
 * then converts its source into lists of LatLngHeight and passes them to the writer that matches
 * the geometry. Every method returns the four file names without their folder, with the .shp name
 * first.
 */
package app.shapefile

import app.photo.Photo
import app.storage.AppUtils
import app.storage.LatLngHeight
import app.storage.getExportFolder
import app.model.GeometryType
import app.model.Layer
import app.model.MediaCounter

object LayerExporter {

    /**
     * The default name adds "_2d" when is2D is set, so a 2D export and a 3D export of one layer
     * get different files; a name passed in gets no suffix.
     */
    fun exportLayer(
        layer: Layer,
        is2D: Boolean,
        layerFileName:String=layer.name+(if (is2D){"_2d"} else {""})
    ): ArrayList<String> {

        // Only this method sanitizes its base name; the photo and track exports use their names as
        // given.
        val layerName = AppUtils.sanitizeLayerName(layerFileName)
        val shpName = "$layerName.shp"
        val shxName = "$layerName.shx"
        val dbfName = "$layerName.dbf"
        val prjName = "$layerName.prj"
        val shpPath = java.io.File(getExportFolder(), shpName).absolutePath
        val shxPath = java.io.File(getExportFolder(), shxName).absolutePath
        val dbfPath = java.io.File(getExportFolder(), dbfName).absolutePath
        val prjPath = java.io.File(getExportFolder(), prjName).absolutePath

        val dbfWriter = DbfWriter(dbfPath)
        dbfWriter.writeLayer(layer)

        // Holds one inner list per feature, in feature order, with the lat, lon and elevation of
        // each of its points.
        val geometries = ArrayList(layer.features.map { f -> f.points.map { LatLngHeight(it.lat, it.lon, it.elv) } })

        // Other geometry types get no shape writer, so this method writes only the .dbf for them.
        when (layer.geometryType) {
            GeometryType.POINT -> {
                val shpWriter =
                    PointShapefileWriter(shpPath, shxPath, prjPath, is2D)
                shpWriter.write(geometries)
            }

            GeometryType.LINE -> {
                val shpWriter =
                    LineShapefileWriter(shpPath, shxPath, prjPath, is2D)
                shpWriter.write(geometries)
            }

            GeometryType.POLYGON -> {
                val shpWriter =
                    PolygonShapefileWriter(shpPath, shxPath, prjPath, is2D)
                shpWriter.write(geometries)
            }

            else -> {}
        }
        return arrayListOf(shpName, shxName, dbfName, prjName)
    }

    /**
     * Exports every photo as a single point. is2D is fixed to false, and the points go to
     * writePoints as one flat list instead of one list per feature.
     */
    fun exportPoints(
        fileName: String = "photos",
    ): ArrayList<String> {
        val shpName = "$fileName.shp"
        val shxName = "$fileName.shx"
        val dbfName = "$fileName.dbf"
        val prjName = "$fileName.prj"
        val shpPath = java.io.File(getExportFolder(), shpName).absolutePath
        val shxPath = java.io.File(getExportFolder(), shxName).absolutePath
        val dbfPath = java.io.File(getExportFolder(), dbfName).absolutePath
        val prjPath = java.io.File(getExportFolder(), prjName).absolutePath

        val dbfWriter = DbfWriter(dbfPath)
        dbfWriter.writePhotos()

        val geometries =
            ArrayList(Photo.loadAll().map { p ->
                LatLngHeight(
                    p.lat,
                    p.lon,
                    p.elv
                )
            })

        val shpWriter =
            PointShapefileWriter(shpPath, shxPath, prjPath, false)
        shpWriter.writePoints(geometries)

        return arrayListOf(shpName, shxName, dbfName, prjName)
    }


    /**
     * The default name is "tracks", or "tracks_2d" for a 2D export.
     */
    fun exportLines(
        is2D: Boolean,
        fileName: String = "tracks"+(if (is2D){"_2d"} else {""}),
    ): ArrayList<String> {

        val shpName = "$fileName.shp"
        val shxName = "$fileName.shx"
        val dbfName = "$fileName.dbf"
        val prjName = "$fileName.prj"
        val shpPath = java.io.File(getExportFolder(), shpName).absolutePath
        val shxPath = java.io.File(getExportFolder(), shxName).absolutePath
        val dbfPath = java.io.File(getExportFolder(), dbfName).absolutePath
        val prjPath = java.io.File(getExportFolder(), prjName).absolutePath

        val dbfWriter = DbfWriter(dbfPath)
        dbfWriter.writeTracks()

        // Each track becomes one line geometry, with the orthometric height passed as the M value
        // of every point.
        val geometries =
            ArrayList(MediaCounter.all().map { m ->
                m.points.map { s ->
                    LatLngHeight(
                        s.lat,
                        s.lon,
                        s.elv,
                        s.orthoHt
                    )
                }
            })


        val shpWriter =
            LineShapefileWriter(shpPath, shxPath, prjPath, is2D)
        shpWriter.write(geometries)

        return arrayListOf(shpName, shxName, dbfName, prjName)
    }

}
