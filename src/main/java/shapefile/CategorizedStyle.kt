package shapefile

import app.model.Symbol

/**
 * The symbol of the features of a table whose field fieldName has the given value (the default
 * style of the table has no value). labelFieldName names the field shown as label ("" for none).
 */
class CategorizedStyle(
    val sourceName: String,
    val tableName: String,
    val fieldName: String,
    val value: String?,
    var symbol: Symbol,
    var labelFieldName: String,
)
