/*
 * Fetches a WMS capabilities document and parses it into layer descriptions. findLayers builds the
 * GetCapabilities request and hands the response stream to parse. parse reads the version, chooses
 * one image format from the GetMap formats and walks the Layer tree through collect. Nested layers
 * inherit their parents' coordinate systems, and each named layer gets one chosen EPSG code.
 */
package app.wms

import android.net.Uri
import android.util.Log
import org.w3c.dom.Element
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads the layers of a WMS server from its GetCapabilities document (WMS 1.1.1 and 1.3.0).
 */
object WmsCapabilities {

    /** Requests GetCapabilities from baseUrl; null when the server can't be read. */
    fun findLayers(baseUrl: String): ArrayList<WmsLayerInfo>? {
        return try {
            val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("SERVICE", "WMS")
                .appendQueryParameter("REQUEST", "GetCapabilities")
                .build()
            val conn = URL(uri.toString()).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            try {
                // An HTTP error status makes inputStream throw, which the catch below turns into
                // null; disconnect runs either way.
                conn.inputStream.use { parse(it) }
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.e("WMS", "GetCapabilities failed: $e")
            null
        }
    }

    /** Lists the named layers of a capabilities document. */
    fun parse(input: InputStream): ArrayList<WmsLayerInfo> {
        val factory = DocumentBuilderFactory.newInstance()
        // Namespace awareness fills in localName, so 1.3.0 elements in the WMS namespace match by
        // their plain names.
        factory.isNamespaceAware = true
        val doc = factory.newDocumentBuilder().parse(input)
        val root = doc.documentElement
        val version = root.getAttribute("version").ifBlank { "1.1.1" }
        val capability = child(root, "Capability")
        val getMap = capability?.let { child(it, "Request") }?.let { child(it, "GetMap") }
        val formats = getMap?.let { children(it, "Format").map { f -> f.textContent.trim() } } ?: emptyList()
        val format = pickFormat(formats)
        val ret = ArrayList<WmsLayerInfo>()
        // A document with no Capability element yields an empty list, unlike a failed request,
        // which findLayers reports as null.
        capability?.let { children(it, "Layer").forEach { l -> collect(l, emptyList(), version, format, ret) } }
        return ret
    }

    private fun collect(layer: Element, parentCodes: List<Int>, version: String, format: String?, out: ArrayList<WmsLayerInfo>) {
        // Copied, so a sibling layer never sees codes that another branch added.
        val codes = ArrayList(parentCodes)
        for (c in children(layer, "CRS") + children(layer, "SRS")) {
            // 1.1.1 may list several codes separated by spaces in one SRS element
            for (token in c.textContent.trim().split(Regex("\\s+"))) {
                val code = epsgCode(token) ?: continue
                if (code !in codes) codes.add(code)
            }
        }
        val name = child(layer, "Name")?.textContent?.trim()
        // A layer without a Name only groups other layers: it is not listed, but its codes still
        // pass to its sublayers.
        if (!name.isNullOrEmpty()) {
            val title = child(layer, "Title")?.textContent?.trim().orEmpty().ifEmpty { name }
            out.add(WmsLayerInfo(name, title, pickSrid(codes), format, version))
        }
        for (sub in children(layer, "Layer")) {
            collect(sub, codes, version, format, out)
        }
    }

    private fun epsgCode(token: String): Int? {
        val t = token.uppercase()
        // Case is ignored: epsg:3857 gives 3857 and CRS:84 counts as 4326, while AUTO:42001 or
        // EPSG:abc give null and are skipped.
        if (t == "CRS:84") return 4326
        if (!t.startsWith("EPSG:")) return null
        return t.substring(5).toIntOrNull()
    }

    /** Web Mercator suits the map's tiles best, then WGS 84, else the first listed code. */
    private fun pickSrid(codes: List<Int>): Int = when {
        // For example, codes [32645, 4326] give 4326, and an empty list also gives 4326.
        3857 in codes -> 3857
        900913 in codes -> 900913
        4326 in codes -> 4326
        codes.isNotEmpty() -> codes[0]
        else -> 4326
    }

    private fun pickFormat(formats: List<String>): String? {
        val preferred = listOf("image/png", "image/jpeg", "image/gif")
        val f = preferred.firstOrNull { it in formats } ?: formats.firstOrNull { it.startsWith("image/") } ?: return null
        // For example, if only "image/png; mode=8bit" and "text/html" are offered, the result is
        // "png; mode=8bit". With no image/ type at all, it is null.
        return f.removePrefix("image/")
    }

    private fun children(e: Element, localName: String): List<Element> {
        val ret = ArrayList<Element>()
        val nodes = e.childNodes
        for (i in 0 until nodes.length) {
            val n = nodes.item(i)
            // Only direct children are checked, so a nested Layer isn't found twice; nodeName
            // covers nodes that carry no localName.
            if (n is Element && (n.localName ?: n.nodeName) == localName) ret.add(n)
        }
        return ret
    }

    private fun child(e: Element, localName: String): Element? = children(e, localName).firstOrNull()
}
