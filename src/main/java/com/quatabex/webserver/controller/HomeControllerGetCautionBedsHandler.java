/*
 * Serves one mapped HTTP route that needs a single integer Threshold parameter, passing it with
 * the request to getCautionBeds on the controller object held as the host. The framework creates
 * the handler with that controller, then calls onHandle for each request. onHandle collects the
 * request context and validates and parses Threshold. It then invokes the controller and wraps the
 * returned list of HomeController.VCautionBed in an ObjectView flagged true.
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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class HomeControllerGetCautionBedsHandler extends MappingHandler {

    /**
     * Controller supplied as the handler argument; onHandle casts it to HomeController, so it must
     * be that type for requests to succeed.
     */
    private Object mHost;

    public HomeControllerGetCautionBedsHandler(Object handler, Mapping info, Addition addition, boolean async) {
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
        // Parameter getCautionBeds.Threshold
        String tmpThreshold0 = request.getParameter("Threshold");
        // A null or empty Threshold stops the request with ParamMissingException before any
        // parsing is tried, so getCautionBeds never receives a null threshold.
        if(StringUtils.isEmpty(tmpThreshold0)){
            throw new ParamMissingException("Threshold");
        }		Integer realThreshold0 = null;
        try{
            // Parse failures, for example Threshold=abc or Threshold=3000000000 beyond int range,
            // become a ParamValidateException built from the original exception.
            realThreshold0 = Integer.valueOf(tmpThreshold0);
        }catch (Throwable t){
            throw new ParamValidateException(t);
        }
        List<HomeController.VCautionBed> perform = null;
        try {
            perform = ((HomeController) mHost).getCautionBeds( request, realThreshold0 );
        } catch (Throwable e){
            throw e;
        }
        return new ObjectView(true, perform);
    }
}
