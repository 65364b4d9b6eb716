/*
 * Reads an Android Cursor into a DataTable or into objects of a Kotlin class. Both paths call
 * moveToNext from the cursor's current position and read each row through createOneRow, which maps
 * column names to values typed by getValue. The class path matches constructor parameters to
 * columns by exact name, or by the column name without its non-leading underscores. It converts
 * numbers with fit and builds each object with callBy.
 */
package com.quabenex.database

import android.annotation.SuppressLint
import android.database.Cursor
import kotlin.reflect.KClass
import kotlin.reflect.KParameter

class SQLiteEntityCreator {
    fun create(cur: Cursor): DataTable {
        val result = DataTable()
        while (cur.moveToNext()) {
            // Names come from the first row, so an empty cursor leaves columnNames null.
            if (result.columnNames == null) {
                result.columnNames = createColumnNames(cur)
            }
            val map = createOneRow(cur)
            val mutableList = mutableListOf<Any?>()
            (result.columnNames ?: mutableListOf()).forEach {
                // Values are looked up by name, so when a column name repeats, every copy gets the
                // last column's value.
                mutableList.add(map[it])
            }
            result.rows.add(mutableList)
        }
        return result
    }

        private fun createColumnNames(cur: Cursor): MutableList<String> {
            val columnNames = mutableListOf<String>()
            for (i in 0 until cur.columnCount)
                columnNames.add(cur.getColumnName(i))
            return columnNames
        }


        private fun createOneRow(cur: Cursor): HashMap<String, Any?> {
            val map = hashMapOf<String, Any?>()
            for (i in 0 until cur.columnCount) {
                map[cur.getColumnName(i)] = getValue(cur, i)
            }
            return map
        }


    /**
     * Create a list of an entity from the SQLiteCursor, one per row,
     * using the first constructor of the entity class
     */
    fun create(cur: Cursor, cls: KClass<*>): List<Any?> {
        // Each row becomes one object; errors from the constructor call propagate, and a
        // NoSuchMethodException is rethrown with the class name added.
        val list = mutableListOf<Any?>()
        while (cur.moveToNext()){
           list += createOneClassFromOneRow(cur, cls)
        }
        return list
    }

    private fun createOneClassFromOneRow(cur: Cursor, cls: KClass<*>): Any? {
        return try {
            // Throws NoSuchElementException when the class exposes no constructor.
            val constructor = cls.constructors.first()
            val mutableMap = mutableMapOf<KParameter, Any?>()
            val fields = createOneRow(cur)

            for (param in constructor.parameters) {
                if (fields.containsKey(param.name)) {
                    mutableMap[param] = fit(fields[param.name], param)
                    continue
                }
                // A required parameter with no exact match is given null, which a later underscore
                // match may replace. An optional one stays absent, so its default applies unless
                // that match is found.
                if (!param.isOptional)
                    mutableMap[param] = null

                // Matching is case-sensitive: column first_name becomes firstname, which fits a
                // parameter named firstname but not firstName.
                val name = getMapName(param.name, fields)
                if (name != null) {
                    mutableMap[param] = fit(fields[name], param)
                }
            }
            if(constructor.parameters.isEmpty()) constructor.call()
            else constructor.callBy(mutableMap)
        } catch (e: NoSuchMethodException) {
            throw NoSuchMethodException("${e.message}\t ${cls.simpleName} Constructor()")
        }
    }
    /** A number takes the parameter's own number type, so any column fits an Int, Long, Float or Double. */
    private fun fit(value: Any?, param: KParameter): Any? = if (value !is Number) value else when (param.type.classifier) {
        // A Long outside Int range keeps only its low 32 bits here.
        Int::class -> value.toInt()
        Long::class -> value.toLong()
        Float::class -> value.toFloat()
        Double::class -> value.toDouble()
        else -> value
    }

    private fun getMapName(name: String?, fields: HashMap<String, Any?>): String? {
        for (i in fields.keys) {
            // The regex drops every underscore except one at the start, so _user_id becomes
            // _userid.
            if (i.contains('_') && name == i.replace("(?!^)_".toRegex(), ""))
                return i
        }
        return null
    }
        @SuppressLint("Range")
        private fun getValue(cur: Cursor, index: Int): Any? {
            // INTEGER columns come back as Int, or as Long when the value needs 64 bits, and FLOAT
            // columns as Double. A NULL column gives null.
            return when (cur.getType(index)) {
                Cursor.FIELD_TYPE_BLOB -> cur.getBlob(index)
                Cursor.FIELD_TYPE_FLOAT -> cur.getDouble(index)
                Cursor.FIELD_TYPE_STRING -> cur.getString(index)
                // For example, 5 becomes Int 5, while 3000000000 stays a Long because its Int
                // round trip changes it.
                Cursor.FIELD_TYPE_INTEGER -> cur.getLong(index).let { if (it.toInt().toLong() == it) it.toInt() else it }
                else -> null
            }
        }
}
