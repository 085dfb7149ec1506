/*
 * Names another part of the code uses for these map types.
 */
package app.map

/** AttributeListFragment's names for the map controller and its line and area overlays. */
typealias MapLayer = MapController
typealias MapPolyline = PolylineOverlay
typealias MapPolygon = PolygonOverlay
