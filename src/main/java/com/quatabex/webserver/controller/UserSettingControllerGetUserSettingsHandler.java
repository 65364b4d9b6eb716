/*
 * Handles one mapped request by calling the host's getUserSettings with the incoming request. The
 * returned VSetting is wrapped in an ObjectView marked as a response body. The stored host is cast
 * to UserSettingController only when a request arrives, so the handler works only if it was built
 * with that controller. Exceptions raised by the controller leave onHandle unchanged.
 */
package com.quatabex.webserver.controller;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quatabex.webserver.entity.VSetting;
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

import java.io.IOException;

public final class UserSettingControllerGetUserSettingsHandler extends MappingHandler {
  /**
   * Controller instance this handler forwards to; a host of any other type fails the cast in
   * onHandle with a ClassCastException.
   */
  private Object mHost;

  public UserSettingControllerGetUserSettingsHandler(Object host, Mapping mapping, Addition addition,
      boolean responseBody) {
    super(host, mapping, addition, null);
    mHost = host;
  }

  @Nullable
  @Override
  public View onHandle(@NonNull HttpRequest request, @NonNull HttpResponse response) throws IOException {
    // Attributes such as the Android context and the message converter are stored on the request
    // by the server before handlers run.
    Context context = (Context) request.getAttribute("android.context");

    String path = request.getPath();

    getPathVariable(path);

    HttpMethod method = request.getMethod();

    Object converterAttribute = request.getAttribute("http.message.converter");
    MessageConverter messageConverter = null;
    if(converterAttribute instanceof MessageConverter) {
      messageConverter = (MessageConverter)converterAttribute;
    }

    MultipartRequest multipartRequest = null;
    if(request instanceof MultipartRequest) {
      multipartRequest = (MultipartRequest)request;
    }

    // The body is fetched only for methods that allow one; for a GET this stays null.
    RequestBody requestBody = method.allowBody() ? request.getBody() : null;


     try {
          VSetting result = ((UserSettingController)mHost).getUserSettings(request);
          
          // true flags the value as response body, so the framework serialises the VSetting rather
          // than treating it as a view.
          return new ObjectView(true, result);
     }
     catch (Throwable cause) {
        throw cause;
     }

  }
}
