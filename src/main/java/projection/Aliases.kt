/*
 * Lets projection code use these geodesy types without importing their package.
 */
package projection

/** PointInfoFragment's names for the geodesy of app.geo.projection. */
typealias GeoMath = app.geo.projection.GeoMath
typealias UtmProjection = app.geo.projection.UtmProjection
