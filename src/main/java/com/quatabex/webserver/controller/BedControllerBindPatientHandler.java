/*
 * Serves POST /Bed/BindPatient: a numeric Number and a text InPatientNum are read from request
 * parameters and passed to the controller's bindPatient, whose VBed becomes the response object.
 * Number is validated first, so an invalid Number stops the request before InPatientNum is looked
 * at.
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

/**
 * com.quatabex.webserver.controller.BedController.bindPatient(Long, String)
 *
 */
public final class BedControllerBindPatientHandler extends MappingHandler {
    /**
     * Kept as Object and cast to BedController at call time; a host of another type fails on the
     * first request.
     */
    private Object mHost;

    /**
     * isRespond mirrors the adapter's call signature; the superclass is given null in that
     * position.
     */
    public BedControllerBindPatientHandler(Object host, Mapping mapping, Addition addition, boolean isRespond) {
        super(host, mapping, addition, null);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response)
            throws IOException {
        // Same setup as the other bed handlers; since this route is POST, the body is fetched when
        // the method allows it.
        Context androidContext = (Context) request.getAttribute("android.context");

        String url = request.getPath();
        HttpMethod httpMethod = request.getMethod();
        Object messageConverterObject = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = null;
        if (messageConverterObject != null && messageConverterObject instanceof MessageConverter) {
            messageConverter = (MessageConverter) messageConverterObject;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }
        RequestBody requestBody = null;
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }
        getPathVariable(url);

        // A missing or empty Number raises ParamMissingException naming "Number".
        String numberArgument = request.getParameter("Number");
        if (StringUtils.isEmpty(numberArgument))
            throw new ParamMissingException("Number");

        Long numberValue;
        // "42" parses to 42, while "4.2" or "forty" throws and is wrapped as
        // ParamValidateException.
        try {
            numberValue = Long.valueOf(numberArgument);
        } catch (Throwable N) {
            throw new ParamValidateException(N);
        }

        // InPatientNum must be present and non-empty but has no format rule beyond that.
        String inPatientNumArgument = request.getParameter("InPatientNum");
        if (StringUtils.isEmpty(inPatientNumArgument))
            throw new ParamMissingException("InPatientNum");

        String inPatientNumValue;
        // The value stays text: String.valueOf on a non-null string gives back the same
        // characters, so "A1023" is passed on as "A1023".
        try {
            inPatientNumValue = String.valueOf(inPatientNumArgument);
        } catch (Throwable N) {
            throw new ParamValidateException(N);
        }

        VBed responseObject;
        // Controller failures propagate unchanged to the framework.
        try {
            responseObject = ((BedController) mHost).bindPatient(numberValue, inPatientNumValue);
        } catch (Throwable t) {
            throw t;
        }

        // The true flag marks the VBed as REST output written as the response body.
        return new ObjectView(true, responseObject);
    }
}
