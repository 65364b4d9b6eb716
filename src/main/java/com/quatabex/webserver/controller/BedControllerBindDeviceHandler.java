/*
 * Serves POST /Bed/BindDevice: it reads the Number and PumpID request parameters, converts each to
 * a Long and passes them to the controller's bindDevice, returning the resulting VBed as the
 * response object. Parameters are checked in order, so a request that lacks both reports Number as
 * missing.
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

/***
 * com.quatabex.webserver.controller.BedController.bindDevice(Long, Long)
 *
 */
public final class BedControllerBindDeviceHandler extends MappingHandler {
    /**
     * The host as given by the adapter; it is cast to BedController only at call time, so a host
     * of any other type fails with ClassCastException on the first request.
     */
    private Object mHost;

    /**
     * isRespond is accepted to match the adapter's call but is not passed on; the superclass
     * receives null in that position.
     */
    public BedControllerBindDeviceHandler(Object host, Mapping mapping, Addition addition, boolean isRespond) {
        super(host, mapping, addition, null);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response)
            throws IOException {
        // Request setup shared with the other bed handlers; the body is fetched only when the HTTP
        // method allows one.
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

        // An absent or empty Number ends the request with ParamMissingException before any
        // conversion is tried.
        String numberArgument = request.getParameter("Number");
        if (StringUtils.isEmpty(numberArgument))
            throw new ParamMissingException("Number");

        Long numberValue;
        // Long.valueOf takes an optional sign and decimal digits, so "12" becomes 12, while "12a"
        // or anything above 9223372036854775807 throws and is wrapped as ParamValidateException.
        try {
            numberValue = Long.valueOf(numberArgument);
        } catch (Throwable N) {
            throw new ParamValidateException(N);
        }

        // PumpID follows the same missing and parse rules, checked only after Number has parsed.
        String pumpIdArgument = request.getParameter("PumpID");
        if (StringUtils.isEmpty(pumpIdArgument))
            throw new ParamMissingException("PumpID");

        Long pumpIdValue;
        try {
            pumpIdValue = Long.valueOf(pumpIdArgument);
        } catch (Throwable N) {
            throw new ParamValidateException(N);
        }

        VBed responseObject;
        // Any failure from the controller is rethrown unchanged, so the framework's error handling
        // sees the original exception.
        try {
            responseObject = ((BedController) mHost).bindDevice(numberValue, pumpIdValue);
        } catch (Throwable t) {
            throw t;
        }

        // The true flag marks the VBed as REST output to be written as the response body rather
        // than as a view to resolve.
        return new ObjectView(true, responseObject);
    }
}
