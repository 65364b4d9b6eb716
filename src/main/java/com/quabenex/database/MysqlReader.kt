/*
 * Runs SQL on a MySQL server through JDBC and copies each result into a DataTable. Every query
 * first calls connect, which reuses conn or starts a ConnectionCreatorThread and polls until it
 * connects, fails or 8000 ms pass. conn and connectError are written by that thread and read by
 * the caller, so both are @Volatile. The statement is then prepared, bound in the vararg form,
 * executed, and closed by createDataTable once its rows are copied.
 */
package com.quabenex.database

import java.sql.Connection
import java.sql.Date
import java.sql.Driver
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Time
import java.sql.Types

class MysqlReader(private val url: String, private val account: String, private val password: String) {

    @Volatile
    var conn: Connection? = null
    /** Why the last connection attempt failed, if it did. */
    @Volatile
    private var connectError: Exception? = null
    /**
     * Loading the driver class when the reader is built lets DriverManager find it later in
     * ConnectionCreatorThread, and construction throws if the class is absent.
     */
    val driver =  Class.forName("com.mysql.jdbc.Driver").newInstance() as Driver


    fun query(sql: String, vararg args: Any?) : DataTable{
        return createDataTable(executeQuery(sql, *args))
    }

    /**
     * A call with no arguments picks this overload, so the SQL runs with nothing bound.
     */
    fun query(sql: String) : DataTable {
        return createDataTable(executeQuery(sql))
    }

    private fun executeQuery(sql: String): ResultSet {
        connect(url, account, password, 8000)
        // If conn is still null, the call throws with connectError as the cause, which is null
        // after a timeout. A failed execute closes the statement before rethrowing, while a
        // successful one leaves it open for createDataTable.
        return conn?.prepareStatement(sql)?.run { try { executeQuery() } catch (e: SQLException) { close(); throw e } } ?: throw SQLException("Mysql Connection failed!", connectError)
    }

    private fun executeQuery(sql: String, vararg args: Any?): ResultSet {
        connect(url, account, password, 8000)
        conn?.prepareStatement(sql)?.run {
            // JDBC placeholders count from 1, so argument i binds to index i+1.
            args.forEachIndexed { i, arg ->
                val index = i+1
                when (arg) {
                    null ->setNull(index, Types.NULL)
                    is Boolean ->setBoolean(index, arg)
                    is Byte ->setByte(index, arg)
                    is Short ->setShort(index, arg)
                    is Int ->setInt(index, arg)
                    is Long ->setLong(index, arg)
                    is Double -> setDouble(index, arg)
                    is Float ->setFloat(index, arg)
                    is Date ->setDate(index, arg)
                    is Time ->setTime(index, arg)
                    is String -> setString(index, arg)
                    is CharSequence -> setString(index, arg.toString())
                    else -> setObject(index, arg.toString())
                }
            }
            return try { executeQuery() } catch (e: SQLException) { close(); throw e }
        }
        // Reached only when conn is null after connect.
        throw SQLException("Mysql Connection failed!", connectError)
    }

    // Closing the statement also closes its result set.
    private fun createDataTable(rs: ResultSet): DataTable = rs.statement.use {
        val dataTable = DataTable()
        dataTable.columnNames = mutableListOf()
        dataTable.rows= mutableListOf()
        // Metadata columns are 1-based, so position i is read at i+1, which keeps names aligned
        // with row values.
        for (i in 0 until rs.metaData.columnCount)
            dataTable.columnNames?.add(rs.metaData.getColumnName(i+1))
        while (rs.next()){
            val mutableList = mutableListOf<Any?>()
            for(i in  1 .. rs.metaData.columnCount)
                mutableList.add(rs.getObject(i))
            dataTable.rows.add(mutableList)
        }
        dataTable
    }

    /**
     * An existing conn is reused. Otherwise a thread opens it while this one polls every 10 ms for
     * up to timeout ms, or until the attempt fails. That thread may still set conn after the wait
     * ends, so a later call can find it.
     */
    private fun connect(url: String, account: String, password: String, timeout: Int): Boolean {
        if (conn == null) {
            // Cleared so that an earlier failure does not end this wait at once.
            connectError = null
            ConnectionCreatorThread(url, account, password).start()
            val start = System.currentTimeMillis()
            // For example, a failure after 30 ms ends the loop through connectError, while no
            // answer within 8000 ms returns false with conn still null.
            while ((conn == null) && connectError == null && (System.currentTimeMillis() - start) < timeout)
                Thread.sleep(10)
        }
        return conn != null
    }

    inner class ConnectionCreatorThread(private val url: String, private val account: String,
                                        private val password: String): Thread() {
        override fun run() {
            // A failure leaves conn null and ends the caller's wait with its cause.
            conn = try{
                DriverManager.getConnection(url, account, password)
            }catch (e: Exception){
                connectError = e
                null
            }
        }
    }
}
