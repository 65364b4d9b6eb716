/*
 * Converts the request body into a HashMap with the MessageConverter found in the request
 * attributes, hands it to BedController.setDevice, and returns the Boolean result wrapped in an
 * ObjectView. The body is read only for HTTP methods that allow one. If the converter is missing,
 * the body is absent or conversion yields null, BodyMissingException is thrown and setDevice is
 * not called. The host controller comes from the constructor and is cast back to BedController on
 * each call.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.yanzhenjie.andserver.error.BodyMissingException;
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
import com.yanzhenjie.andserver.util.TypeWrapper;

import java.io.IOException;
import java.util.HashMap;

public final class BedControllerSetDeviceHandler extends MappingHandler {



    /**
     * This is the same object given to the superclass. The cast in onHandle fails with
     * ClassCastException if it is not a BedController.
     */
    private Object mHost;

    public BedControllerSetDeviceHandler(Object host, Mapping mapping, Addition addition, boolean async) {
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
        // The converter is used only when the attribute really is a MessageConverter. Otherwise it
        // stays null.
        if (converterAttribute instanceof MessageConverter) {
            converter = (MessageConverter) converterAttribute;
        }

        HashMap VDeviceFormdict = null;

        MultipartRequest multipartRequest = null;
        if(request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody requestBody = null;
        // The body is fetched only when the method permits one. With GET, for example, requestBody
        // stays null.
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        java.util.Map<String, String> pathVariable = getPathVariable(path);


        if (converter != null && requestBody != null) {

        // The map is decoded from the body stream using its declared content type. Its entries are
        // passed on to setDevice without any check here.
        VDeviceFormdict = (HashMap) converter
            .convert(requestBody.stream(), requestBody.contentType(), new TypeWrapper<HashMap<?, ?>>(){}.getType());
        }
        // A null map at this point means conversion never ran or returned nothing, and the client
        // gets BodyMissingException.
        if (VDeviceFormdict == null) {
         throw new BodyMissingException();
        }

    /* [FINISH] Parameter binding. */

    /* [START] Method invocation. */

        Boolean result = null;
        final BedController host = (BedController) mHost;
        try {
            // Whatever setDevice throws is rethrown to the framework without wrapping.
            result = host.setDevice(VDeviceFormdict);
        } catch (Throwable e) {
            throw e;
        }
        return new ObjectView(true, result);

    /* [FINISH] Method invocation. */

    }

}
