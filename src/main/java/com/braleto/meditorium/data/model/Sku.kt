package com.braleto.meditorium.data.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * A product id that the store asks Play Billing about.
 */
@DatabaseTable(tableName = "sku")
class Sku(@DatabaseField(id = true) var name: String = "")
