/*
 * Holds one SQLiteConnector that initialize creates, and sends every query and statement through
 * it. Any call made before initialize fails with a NullPointerException from the !! on instance.
 * Query and execute failures are passed to ExceptionTracer.output and then rethrown as
 * ServerInternalException with the original message, so callers deal with one exception type. The
 * queryOne variants run the full query and keep only the first row. execute(Array) runs a script
 * line by line.
 */
package com.quatabex.webserver.database

import android.content.Context
import com.quabenex.database.DataTable
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.R
import com.yanzhenjie.andserver.error.ServerInternalException
import kotlin.reflect.KClass

/**
 * SQLite数据库访问类
 */
object DBConnector {
    private var instance: SQLiteConnector? = null
    private var context: Context? = null

    /**
     * context must be non-null. The trailing "select 1" makes a connection that cannot be queried
     * throw here, not on the first request.
     */
    fun initialize(context: Context?) {
        this.context = context
        instance = SQLiteConnector(context!!, context.getString(R.string.db_file_name))
        query("select 1")
    }

    fun <T: Any> query(type: KClass<T>, sql: String, vararg params: Any?): List<T> {
        try {
            return instance!!.query(type, sql, *params) as List<T>
        } catch (ex: Exception) {
            ExceptionTracer.output(instance!!, ex, 10)
            throw ServerInternalException(ex.localizedMessage)
        }
    }

    /**
     * Because T is reified, callers can write query<Config>(sql) and the KClass is supplied for
     * them.
     */
    inline fun <reified T: Any> query(sql: String, vararg params: Any?): List<T> {
        return query(T::class, sql, *params)
    }

    fun query(sql: String, vararg params: Any?): DataTable {
        try {
            return instance!!.query(sql, *params)
        } catch (ex: Exception) {
            ExceptionTracer.output(instance!!, ex, 10)
            throw ServerInternalException(ex.localizedMessage)
        }
    }

    fun queryOne(sql: String, vararg params: Any?): HashMap<String, Any?>? {
        // An empty result gives null. With several rows only row 0 is returned, but all of them
        // are still fetched.
        return query(sql, *params).run { if (rows.size == 0) null else row(0) }
    }

    inline fun <reified T : Any> queryOne(sql: String, vararg params: Any?): T? {
        return query(T::class, sql, *params).run { if (isEmpty()) null else get(0) }
    }

    fun <T : Any> queryOne(clazz: KClass<T>, sql: String, vararg params: Any?): T? {
        return query(clazz, sql, *params).run { if (isEmpty()) null else get(0) }
    }

    fun execute(mode: ExecutorMode?, sql: String?, vararg params: Any?): Long {
        try {
            return instance!!.execute(mode, sql, *params)
        } catch (ex: Exception) {
            ExceptionTracer.output(instance!!, ex, 10)
            throw ServerInternalException(ex.localizedMessage)
        }
    }

    /**
     * Uses ExecutorMode.NONE when the caller does not pick a mode.
     */
    fun execute(sql: String?, vararg params: Any?): Long {
        return execute(ExecutorMode.NONE, sql, *params)
    }

    /**
     * Returns the number of lines run, not the number of rows affected. An exception stops the
     * loop, and lines already run are not undone here.
     */
    fun execute(sqlLines: Array<String>): Int {
        var count = 0
        for (line in sqlLines) {
            // 跳过空行及过短的语句
            if (line.trim().length <= 2) continue
            // Lowercasing is used only for the prefix test; the original line is what runs. For
            // example, "  SELECT 1" becomes "select 1" and goes to query, while "select*" has no
            // space after select and goes to execute.
            val sql = line.trim().toLowerCase()
            if (sql.startsWith("select ")) {
                query(line)
            } else {
                execute(line)
            }
            count++
        }
        return count
    }
}
