/*
 * Holds results as column names plus rows in that column order, and turns rows into name-to-value
 * maps.
 */
package com.quabenex.database

class DataTable{
    var columnNames: MutableList<String>? = null
    var rows: MutableList<MutableList<Any?>> = mutableListOf()

    fun row(index: Int) : HashMap<String,Any?> {
        val hashMap = hashMapOf<String, Any?>()
        // columnNames must be set before this runs, and a repeated name keeps the later column's
        // value.
        columnNames!!.forEachIndexed { i, name ->
            hashMap[name] = rows[index][i]
        }
        return hashMap
    }

    fun maps() : MutableList<HashMap<String,Any?>> {
        val list = mutableListOf<HashMap<String,Any?>>()
        for(i in  0 until rows.size)
            list.add(row(i))
        return list
    }
}
