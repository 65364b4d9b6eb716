/*
 * Serves GET /Bed/ReadDevice: the PumpID parameter is parsed as a Long and handed to the
 * controller's readDevice, whose VDevice is returned as the response object.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.quatabex.webserver.entity.VDevice;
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
 * 读取设备 返回设备实体
 *
 */
public final class BedControllerReadDeviceHandler extends MappingHandler {
    /**
     * Cast to BedController only when a request arrives.
     */
    private Object mHost;

    public BedControllerReadDeviceHandler(Object host, Mapping mapping, Addition addition, boolean isRespond) {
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
        // This route is GET, which does not allow a body, so requestBody remains null.
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }
        getPathVariable(url);

        // PumpID is required; null or empty raises ParamMissingException naming "PumpID".
        String pumpIdArgument = request.getParameter("PumpID");
        if (StringUtils.isEmpty(pumpIdArgument))
            throw new ParamMissingException("PumpID");

        Long pumpIdValue;
        // "300" parses to 300; anything Long.valueOf rejects, such as "3e2", becomes
        // ParamValidateException.
        try {
            pumpIdValue = Long.valueOf(pumpIdArgument);
        } catch (Throwable N) {
            throw new ParamValidateException(N);
        }

        VDevice responseObject;
        // Failures from readDevice are rethrown as they are.
        try {
            responseObject = ((BedController) mHost).readDevice(pumpIdValue);
        } catch (Throwable t) {
            throw t;
        }

        // The VDevice is returned with the REST flag set, so it becomes the response body.
        return new ObjectView(true, responseObject);
    }
}
