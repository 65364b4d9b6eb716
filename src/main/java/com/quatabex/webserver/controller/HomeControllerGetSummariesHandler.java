/*
 * Answers a mapped HTTP request by handing the whole request to getSummaries on the host
 * controller and returning the resulting DeviceSummary as the response body. onHandle reads
 * request metadata, checks the path against the mapping, and wraps the controller's return value
 * in an ObjectView.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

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

import java.io.IOException;

public final class HomeControllerGetSummariesHandler extends MappingHandler {
    /**
     * The host is stored untyped and cast to HomeController on each call, so the cast only fails
     * when a request arrives.
     */
    private Object mHost;

    public HomeControllerGetSummariesHandler(Object host, Mapping mapping, Addition addition, boolean result) {
        super(host, mapping, addition, null);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response) throws IOException {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod httpMethod = request.getMethod();

        Object messageConverter = request.getAttribute("http.message.converter");
        MessageConverter converter = null;
        if (messageConverter != null && messageConverter instanceof MessageConverter) {
            converter = (MessageConverter) messageConverter;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody requestBody = null;
        // The body is read only when the HTTP method permits one.
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }

        getPathVariable(path);
        HomeController.DeviceSummary result;
        try {
            /*
             * Invoke method.
             */
            result = ((HomeController) this.mHost).getSummaries(request);
        } catch (Throwable throwable) {
            throw throwable;
        }
        // true makes the DeviceSummary the response body instead of a view name.
        return new ObjectView(true, result);
    }
}
