/*
 * Serves one mapped HTTP route that takes no query parameters and returns the list of strings
 * produced by getCautions on the controller object held as the host. The framework builds the
 * handler with that controller and then calls onHandle for each matching request. onHandle gathers
 * the request context, passes the request straight to the controller, and wraps the resulting list
 * in an ObjectView flagged true.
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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class HomeControllerGetCautionsHandler extends MappingHandler {

    /**
     * Controller given at construction and cast to HomeController on every request; any other type
     * fails with ClassCastException at that point.
     */
    private Object mHost;

    public HomeControllerGetCautionsHandler(Object handler, Mapping info, Addition addition, boolean async) {
        super(handler, info, addition, null);
        mHost = handler;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response) throws IOException {
        Context context = (Context)request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object tempConverter = request.getAttribute("http.message.converter");
        MessageConverter converter = null;
        if (tempConverter != null && tempConverter instanceof MessageConverter) {
            converter = (MessageConverter) tempConverter;
        }
        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }
        if (method.allowBody()) {
            com.yanzhenjie.andserver.http.RequestBody requestBody = null;
            requestBody = request.getBody();
        }
        Map<String, String> rawPathVariable = getPathVariable(path);
        List<String> perform = null;
        try {
            // With no parameters to check, any failure here comes from the controller itself and
            // reaches the framework unchanged.
            perform = ((HomeController) mHost).getCautions( request );
        } catch (Throwable e){
            throw e;
        }
        return new ObjectView(true, perform);
    }
}
