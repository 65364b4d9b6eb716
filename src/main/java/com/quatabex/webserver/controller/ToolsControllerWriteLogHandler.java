/*
 * Serves one mapped HTTP route that requires a text parameter named msg and passes it to writeLog
 * on the controller object held as the host, which must be a ToolsController. The framework builds
 * the handler with that controller and then calls onHandle for each matching request. onHandle
 * collects the request context, checks msg, calls writeLog, and wraps its Boolean result in an
 * ObjectView flagged true.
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
import java.util.Map;

public final class ToolsControllerWriteLogHandler extends MappingHandler {

    /**
     * Controller given at construction and cast to ToolsController on every request; a host of
     * another type fails with ClassCastException only then.
     */
    private Object mHost;

    public ToolsControllerWriteLogHandler(Object handler, Mapping info, Addition addition, boolean async) {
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
        // Parameter writeLog.msg
        String tmpMsg0 = request.getParameter("msg");
        // An absent or empty msg ends the request with ParamMissingException, so writeLog never
        // receives a null or zero-length message.
        if(StringUtils.isEmpty(tmpMsg0)){
            throw new ParamMissingException("msg");
        }		String realMsg0 = null;
        try{
            // String.valueOf on a non-null string yields the same text, so msg=started reaches
            // writeLog as started and this step does not fail.
            realMsg0 = String.valueOf(tmpMsg0);
        }catch (Throwable t){
            throw new ParamValidateException(t);
        }
        Boolean perform = null;
        try {
            // Only the message is passed, not the request; whatever writeLog throws reaches the
            // framework unchanged.
            perform = ((ToolsController) mHost).writeLog( realMsg0 );
        } catch (Throwable e){
            throw e;
        }
        return new ObjectView(true, perform);
    }
}
