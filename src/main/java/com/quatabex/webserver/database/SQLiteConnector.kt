/*
 * Runs SQL against an Android SQLite database named by the caller and maps query results to
 * objects or a DataTable. Each execute or query call that takes SQL text builds a new DBHelper,
 * opens the database, and closes it before returning. On first open, the helper runs the create
 * and insert scripts from assets. Writes compile a statement, bind each argument by its type and
 * run it in the chosen ExecutorMode. Reads pass the arguments as strings to rawQuery and hand the
 * cursor to SQLiteEntityCreator, and failures are rethrown as SQLException carrying the SQL text.
 */
package com.quatabex.webserver.database

import android.content.Context
import android.content.res.AssetManager
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import com.quabenex.database.DataTable
import com.quabenex.database.SQLiteEntityCreator
import com.quabenex.framework.ExceptionTracer
import java.io.IOException
import java.nio.charset.Charset
import kotlin.reflect.KClass

class SQLiteConnector(private val context: Context, private val name:String){

    /**
     * The schema version is fixed at 1; onCreate runs when the database file has no version yet.
     */
    private class DBHelper(private val context: Context, name:String):SQLiteOpenHelper(context, name, null, 1){
        override fun onCreate(database: SQLiteDatabase){
            initialize(database)
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion:Int){
            // A missing or unreadable asset yields null, so the upgrade does nothing.
            val text = readTextFileFromAssets("db/upgrade.sql", "UTF8") ?: return
            if (!database.isOpen) return
            // Statements are split at every ';', so the scripts must not hold ';' inside literals
            // or trigger bodies.
            val sqls = text.split(";").toTypedArray()
            for (sql in sqls){
                // Trimming removes whitespace and control characters, and the length check skips
                // empty pieces. For example, "CREATE TABLE a(x);\n" splits into "CREATE TABLE
                // a(x)" and "\n"; the second trims to "" and is skipped.
                val cleanSql = sql.trim { it <= ' ' }
                if(cleanSql.length > 1){
                    // Statements with placeholders get the new and old version as bind arguments.
                    if (cleanSql.contains('?')) database.execSQL(cleanSql, arrayOf(newVersion, oldVersion))
                    else database.execSQL(cleanSql)
                }
            }
        }

        private fun initialize(database: SQLiteDatabase) {
            // The create script runs first so that the inserts find their tables.
            executeAssetsSqlFile(database,"db/create.sql")
            executeAssetsSqlFile(database,"db/insert.sql")
        }

        private fun executeAssetsSqlFile(database: SQLiteDatabase, fileName: String) {
            val text = readTextFileFromAssets(fileName, "UTF8") ?: return
            if (!database.isOpen) return
            val sqls = text.split(";").toTypedArray()
            for (sql in sqls) {
                val cleanSql = sql.trim { it <= ' ' }
                if(cleanSql.length > 1){
                    database.execSQL(cleanSql)
                }
            }
        }

        /**
         * On IOException the error is logged and null is returned, which callers treat as nothing
         * to run.
         */
        fun readTextFileFromAssets(path: String, encoding: String): String? {
            try {
                val assetsStream = context.assets.open(path, AssetManager.ACCESS_UNKNOWN)
                val buffer = ByteArray(assetsStream.available())
                assetsStream.read(buffer)
                assetsStream.close()
                return String(buffer, Charset.forName(encoding));
            } catch (exception: IOException) {
                ExceptionTracer.output(DBHelper::class.java.simpleName, exception, 10)
            }
            return null
        }
    }

    /**
     * Runs in NONE mode, so no row ID or count is produced.
     */
    fun execute(sql:String?, vararg args:Any?){
        execute(ExecutorMode.NONE, sql, *args)
    }

    /**
     * Returns the new row ID for INSERT, the affected row count for UPDATE or DELETE, and 0 for
     * NONE or a null mode.
     */
    fun execute(mode: ExecutorMode?, sql:String?, vararg args:Any?):Long{
        val database = DBHelper(context, name).writableDatabase
        // Both are closed also when compiling, binding or running fails.
        return database.use { database.compileStatement(sql).use { statement ->
            bindArgs(statement, *args)
            tryExecute(statement, mode)
        } }
    }

