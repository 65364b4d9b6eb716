/*
 * Binds the required Number parameter to a Long, passes it to BedController.removePatient, and
 * returns the resulting VBed in an ObjectView. The constructor stores the host controller.
 * onHandle then reads the request attributes, parses the parameter and calls the host. Before the
 * host is called, a missing or empty Number ends the request with ParamMissingException, and text
 * that Long.valueOf rejects ends it with ParamValidateException.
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
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;
import com.yanzhenjie.andserver.util.StringUtils;

import java.io.IOException;

public final class BedControllerRemovePatientHandler extends MappingHandler {



    /**
     * The host controller is kept as an Object and cast to BedController on every request, so a
     * host of any other type makes onHandle fail with ClassCastException.
     */
    private Object mHost;

    /**
     * The host goes both to the MappingHandler superclass and into mHost, where onHandle reads it
     * back.
     */
    public BedControllerRemovePatientHandler(Object host, Mapping mapping, Addition addition, boolean async) {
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

        Long Number = null;

        MultipartRequest multipartRequest = null;
        if(request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody requestBody = null;
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        java.util.Map<String, String> pathVariable = getPathVariable(path);



        String Number_String = request.getParameter("Number");
        // Null and the empty string both count as missing. Whitespace such as " 7" passes this
        // check but then fails Long.valueOf.
        if (StringUtils.isEmpty(Number_String)) {
            throw new ParamMissingException("Number");
        } else {
            try {
                // For example, "42" binds to 42L, while "4.2", "abc" or anything above
                // Long.MAX_VALUE throws NumberFormatException, which is wrapped as
                // ParamValidateException.
                Number = Long.valueOf(Number_String);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }

    /* [FINISH] Parameter binding. */

    /* [START] Method invocation. */

        VBed result = null;
        final BedController host = (BedController) mHost;
        try {
            // Any exception from removePatient is rethrown as is, so the framework sees the
            // controller's own exception.
            result = host.removePatient(Number);
        } catch (Throwable e) {
            throw e;
        }
        // The VBed, which may be null if the controller returns null, is handed to the framework
        // wrapped in an ObjectView.
        return new ObjectView(true, result);

    /* [FINISH] Method invocation. */

    }

}
