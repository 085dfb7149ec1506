package app.features

/** The draw menu's names for the feature model, which lives in app.model. */
typealias Feature = app.model.Feature
typealias GeometryType = app.model.GeometryType
typealias Layer = app.model.Layer
