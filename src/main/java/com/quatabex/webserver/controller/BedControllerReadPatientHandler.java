/*
 * Serves POST /Bed/ReadPatient: rather than named parameters, it converts the request body into a
 * BedController.ReadPatientParameter using the message converter stored on the request, passes it
 * to the controller's readPatient and returns the Patient as the response object. Both a converter
 * and a body are required; without either, the request ends with BodyMissingException.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.quatabex.webserver.entity.Patient;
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
import java.lang.reflect.Type;

/**
 * 读取病人信息
 *
 */
public final class BedControllerReadPatientHandler extends MappingHandler {
    /**
     * Cast to BedController when readPatient is called.
     */
    private Object mHost;

    public BedControllerReadPatientHandler(Object host, Mapping mapping, Addition addition, boolean isRespond) {
        super(host, mapping, addition, null);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response)
            throws IOException {
        Context androidContext = (Context) request.getAttribute("android.context");

        String url = request.getPath();
        HttpMethod httpMethod = request.getMethod();
        // The converter is used only if the attribute is present and actually a MessageConverter;
        // otherwise it stays null and the body cannot be read.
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
        // Only methods that allow a body yield one; this route is POST, so the body is fetched.
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }
        getPathVariable(url);

        Object readPatientParamStub = null;
        // Conversion is attempted only when both converter and body exist, using the body's own
        // content type to choose the format.
        if (messageConverter != null && requestBody != null) {
            // The anonymous TypeWrapper subclass keeps the full generic type, so the converter
            // knows the exact target class.
            Type readPatientParamType = new TypeWrapper<BedController.ReadPatientParameter>(){}.getType();
            readPatientParamStub = messageConverter.convert(requestBody.stream(), requestBody.contentType(), readPatientParamType);
        }
        // A null result, whether from a missing converter, a missing body or a converter that
        // returned null, is reported as a missing body.
        if (readPatientParamStub == null) {
            throw new BodyMissingException();
        }
        // The cast relies on the converter returning the requested type; any other object throws
        // ClassCastException here.
        BedController.ReadPatientParameter readPatientParameter = (BedController.ReadPatientParameter) readPatientParamStub;

        Patient responseObject;
        // Exceptions from readPatient are rethrown unchanged.
        try {
            responseObject = ((BedController) mHost).readPatient(readPatientParameter);
        } catch (Throwable t) {
            throw t;
        }

        // The Patient is returned with the REST flag set, so it is written as the response body.
        return new ObjectView(true, responseObject);
    }
}
