/*
 * Collects CRLF text for each appended layer: its name, one "key,value" line per attribute, then a
 * blank line. writeTo writes everything appended so far, because content is never cleared.
 */
package app.shapefile

import app.storage.StorageSetup
import app.model.Layer
import java.io.File

class LayerInfoWriter {

    private var content: String = ""

    fun appendLayer(lyr: Layer) {
        val attrs = DbfWriter.fieldMapper.toStringMap(lyr.attachments)
        content += lyr.name + "\r\n"
        for (key in attrs.keys) {
            content += key + "," + attrs[key]!! + "\r\n"
        }
        content += "\r\n"
    }

    fun writeTo(file:File) {
        StorageSetup.writeText(file,content)
    }

}
