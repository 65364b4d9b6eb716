/*
 * Answers a logout request by calling logout on the LoginController given at construction, passing
 * it the request and response unchanged. The String it returns is wrapped in an ObjectView as the
 * response body. No parameters are read or checked here, so every decision about the session is
 * left to the controller.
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
import java.util.Map;

public final class LoginControllerLogoutHandler extends MappingHandler {
    /**
     * Controller from the constructor, stored untyped and cast to LoginController on each call; a
     * host of another type fails with ClassCastException.
     */
    private Object mHost;

    public LoginControllerLogoutHandler(Object controller, Mapping mapping, Addition addition, boolean validate) {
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

        // The response goes to logout as well, so the controller can change it before this method
        // builds the view from the returned String.
        String result = ((LoginController)mHost).logout(request, response);
        return new ObjectView(true, result);
    }
}
