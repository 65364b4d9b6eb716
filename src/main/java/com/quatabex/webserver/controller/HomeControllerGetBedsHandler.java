/*
 * Serves one mapped HTTP route by turning three required query parameters into integers and
 * passing them, with the request, to getBeds on the controller object held as the host. The
 * framework builds the handler with that controller and then calls onHandle for each matching
 * request. onHandle gathers the request context, then validates Threshold, Row and Column in that
 * order. It calls the controller and wraps the returned list of VBed in an ObjectView flagged
 * true. Missing or non-numeric input stops the request with a parameter exception before the
 * controller is reached.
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
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class HomeControllerGetBedsHandler extends MappingHandler {

    /**
     * Controller instance given at construction; it is cast to HomeController on every request, so
     * a host of another type fails with ClassCastException only when onHandle runs.
     */
    private Object mHost;

    public HomeControllerGetBedsHandler(Object handler, Mapping info, Addition addition, boolean async) {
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
        // Parameter getBeds.Threshold
        String tmpThreshold0 = request.getParameter("Threshold");
        // Null and empty both count as missing, so Threshold= with no value gives
        // ParamMissingException rather than a parse error; because Threshold is checked first, a
        // request lacking all three parameters reports Threshold.
        if(StringUtils.isEmpty(tmpThreshold0)){
            throw new ParamMissingException("Threshold");
        }		Integer realThreshold0 = null;
        try{
            // Integer.valueOf accepts an optional sign, so -2 or +7 pass, but values such as 2.5,
            // a leading space, or 2147483648 beyond int range throw and are reported as
            // ParamValidateException.
            realThreshold0 = Integer.valueOf(tmpThreshold0);
        }catch (Throwable t){
            throw new ParamValidateException(t);
        }
        // Parameter getBeds.Row
        String tmpRow1 = request.getParameter("Row");
        if(StringUtils.isEmpty(tmpRow1)){
            throw new ParamMissingException("Row");
        }		Integer realRow1 = null;
        try{
            realRow1 = Integer.valueOf(tmpRow1);
        }catch (Throwable t){
            throw new ParamValidateException(t);
        }
        // Parameter getBeds.Column
        String tmpColumn2 = request.getParameter("Column");
        if(StringUtils.isEmpty(tmpColumn2)){
            throw new ParamMissingException("Column");
        }		Integer realColumn2 = null;
        try{
            realColumn2 = Integer.valueOf(tmpColumn2);
        }catch (Throwable t){
            throw new ParamValidateException(t);
        }
        List<VBed> perform = null;
        try {
            perform = ((HomeController) mHost).getBeds( request, realThreshold0, realRow1, realColumn2 );
        } catch (Throwable e){
            throw e;
        }
        return new ObjectView(true, perform);
    }
}
