/*
 * Gives every entry of the layer list one shared visibility flag.
 */
package app.model

/**
 * An entry of the layer list: a feature layer or an external layer.
 */
interface LayerItem {
    var isVisible: Boolean
}
