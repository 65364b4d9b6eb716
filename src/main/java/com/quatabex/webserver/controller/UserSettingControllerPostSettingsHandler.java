/*
 * Decodes a VSetting from the request body and passes it, with the request and response, to the
 * host's postSettings. The returned VSetting is wrapped as a response-body ObjectView. Decoding
 * needs a MessageConverter stored as a request attribute and an HTTP method that allows a body. If
 * either is absent, or the converter yields null, BodyMissingException is thrown before the
 * controller runs. The host is cast to UserSettingController at call time.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quatabex.webserver.entity.VSetting;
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

public final class UserSettingControllerPostSettingsHandler extends MappingHandler {
  private Object mHost;

  public UserSettingControllerPostSettingsHandler(Object host, Mapping mapping, Addition addition,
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

    // A missing attribute, or a value that is not a MessageConverter, leaves the converter null
    // and ends in BodyMissingException below.
    Object converterAttribute = request.getAttribute("http.message.converter");
    MessageConverter messageConverter = null;
    if(converterAttribute instanceof MessageConverter) {
      messageConverter = (MessageConverter)converterAttribute;
    }

    MultipartRequest multipartRequest = null;
    if(request instanceof MultipartRequest) {
      multipartRequest = (MultipartRequest)request;
    }

    // Methods that disallow a body, such as GET, leave requestBody null, which also leads to
    // BodyMissingException.
    RequestBody requestBody = method.allowBody() ? request.getBody() : null;

    VSetting setting = null;
    if(messageConverter != null && requestBody != null) {
      // The anonymous TypeWrapper subclass keeps its generic argument at runtime, so the converter
      // receives VSetting as a reflective Type.
      Type type = new TypeWrapper<VSetting>(){}.getType();
      setting = messageConverter.convert(requestBody.stream(), requestBody.contentType(), type);
    }
    // Null here covers three cases: no converter, no body, or a converter that returned null. All
    // three are reported as a missing body.
    if(setting == null) throw new BodyMissingException();

     try {
          VSetting result = ((UserSettingController)mHost).postSettings(request, response, setting
          );
          
          // The controller's result, not the decoded input, becomes the response body.
          return new ObjectView(true, result);
     }
     catch (Throwable cause) {
        throw cause;
     }

  }
}
