/*
 * Opens the right symbol editor for a geometry type and forwards its result to a single
 * SymbolListener. Points use PointSymbolDialog, whose result may be null. Lines and polygons share
 * LayerSymbolDialog. showPolygonSymbolPicker always opens the polygon editor with isGeoJson set.
 */
package dialogs

import androidx.fragment.app.FragmentManager
import app.model.GeometryType
import app.model.Symbol

object SymbolDialogs {

    fun showSymbolPicker(fm: FragmentManager, geometryType: GeometryType, symbol: Symbol, listener: SymbolListener) {
        // Anything not POINT, including LINE and any other type, goes to LayerSymbolDialog.
        if (geometryType == GeometryType.POINT) {
            val dialog = PointSymbolDialog()
            dialog.setSymbol(symbol)
            dialog.setOnSymbolSelectedListener(object : PointSymbolDialog.OnSymbolSelectedListener {
                override fun onSymbolSelected(symbol: Symbol?) {
                    listener.onSymbolSelected(symbol)
                }
            })
            dialog.show(fm, "")
        }
        else {
            val dialog = LayerSymbolDialog()
            dialog.setListener(object : LayerSymbolDialog.SymbolListener {
                override fun onSymbolChanged(symbol: Symbol) {
                    listener.onSymbolSelected(symbol)
                }
            })
            // True only for POLYGON, so every other non-point type is edited as a line.
            dialog.isPolygon = geometryType == GeometryType.POLYGON
            dialog.symbol = symbol
            dialog.show(fm, "")
        }
    }

    fun showPolygonSymbolPicker(fm: FragmentManager, symbol: Symbol, listener: SymbolListener) {
        val dialog = LayerSymbolDialog()
        dialog.setListener(object : LayerSymbolDialog.SymbolListener {
            override fun onSymbolChanged(symbol: Symbol) {
                listener.onSymbolSelected(symbol)
            }
        })
        // Differs from the POLYGON branch of showSymbolPicker only by this flag.
        dialog.isGeoJson = true
        dialog.isPolygon = true
        dialog.symbol = symbol
        dialog.show(fm, "")
    }


    public interface SymbolListener {
        fun onSymbolSelected(symbol: Symbol?)
    }
}
