package features

/** RecordPointFragment's names for the feature model, which lives in app.model. */
typealias AdditionalData = app.model.AdditionalData
typealias Feature = app.model.Feature
typealias GeometryType = app.model.GeometryType
typealias Layer = app.model.Layer
typealias MediaType = app.model.MediaType
