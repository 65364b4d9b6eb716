/*
 * Answers a mapped HTTP request by calling getNotice on the host controller and returning its
 * Notice as the response body. The framework routes a matched request to onHandle, which reads
 * request metadata, checks the path against the mapping, and then makes one argument-free
 * controller call whose result it wraps in an ObjectView.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.quatabex.webserver.entity.Notice;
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

public final class HomeControllerGetNoticeHandler extends MappingHandler {
    /**
     * The host is kept as Object and cast to HomeController on every request, so a host of another
     * type fails with ClassCastException at call time.
     */
    private Object mHost;

    public HomeControllerGetNoticeHandler(Object host, Mapping mapping, Addition addition, boolean result) {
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
        // The body is fetched only for methods that allow one, so a GET request never opens the
        // body stream.
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }

        // Lets the base class evaluate the path against the mapping's rules; getNotice takes no
        // path variables.
        getPathVariable(path);
        Notice result;
        try {
            /*
             * Invoke method.
             */
            result = ((HomeController) this.mHost).getNotice();
        } catch (Throwable throwable) {
            // Any exception from the controller reaches the framework unchanged.
            throw throwable;
        }
        // The true flag marks result as response-body output rather than a view name; a null
        // Notice is passed along as is.
        return new ObjectView(true, result);
    }
}
