/*
 * Handles account actions over Security and DBConnector: activation-gated registration, login,
 * logout, session checks and user lookups from the v_user view. Failures throw NormalException
 * with a user-facing message instead of returning false.
 */
package com.quatabex.webserver.controller

import com.quatabex.webserver.common.Activator
import com.quatabex.webserver.component.NormalException
import com.quatabex.webserver.component.Security
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.entity.User
import com.quatabex.webserver.entity.VUser
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse

class LoginController {
    fun register(deviceCode: String, activationCode: String): Boolean {
        // The activation pair is checked first, so an invalid pair never reaches
        // Security.register.
        if (!Activator.validate(deviceCode, activationCode))
            throw NormalException("注册失败！")

        return Security().register(deviceCode, activationCode)
    }

    fun login(request: HttpRequest, response: HttpResponse, account: String, password: String, expiry: Long): String {
        val security = Security()      // 验证用户登入信息与权限
        // Security takes an Int, and toInt keeps only the low 32 bits, so a Long expiry beyond Int
        // range wraps.
        if (!security.login(request, response, account, password, expiry.toInt()))
            throw NormalException("登入失败！")

        return "登入成功！"
    }

    fun logout(request: HttpRequest, response: HttpResponse): String {
        val security = Security()
        if (!security.logout(request, response))
            throw NormalException("安全登出失败！")

        return "安全登出成功！"
    }

    fun loginChecked(request: HttpRequest): Boolean {
        val security = Security()
        // The request counts as logged in if either the session check passes or a current user can
        // be resolved.
        return security.inspectSession(request) || security.getCurrentUser(request) != null
    }

    fun getCurrentUser(request: HttpRequest): VUser? {
        return Security().getCurrentUser(request)
    }

    fun getOneUser(user: User): VUser? {
        // Only Account is matched; the result is null when no row matches.
        return DBConnector.queryOne(VUser::class, "select * from v_user where account =?", user.Account)
    }

    fun getUserList(): List<VUser> {
        return DBConnector.query(VUser::class, "select * from v_user")
    }
}
