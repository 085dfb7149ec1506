package shapefile

import app.data.AttributeTable
import app.model.GeometryType
import app.model.IconShape
import app.model.Symbol
import app.project.ProjectDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StyleProviderTest {

    @After
    fun tearDown() {
        ProjectDb.current?.close()
        ProjectDb.current = null
    }

    @Test
    fun categoriesPickTheSymbolOfTheFieldValueElseTheDefault() {
        ProjectDb.openProject("Style")
        val table = AttributeTable("lyr1", "", GeometryType.POINT, arrayListOf("TYPE", "NAME"))
        table.add(null, GeometryType.POINT, arrayListOf("well", "A"))
        table.add(null, GeometryType.POINT, arrayListOf("tap", "B"))
        table.add(null, GeometryType.POINT, arrayListOf("pond", "C"))

        val style = StyleProvider("lyr1", "")
        style.defaultStyle.symbol = Symbol(IconShape.SQUARE, 1, 2, 3f)
        style.fieldName = "TYPE"
        style.labelFieldName = "NAME"
        style.categorizedStyles["well"] = CategorizedStyle("lyr1", "", "TYPE", "well", Symbol(IconShape.TRIANGLE, 10, 20, 2f), "NAME")
        style.categorizedStyles[""] = CategorizedStyle("lyr1", "", "TYPE", "", Symbol(IconShape.CIRCLE, 30, 40, 1f), "NAME")
        style.save()

        val saved = StyleProvider("lyr1", "")
        assertEquals(setOf("well", ""), saved.categorizedStyles.keys)
        assertEquals(IconShape.TRIANGLE, saved.symbolFor(table, 0).shape)
        assertEquals(10, saved.symbolFor(table, 0).lineColor)
        assertEquals(IconShape.SQUARE, saved.symbolFor(table, 1).shape)
        assertEquals("C", saved.labelFor(table, 2))

        saved.fieldName = ""
        saved.labelFieldName = ""
        assertEquals(IconShape.SQUARE, saved.symbolFor(table, 0).shape)
        assertNull(saved.labelFor(table, 0))
    }
}
