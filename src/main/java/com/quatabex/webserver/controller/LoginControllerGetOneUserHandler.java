/*
 * Serves a request that carries a User in its body. onHandle converts the body into a User with
 * the request's message converter and rejects the request if no User results. It then passes that
 * User to getOneUser and returns the VUser as the response body. Conversion runs before the
 * controller call, so getOneUser is only reached with a non-null User.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import com.quatabex.webserver.entity.User;
import com.quatabex.webserver.entity.VUser;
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

public final class LoginControllerGetOneUserHandler extends MappingHandler {
    private Object mHost;

    public LoginControllerGetOneUserHandler(Object host, Mapping mapping, Addition addition, boolean result) {
        super(host, mapping, addition, null);
        this.mHost = host;
    }

    @Override
    public View onHandle(HttpRequest request, HttpResponse response) throws IOException {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod httpMethod = request.getMethod();

        Object messageConverter = request.getAttribute("http.message.converter");
        MessageConverter converter = null;
        // The converter comes from a request attribute; if it is absent or of another type,
        // converter stays null and the body cannot be decoded.
        if (messageConverter != null && messageConverter instanceof MessageConverter) {
            converter = (MessageConverter) messageConverter;
        }

        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody requestBody = null;
        if (httpMethod.allowBody()) {
            // For methods that allow no body, requestBody stays null, and the check below then
            // rejects the request.
            requestBody = request.getBody();
        }

        getPathVariable(path);
        User body = null;
        if (converter != null && requestBody != null) {
            // An anonymous TypeWrapper subclass captures the generic type User at runtime, so the
            // converter knows the target class.
            Type bodyType = new TypeWrapper<User>() {
            }.getType();
            // The converter gets the raw stream and the declared content type, for example a JSON
            // body sent as application/json.
            body = (User) converter.convert(requestBody.stream(), requestBody.contentType(), bodyType);
        }
        // body is null when there is no converter, no body, or the converter returns null. For
        // example, a POST on a server without a registered converter ends here with
        // BodyMissingException and never reaches the controller.
        if (body == null) {
            throw new BodyMissingException();
        }

        VUser result;
        try {
            /*
             * Invoke method.
             */
            result = ((LoginController) this.mHost).getOneUser(body);
        } catch (Throwable throwable) {
            throw throwable;
        }
        // true makes the VUser the response body rather than a view name.
        return new ObjectView(true, result);
    }
}
