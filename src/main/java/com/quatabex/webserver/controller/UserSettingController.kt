/*
 * Reads and saves the shared notice texts together with the logged-in user's settings string, and
 * stores a user's bed range. Settings are kept in the user table and echoed to the browser as a
 * cookie.
 */
package com.quatabex.webserver.controller

import com.quatabex.webserver.component.NormalException
import com.quatabex.webserver.component.Security
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.database.ExecutorMode
import com.quatabex.webserver.entity.VSetting
import com.quatabex.webserver.entity.VUser
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import com.yanzhenjie.andserver.http.cookie.Cookie

class UserSettingController {
    fun getUserSettings(req: HttpRequest): VSetting {
        // The first row of the Config and Notice join is used; with no rows, an empty VSetting is
        // used instead.
        val list = DBConnector.query(VSetting::class, "select n.Notice, n.TodayLeave, n.TomorrowLeave \n" +
                "           from Config as c, Notice as n limit 2")
        var set = list.firstOrNull()
        if (set == null)
            set = VSetting()

        val account = Security().getCurrentUser(req)
        // Settings stays null when no user is logged in.
        set.Settings = account?.Settings
        return set
    }

    fun postSettings(req: HttpRequest, resp: HttpResponse, settings: VSetting): VSetting {
        val account = Security().getCurrentUser(req) ?: throw NormalException("请先登录.")
        // Login is checked first. Because there is no where clause, every notice row gets the new
        // texts.
        DBConnector.execute("update notice set Notice=?, TodayLeave=?, TomorrowLeave=? ",
            settings.Notice, settings.TodayLeave, settings.TomorrowLeave)
        DBConnector.execute("update user set settings=? where account=?", settings.Settings, account.Account)
        val cookie = Cookie("Settings", settings.Settings)
        // The path "/" makes the cookie go with requests to every page.
        cookie.path = "/"
        resp.addCookie(cookie)
        return settings
    }

    fun updateBedRange(user: VUser): Boolean {
        // Zero affected rows, such as for an unknown ID, throw an error instead of returning
        // false.
        if (DBConnector.execute(ExecutorMode.UPDATE, "update user set bedRange=? where id=?", user.BedRange, user.ID) <= 0)
            throw NormalException("设置床位范围失败!")
        return true
    }
}
