/*
 * Handles registration by reading the DeviceCode and ActivationCode parameters and passing them to
 * LoginController.register, then returning its Boolean as a response body. Each code is first
 * checked for null or empty, which raises ParamMissingException with the parameter name. It is
 * then turned into a String, and any failure there becomes ParamValidateException. DeviceCode is
 * checked before ActivationCode, so a request lacking both reports DeviceCode. Unlike login,
 * register receives only the two strings and not the request or response.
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

public final class LoginControllerRegisterHandler extends MappingHandler {
    /**
     * Controller from the constructor, cast to LoginController when a request arrives.
     */
    private Object mHost;

    public LoginControllerRegisterHandler(Object controller, Mapping mapping, Addition addition, boolean validate) {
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
        // An absent or empty DeviceCode ends the request here, before ActivationCode is looked at.
        if (StringUtils.isEmpty(request.getParameter("DeviceCode"))) {
                    throw new ParamMissingException("DeviceCode");
        }

        String deviceCode;
        try {
            // The parameter is read again after the check; any Throwable during the conversion is
            // reported as ParamValidateException rather than escaping as is.
            deviceCode = String.valueOf(request.getParameter("DeviceCode"));
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        // Reached only once DeviceCode has passed; a request with a DeviceCode but no
        // ActivationCode fails here, naming ActivationCode.
        if (StringUtils.isEmpty(request.getParameter("ActivationCode"))) {
                    throw new ParamMissingException("ActivationCode");
        }

        String activationCode;
        try {
            activationCode = String.valueOf(request.getParameter("ActivationCode"));
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        // Whatever Boolean register returns, null included, is passed straight into the view.
        Boolean result = ((LoginController)mHost).register(deviceCode, activationCode);
        return new ObjectView(true, result);
    }
}
