/*
 * Converts string and boolean lists to JSON text for one column and back. Room applies these
 * through the database-wide TypeConverters annotation, and in both directions null maps to null,
 * while an empty list is stored as "[]".
 */
package com.fenranix.app.data.db

import androidx.room.TypeConverter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class Converters {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @TypeConverter
    fun stringListToJson(value: List<String>?): String? =
        value?.let { json.encodeToString(ListSerializer(String.serializer()), it) }

    /**
     * Text that isn't a JSON array of strings makes decodeFromString throw rather than return
     * null, and that failure surfaces in the Room read that loads the column.
     */
    @TypeConverter
    fun jsonToStringList(value: String?): List<String>? =
        value?.let { json.decodeFromString(ListSerializer(String.serializer()), it) }

    @TypeConverter
    fun boolListToJson(value: List<Boolean>?): String? =
        value?.let { json.encodeToString(ListSerializer(Boolean.serializer()), it) }

    @TypeConverter
    fun jsonToBoolList(value: String?): List<Boolean>? =
        value?.let { json.decodeFromString(ListSerializer(Boolean.serializer()), it) }
}
