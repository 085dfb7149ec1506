/*
 * Calls SearchSuggestionProvider.query directly with a search-suggestion URI and collects the
 * SUGGEST_COLUMN_INTENT_DATA value of every row. Coordinate text gives GEO entries even with no
 * project open, while feature names match only after a project is opened and features are saved.
 */
package np.com.softwel.nwash_wq

import android.app.SearchManager
import android.database.Cursor
import android.net.Uri
import app.model.Feature
import app.model.GeometryType
import app.model.Layer
import app.model.Symbol
import app.project.ProjectDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchSuggestionProviderTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    private fun data(c: Cursor): List<String> {
        val out = ArrayList<String>()
        // getColumnIndexOrThrow fails the test if the provider returns no intent-data column. The
        // loop starts before the first row and reads until moveToNext returns false.
        val i = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)
        while (c.moveToNext()) out.add(c.getString(i))
        return out
    }

    private fun query(text: String) = SearchSuggestionProvider()
        .query(Uri.parse("content://search/${SearchManager.SUGGEST_URI_PATH_QUERY}/" + Uri.encode(text)), null, null, null, null)

    @Test
    fun suggestsCoordinatesAndMatchingFeatures() {
        // "27.7, 85.3", with a space, comes back as "GEO||27.7,85.3". Four numbers come back in
        // the order they were given.
        assertEquals(listOf("GEO||27.7,85.3"), data(query("27.7, 85.3")))
        assertEquals(listOf("GEO||85.2,27.6,85.4,27.8"), data(query("85.2,27.6,85.4,27.8")))

        ProjectDb.openProject("Search")
        val layer = Layer.create("Wells", GeometryType.POINT, Symbol.defaultSymbol(), false)
        Layer.add(layer)
        val well = Feature(layerId = layer.uuid, name = "Tube Well 7")
        well.save()
        Feature(layerId = layer.uuid, name = "Spring").save()
        // "well" matches "Tube Well 7" regardless of case but not "Spring", and "river" matches
        // nothing.
        assertEquals(listOf("FEATURE||" + well.uuid), data(query("well")))
        assertEquals(emptyList<String>(), data(query("river")))
    }
}
