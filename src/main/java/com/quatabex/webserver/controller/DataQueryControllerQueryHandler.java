/*
 * Decodes the request body into DataQueryController.QueryParameters with the framework's
 * MessageConverter, runs DataQueryController.query with it, and returns the DataTable in an
 * ObjectView. onHandle takes the converter from the request attributes and reads the body only for
 * methods that allow one. It converts the body to the target type, then calls the host. If no
 * QueryParameters object results, BodyMissingException is thrown and the query never runs.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.quabenex.database.DataTable;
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

public final class DataQueryControllerQueryHandler extends MappingHandler {



    /**
     * This holds the controller passed in, which onHandle casts to DataQueryController.
     */
    private Object mHost;

    public DataQueryControllerQueryHandler(Object host, Mapping mapping, Addition addition, boolean async) {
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
            // This is set only if the attribute really holds a MessageConverter. Otherwise qp
            // cannot be bound and BodyMissingException follows.
            converter = (MessageConverter) converterAttribute;
        }

        DataQueryController.QueryParameters qp = null;

        MultipartRequest multipartRequest = null;
        if(request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody requestBody = null;
        // For methods without a body, requestBody stays null and conversion is skipped.
        if (method.allowBody()) {
            requestBody = request.getBody();
        }

        java.util.Map<String, String> pathVariable = getPathVariable(path);


        if (converter != null && requestBody != null) {

        // The TypeWrapper supplies the exact target type, so the converter decodes the body
        // straight into QueryParameters rather than into a generic map.
        qp = (DataQueryController.QueryParameters) converter
            .convert(requestBody.stream(), requestBody.contentType(), new TypeWrapper<DataQueryController.QueryParameters>(){}.getType());
        }
        // This is reached with null when the converter is missing, the body is absent, or the
        // converter returned null.
        if (qp == null) {
         throw new BodyMissingException();
        }

    /* [FINISH] Parameter binding. */

    /* [START] Method invocation. */

        DataTable result = null;
        final DataQueryController host = (DataQueryController) mHost;
        try {
            // The controller's exceptions are rethrown as is. A null DataTable is still wrapped
            // and returned.
            result = host.query(qp);
        } catch (Throwable e) {
            throw e;
        }
        return new ObjectView(true, result);

    /* [FINISH] Method invocation. */

    }

}
