/*
 * Base for attribute fragments: holds a layer id and an attribute editor, and requires input
 * toggling and point saving.
 */
package ui.attribute

import androidx.fragment.app.Fragment
import antenna.GeoPoint
import app.ui.AttributeListFragment
import app.model.AdditionalData

abstract class BaseAttributeFragment: Fragment() {
    var layerId: String = ""
    var editor: AttributeListFragment? = null
    abstract fun setInputEnabled(enabled: Boolean)
    abstract fun savePoint(pt: GeoPoint, additionalData: AdditionalData?): Boolean
}
