package coords

/** PointInfoFragment's name for the WGS84 position, app.geo.LatLng. */
typealias LatLng = app.geo.LatLng
