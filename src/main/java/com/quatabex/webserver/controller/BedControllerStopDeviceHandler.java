/*
 * Parses the required PumpID parameter as a Long, calls BedController.stopDevice with it, and
 * returns the Boolean result in an ObjectView. The constructor keeps the host controller, and
 * onHandle casts it back to BedController for each request. If PumpID is absent or empty,
 * ParamMissingException is thrown. If Long.valueOf rejects it, ParamValidateException is thrown.
 * stopDevice is not reached in either case.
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
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.util.StringUtils;

import java.io.IOException;

public final class BedControllerStopDeviceHandler extends MappingHandler {



    /**
     * This stores the controller passed in. It must be a BedController, or the cast in onHandle
     * throws ClassCastException.
     */
    private Object mHost;

    public BedControllerStopDeviceHandler(Object host, Mapping mapping, Addition addition, boolean async) {
        super(host, mapping, addition, null);
        mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response) throws IOException {



            Context context = (Context) request.getAttribute("android.context");
            String path = request.getPath();
            HttpMethod method = request.getMethod();

    /* [START] Parameter binding. */

        Object converterAttribute = request.getAttribute("http.message.converter");
        MessageConverter converter = null;
        if (converterAttribute instanceof MessageConverter) {
            converter = (MessageConverter) converterAttribute;
        }

        Long PumpID = null;

        MultipartRequest multipartRequest = null;
        if(request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody requestBody = null;
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        java.util.Map<String, String> pathVariable = getPathVariable(path);



        String PumpID_String = request.getParameter("PumpID");
        // A parameter that was not sent at all and one sent as an empty string are treated alike
        // here.
        if (StringUtils.isEmpty(PumpID_String)) {
            throw new ParamMissingException("PumpID");
        } else {
            try {
                // For example, "8" gives 8L, while "eight", "8.0" or "-" throws
                // NumberFormatException, which becomes ParamValidateException.
                PumpID = Long.valueOf(PumpID_String);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

    /* [FINISH] Parameter binding. */

    /* [START] Method invocation. */

        Boolean result = null;
        final BedController host = (BedController) mHost;
        try {
            // Exceptions from stopDevice propagate to the framework as is.
            result = host.stopDevice(PumpID);
        } catch (Throwable e) {
            throw e;
        }
        // stopDevice's Boolean is returned in an ObjectView even when it is null.
        return new ObjectView(true, result);

    /* [FINISH] Method invocation. */

    }

}
