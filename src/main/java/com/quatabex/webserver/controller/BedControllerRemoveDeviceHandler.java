/*
 * Serves POST /Bed/RemoveDevice: the Number request parameter is parsed as a Long and passed to
 * the controller's removeDevice, whose VBed is returned as the response object.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.quatabex.webserver.entity.VBed;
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

/**
 * 移除
 *
 */
public final class BedControllerRemoveDeviceHandler extends MappingHandler {
    /**
     * Cast to BedController only when removeDevice is called, so a wrong host type surfaces on the
     * first request.
     */
    private Object mHost;

    public BedControllerRemoveDeviceHandler(Object host, Mapping mapping, Addition addition, boolean isRespond) {
        super(host, mapping, addition, null);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response)
            throws IOException {
        Context androidContext = (Context) request.getAttribute("android.context");

        String url = request.getPath();
        HttpMethod httpMethod = request.getMethod();
        Object messageConverterObject = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = null;
        if (messageConverterObject != null && messageConverterObject instanceof MessageConverter) {
            messageConverter = (MessageConverter) messageConverterObject;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }
        RequestBody requestBody = null;
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }
        getPathVariable(url);

        // An absent or empty Number raises ParamMissingException before anything else is checked.
        String numberArgument = request.getParameter("Number");
        if (StringUtils.isEmpty(numberArgument))
            throw new ParamMissingException("Number");

        Long numberValue;
        // "8" becomes 8; input such as "08x" or a number past the long range is wrapped as
        // ParamValidateException.
        try {
            numberValue = Long.valueOf(numberArgument);
        } catch (Throwable N) {
            throw new ParamValidateException(N);
        }

        VBed responseObject;
        // Failures from removeDevice reach the framework unchanged.
        try {
            responseObject = ((BedController) mHost).removeDevice(numberValue);
        } catch (Throwable t) {
            throw t;
        }

        // The resulting VBed is wrapped with the REST flag set, so it is written as response data.
        return new ObjectView(true, responseObject);
    }
}
