/*
 * Handles a login by reading three required parameters, Account, Password and Expiry, converting
 * them, and passing them with the request and response to LoginController.login. The String it
 * returns becomes the response body. Each parameter is checked before it is converted: a missing
 * value raises ParamMissingException naming that parameter, and a failed conversion raises
 * ParamValidateException wrapping the cause. The checks run in the order Account, Password, Expiry
 * and stop at the first failure. The controller is therefore reached only when all three are
 * present and Expiry parses as a long.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.util.StringUtils;

import java.io.IOException;
import java.util.Map;

public final class LoginControllerLoginHandler extends MappingHandler {
    /**
     * Controller received at construction; it is cast to LoginController in onHandle, so it must
     * be that type.
     */
    private Object mHost;

    public LoginControllerLoginHandler(Object controller, Mapping mapping, Addition addition, boolean validate) {
        super(controller, mapping, addition, null);
        this.mHost = controller;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response) throws IOException {
        final Context mContext = (Context)request.getAttribute("android.context");
        String mHttpPath = request.getPath();
        HttpMethod mHttpMethod = request.getMethod();
        Object objConverter = request.getAttribute("http.message.converter");
        MessageConverter mConverter = null;
        if (objConverter != null && objConverter instanceof MessageConverter){
            mConverter = (MessageConverter)objConverter;
        }

        MultipartRequest mMultipartRequest = null;
        if (request instanceof MultipartRequest) {
            mMultipartRequest = (MultipartRequest)request;
        }

        RequestBody mRequestBody = null;
        if (mHttpMethod.allowBody()) {
            mRequestBody = request.getBody();
        }

                                        Map<String, String> mPathVariable = getPathVariable(mHttpPath);
        // StringUtils.isEmpty counts both an absent parameter (null) and an empty value as
        // missing, so a client gets the same named error in either case.
        if (StringUtils.isEmpty(request.getParameter("Account"))) {
                    throw new ParamMissingException("Account");
        }

        String account;
        try {
            // The value is already a non-null String at this point, so this conversion does not
            // throw in practice; any Throwable would still be reported as ParamValidateException.
            account = String.valueOf(request.getParameter("Account"));
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        if (StringUtils.isEmpty(request.getParameter("Password"))) {
                    throw new ParamMissingException("Password");
        }

        String password;
        try {
            password = String.valueOf(request.getParameter("Password"));
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        if (StringUtils.isEmpty(request.getParameter("Expiry"))) {
                    throw new ParamMissingException("Expiry");
        }

        Long expiry;
        try {
            // Long.valueOf accepts only a signed decimal integer. "3600" gives 3600, while "1.5",
            // "10s" or anything above 9223372036854775807 throws NumberFormatException, which is
            // reported as ParamValidateException.
            expiry = Long.valueOf(request.getParameter("Expiry"));
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        // Both request and response are handed to login, so it can act on the response before its
        // String result becomes the body.
        String result = ((LoginController)mHost).login(request, response, account, password, expiry);
        return new ObjectView(true, result);
    }
}
