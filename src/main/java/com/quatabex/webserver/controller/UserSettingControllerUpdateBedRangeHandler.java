/*
 * Reads a VUser from the request body with the request's message converter and hands it to the
 * host's updateBedRange. The Boolean it returns is wrapped as a response-body ObjectView. Unlike
 * the other setting handlers, only the decoded user reaches the controller, not the request or
 * response. Without a MessageConverter attribute, without a body-capable method, or when
 * conversion yields null, BodyMissingException is thrown and the controller is never called.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public final class UserSettingControllerUpdateBedRangeHandler extends MappingHandler {
  private Object mHost;

  public UserSettingControllerUpdateBedRangeHandler(Object host, Mapping mapping, Addition addition,
      boolean responseBody) {
    super(host, mapping, addition, null);
    mHost = host;
  }

  @Nullable
  @Override
  public View onHandle(@NonNull HttpRequest request, @NonNull HttpResponse response) throws IOException {
    Context context = (Context) request.getAttribute("android.context");

    String path = request.getPath();

    getPathVariable(path);

    HttpMethod method = request.getMethod();

    // The converter comes from a request attribute rather than a constructor argument, so each
    // request uses whatever converter the server attached to it.
    Object converterAttribute = request.getAttribute("http.message.converter");
    MessageConverter messageConverter = null;
    if(converterAttribute instanceof MessageConverter) {
      messageConverter = (MessageConverter)converterAttribute;
    }

    MultipartRequest multipartRequest = null;
    if(request instanceof MultipartRequest) {
      multipartRequest = (MultipartRequest)request;
    }

    // requestBody is non-null only when the HTTP method permits a body.
    RequestBody requestBody = method.allowBody() ? request.getBody() : null;

    VUser user = null;
    if(messageConverter != null && requestBody != null) {
      // The TypeWrapper subclass captures VUser as a Type, so the converter knows which class to
      // build from the stream and content type.
      Type type = new TypeWrapper<VUser>(){}.getType();
      user = messageConverter.convert(requestBody.stream(), requestBody.contentType(), type);
    }
    // Decoding is attempted only when both the converter and the body exist; any null outcome is
    // treated as a missing body.
    if(user == null) throw new BodyMissingException();

     try {
          Boolean result = ((UserSettingController)mHost).updateBedRange(user
          );
          
          // The Boolean is wrapped as-is and flagged as a body, so the converter writes it out
          // directly.
          return new ObjectView(true, result);
     }
     catch (Throwable cause) {
        throw cause;
     }

  }
}
