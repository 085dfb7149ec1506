/*
 * Feeds GetCapabilities documents to WmsCapabilities.parse as byte streams and checks the layers
 * it returns for WMS 1.3.0 and 1.1.1. Only layers with a Name are returned; the unnamed root layer
 * contributes only its CRS list.
 */
package app.wms

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WmsCapabilitiesTest {

    private fun parse(xml: String) = WmsCapabilities.parse(xml.byteInputStream())

    @Test
    fun readsNamedLayersOfVersion130WithInheritedCrs() {
        val layers = parse(
            """<?xml version="1.0"?>
            <WMS_Capabilities version="1.3.0" xmlns="http://www.opengis.net/wms">
              <Capability>
                <Request><GetMap><Format>image/jpeg</Format><Format>image/png</Format></GetMap></Request>
                <Layer><Title>Root</Title><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS>
                  <Layer><Name>rivers</Name><Title>Rivers</Title></Layer>
                  <Layer><Name>wards</Name></Layer>
                </Layer>
              </Capability>
            </WMS_Capabilities>"""
        )
        // The root layer has a Title but no Name, so it is not listed.
        assertEquals(listOf("rivers", "wards"), layers.map { it.name })
        // wards has no Title, so its name is used as its title.
        assertEquals(listOf("Rivers", "wards"), layers.map { it.title })
        // Neither child lists a CRS, so both take the root's; of 4326 and 3857, the layer gets
        // 3857.
        assertEquals(3857, layers[0].srid)
        // Of the jpeg and png formats that GetMap offers, png is chosen and stored without its
        // image/ prefix.
        assertEquals("png", layers[0].format)
        assertEquals("1.3.0", layers[0].version)
    }

    @Test
    fun readsVersion111SrsList() {
        val layers = parse(
            """<WMT_MS_Capabilities version="1.1.1"><Capability>
                 <Request><GetMap><Format>image/gif</Format></GetMap></Request>
                 <Layer><Name>dem</Name><Title>DEM</Title><SRS>EPSG:32645 EPSG:4326</SRS></Layer>
               </Capability></WMT_MS_Capabilities>"""
        )
        // Version 1.1.1 uses SRS, here a single element holding a space-separated list; of 32645
        // and 4326, the layer gets 4326.
        assertEquals(4326, layers.single().srid)
        assertEquals("gif", layers.single().format)
        assertEquals("1.1.1", layers.single().version)
    }
}
