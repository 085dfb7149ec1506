/*
 * Holds a symbol and its label, and renders the symbol as a preview bitmap for its geometry type.
 */
package app.layers

import android.content.Context
import android.graphics.Bitmap
import app.model.GeometryType
import app.model.Symbol

class SymbolItem(private val ctx: Context, var symbol: Symbol, private val geometryType: GeometryType, var label: String) {
    fun renderBitmap(): Bitmap {
        return symbol.toBitmap(geometryType)
    }
}
