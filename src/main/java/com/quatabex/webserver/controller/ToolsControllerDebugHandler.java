/*
 * Exposes the host controller's debug() as an HTTP route whose DataTable result becomes the
 * response body. Nothing from the request is passed on: the body, if fetched, and the parameters
 * are not read, so every call behaves the same whatever the client sends. The adapter creates one
 * instance per route around the shared controller, and the framework calls onHandle per request.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.quabenex.database.DataTable;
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

public final class ToolsControllerDebugHandler extends MappingHandler {

    /**
     * Controller shared with the other routes of the same adapter; cast to ToolsController only
     * when a request is handled.
     */
    private Object mHost;

    public ToolsControllerDebugHandler(Object host, Mapping mapping, Addition addition, boolean isExistConverter) {
        super(host, mapping, addition, null);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response) throws IOException {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();

        Object attribute = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = attribute == null ? null : attribute instanceof MessageConverter ? (MessageConverter) attribute : null;

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) multipartRequest = (MultipartRequest) request;

        RequestBody requestBody = null;
        // The body is fetched only for methods that allow one, but this route never reads it.
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        getPathVariable(path);
        DataTable result;
        try {
            // Exceptions from debug() pass through unchanged for the framework to turn into an
            // error response.
            result = ((ToolsController) mHost).debug();
        } catch (Throwable e) {
            throw e;
        }
        // The true flag asks the framework to serialise the table as the response body through the
        // converter.
        return new ObjectView(true, result);

    }
}
