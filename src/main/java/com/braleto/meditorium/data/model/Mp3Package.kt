package com.braleto.meditorium.data.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A chapter package, sold under the product id [sku]; the store shows its title and size.
 */
@DatabaseTable(tableName = "mp3_package")
class Mp3Package(
    @DatabaseField(id = true) var sku: String = "",
    @DatabaseField var title: String = "",
    @DatabaseField var size: Long = 0
)
