/*
 * Builds a file name for a feature from the current project's codes, the feature id, the current
 * time and a one-letter layer type. Tube wells get a separate name that has no feature id.
 */
package app.localdb

import app.model.Feature
import app.project.ProjectDb
import java.text.SimpleDateFormat

object FileNameGenerator {
    fun generateFileName(f: Feature): String {
        val layerName = f.layer.name
        if(layerName == "Tube Well") {
            return generateTubeWellFileName()
        }

        // Hour precision only: feature 12 in layer Junction, named at 14:05 and at 14:50 on the
        // same day, gets the same name ending in -12-<date>-14-J both times.
        val sdf = SimpleDateFormat("yyMMdd-HH")
        val type = when(f.layer.name) {
            "Junction" -> "J"
            "Pipes" -> "P"
            "Pipe Route Point" -> "P"
            "Reservoir" -> "R"
            "Taps" -> "T"
            "Structures" -> "S"
            "Tube Well" -> "W"
            "Sanitation" -> "A"
            else -> "X"
        }

        var name = ProjectDb.current!!.getProjectCode();
        if(name.isBlank()) {
            val code = ProjectDb.current!!.getMunicipalityCode()
            name = "${code}TW"
        }
        return "$name-${f.id}-${sdf.format(System.currentTimeMillis())}-$type"
    }

    fun generateTubeWellFileName(): String {
        val name = ProjectDb.current!!.getMunicipalityCode()
        // Tube well names carry no feature id, so only the time down to seconds keeps them apart.
        val sdf = SimpleDateFormat("yyMMdd-HHmmss")
        return "$name-${sdf.format(System.currentTimeMillis())}-W"
    }
}
