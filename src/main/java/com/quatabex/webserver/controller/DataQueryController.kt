/*
 * Answers a records query: the optional begin date, end date and document ID are checked or
 * defaulted, put into a fixed SQL text over v_dataQuery, and run through DBConnector.query. The
 * returned DataTable holds at most 100 rows.
 */
package com.quatabex.webserver.controller

import com.quabenex.database.DataTable
import com.quatabex.webserver.component.NormalException
import com.quatabex.webserver.database.DBConnector

class DataQueryController {

    fun query(params: QueryParameters): DataTable {
        // A missing or empty begin date becomes 1970-01-01, so the lower bound filters nothing
        // out. A given value must match the whole pattern of four, two and two digits joined by
        // hyphens, or NormalException is thrown.
        val beginTime = if (params.BeginTime.isNullOrEmpty()) "1970-01-01" else {
            if (!"\\d{4}-\\d{2}-\\d{2}".toRegex().matches(params.BeginTime ?: ""))
                throw NormalException("BeginTime日期时间格式错误!")
            params.BeginTime
        }
        // The end date defaults to 2199-01-01. The SQL appends 23:59:59 to it, so the whole end
        // day counts: EndTime 2024-05-01 takes updates up to 2024-05-01 23:59:59.
        val endTime = if (params.EndTime.isNullOrEmpty()) "2199-01-01" else {
            if (!"\\d{4}-\\d{2}-\\d{2}".toRegex().matches(params.EndTime ?: ""))
                throw NormalException("EndTime日期时间格式错误!")
            params.EndTime
        }
        // Whitespace and single quotes are stripped. An empty ID becomes "", which makes the
        // ''='@docId' branch true and turns off the ID filter.
        val docId = if (params.PatientDocID.isNullOrEmpty()) "" else {
            params.PatientDocID?.replace("\\s+".toRegex(), "")?.replace("'", "")
        }
        var sql = """ select 病案号, 住院号, 姓名, 年龄, 性别, 床号, 
    药物 药品名称,
    预置量 || 'ml' 预置量,
    累计量 || 'ml' 累积量, 
    滴速 || 'd/min' 输液速度,
    状态, 
    strftime('%Y-%m-%d %H:%M:%S', 起始时间, '+8 hours') 起始时间, 
    (时长 / 3600) || '小时' || (时长 % 3600 / 60) || '分' 输液时长,
    (总时长 / 3600) || '小时' || (总时长 % 3600 / 60) || '分' 输液总时长,
    总累计量 || 'ml' 总累计量  
    from v_dataQuery
    where (strftime('%s', [更新时间], '+8 hours') between strftime('%s', '@beginDate') and strftime('%s', '@endDate 23:59:59')) 
    and (ifnull([病案号],'')='@docId' or ''='@docId') limit 100 """.replace(
            "@beginDate", beginTime!!, true
        ).replace("@endDate", endTime!!, true)
        sql = sql.replace("@docId", docId!!, true)
        // The update time is shifted by eight hours before it is compared with the bounds.
        return DBConnector.query(sql)
    }

    /**
     * Every field is nullable with a null default, so any subset may be sent; query treats null
     * and empty alike.
     */
    data class QueryParameters(
        var BeginTime: String? = null,
        var EndTime: String? = null,
        var PatientDocID: String? = null
    )

}