    private fun tryExecute(statement: SQLiteStatement, mode:ExecutorMode?):Long{
        try {
            return execute(statement, mode)
        } catch (exception:Exception) {
            // The new exception keeps only the message and the statement text, not the original
            // cause.
            throw SQLException(exception.message + "\n" + "\t sql = " + statement.toString())
        }
    }

    /**
     * For example, an UPDATE that changes 3 rows returns 3.
     */
    fun execute(statement: SQLiteStatement, mode:ExecutorMode?):Long{
        var index:Long = 0
        when(mode){
            ExecutorMode.NONE -> {
                statement.execute()
            }
            ExecutorMode.INSERT -> {
                index = statement.executeInsert()
            }
            ExecutorMode.UPDATE -> {
                index = statement.executeUpdateDelete().toLong()
            }
            ExecutorMode.DELETE -> {
                index = statement.executeUpdateDelete().toLong()
            }
            else -> {
            }
        }
        // The statement is closed here, so a caller cannot reuse it after this returns.
        statement.close()
        return index
    }

    private fun bindArgs(statement: SQLiteStatement, vararg args:Any?):String{
        // SQL parameters are 1-based, so args[0] binds to ?1; the loop walks from the last
        // argument to the first.
        for (index in args.size - 1 downTo 0){
            try {
                bindArg(statement, index + 1, args[index])
            }catch (exception: ClassCastException){
                // The reported index is the zero-based argument position.
                throw ClassCastException(exception.message + String.format("\n\t" + "statement=%s \n\t" + "Arg index=%d.", statement, index))
            }
        }
        // The returned text has its leading "SQLite...:" prefix removed; execute ignores it.
        return statement.toString().replace("^SQLite\\w+:".toRegex(),"")
    }

    private fun bindArg(statement:SQLiteStatement, index:Int, arg:Any?){
        // Int and Long bind as INTEGER and Float as the double of its decimal text, so 36.8f stores
        // 36.8. Any other type binds as its toString() text.
        when(arg){
            null -> statement.bindNull(index)
            is Int -> statement.bindLong(index, arg.toLong())
            is Long -> statement.bindLong(index, arg)
            is Float -> statement.bindDouble(index, arg.toString().toDouble())
            is Double -> statement.bindDouble(index, arg)
            is ByteArray -> statement.bindBlob(index, arg)
            is String -> statement.bindString(index, arg)
            else -> statement.bindString(index, arg.toString())
        }
    }

    fun query(cls:KClass<*>, sql:String, vararg args:Any?):List<*>{
        val database = DBHelper(context, name).readableDatabase
        // Both the cursor and the database close when the block ends, so mapping must finish
        // inside it.
        return database.use { tryQuery(database, sql, convert(*args)).use { cursor -> SQLiteEntityCreator().create(cursor, cls) } }
    }

    /**
     * rawQuery accepts only strings, so 5 becomes "5" and true becomes "true", while null stays
     * null.
     */
    private fun convert(vararg args:Any?):Array<out String?>{
        val answer = arrayOfNulls<String>(args.size)
        for (index in 0 until answer.size){
            answer[index] = args[index]?.toString()
        }
        return answer
    }

    fun query(sql:String, vararg args:Any?):DataTable{
        val database = DBHelper(context, name).readableDatabase
        // Same as the class-based query, but the rows come back as a DataTable.
        return database.use { tryQuery(database, sql, convert(*args)).use { cursor -> SQLiteEntityCreator().create(cursor) } }
    }

    private fun tryQuery(database:SQLiteDatabase, sql:String, args:Array<out String?>):Cursor{
        try {
            return database.rawQuery(sql, args)
        } catch (exception:Exception) {
            throw SQLException(exception.message + " \n" + "\t sql = " + sql)
        }
    }
}
