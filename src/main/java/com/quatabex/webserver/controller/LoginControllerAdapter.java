/*
 * Builds the routing table for the login endpoints. The constructor creates one LoginController
 * and registers seven path-and-method mappings, each paired with a handler that calls into that
 * controller. The framework asks getMappingMap for the table when matching requests and getHost
 * for the controller instance. Because every handler receives the same host object, any state the
 * controller keeps is shared by all seven endpoints and all requests.
 */
package com.quatabex.webserver.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Mime;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LoginControllerAdapter extends MappingAdapter {
    /**
     * A single controller is created once per adapter and shared by every handler registered
     * below.
     */
    private LoginController mHost;
    /**
     * LinkedHashMap keeps insertion order, so iterating the table follows the order of the
     * constructor's blocks.
     */
    private Map<Mapping, RequestHandler> mMappingMap;

    public LoginControllerAdapter() {
        mHost = new LoginController();
        mMappingMap = new LinkedHashMap<Mapping, RequestHandler>();

        {
            // Each block follows the same pattern: a fresh Mapping with one path rule and one
            // method rule, an empty Addition, and a handler built on the shared host.
            Mapping mapping = new Mapping();
            com.yanzhenjie.andserver.framework.mapping.Path path = new com.yanzhenjie.andserver.framework.mapping.Path();
            path.addRule("/Login/Register");
            mapping.setPath(path);
            com.yanzhenjie.andserver.framework.mapping.Method method = new com.yanzhenjie.andserver.framework.mapping.Method();
            method.addRule("GET");
            mapping.setMethod(method);
            Addition addition = new Addition();
            mMappingMap.put(mapping, new LoginControllerRegisterHandler(mHost, mapping, addition, true));
        }

        {
            Mapping mapping = new Mapping();
            com.yanzhenjie.andserver.framework.mapping.Path path = new com.yanzhenjie.andserver.framework.mapping.Path();
            path.addRule("/Login/Login");
            mapping.setPath(path);
            com.yanzhenjie.andserver.framework.mapping.Method method = new com.yanzhenjie.andserver.framework.mapping.Method();
            method.addRule("GET");
            mapping.setMethod(method);
            // This is the only mapping that declares a produced type, application/json in UTF-8,
            // for its response.
            Mime produce = new Mime();
            produce.addRule("application/json;charset=UTF-8");
            mapping.setProduce(produce);
            Addition addition = new Addition();
            mMappingMap.put(mapping, new LoginControllerLoginHandler(mHost, mapping, addition, true));
        }

        {
            Mapping mapping = new Mapping();
            com.yanzhenjie.andserver.framework.mapping.Path path = new com.yanzhenjie.andserver.framework.mapping.Path();
            path.addRule("/Login/Check");
            mapping.setPath(path);
            com.yanzhenjie.andserver.framework.mapping.Method method = new com.yanzhenjie.andserver.framework.mapping.Method();
            method.addRule("GET");
            mapping.setMethod(method);
            Addition addition = new Addition();
            mMappingMap.put(mapping, new LoginControllerLoginCheckedHandler(mHost, mapping, addition, true));
        }

        {
            Mapping mapping = new Mapping();
            com.yanzhenjie.andserver.framework.mapping.Path path = new com.yanzhenjie.andserver.framework.mapping.Path();
            path.addRule("/Login/GetCurrentUser");
            mapping.setPath(path);
            com.yanzhenjie.andserver.framework.mapping.Method method = new com.yanzhenjie.andserver.framework.mapping.Method();
            method.addRule("GET");
            mapping.setMethod(method);
            Addition addition = new Addition();
            mMappingMap.put(mapping, new LoginControllerGetCurrentUserHandler(mHost, mapping, addition, true));
        }

        {
            Mapping mapping = new Mapping();
            com.yanzhenjie.andserver.framework.mapping.Path path = new com.yanzhenjie.andserver.framework.mapping.Path();
            path.addRule("/Login/GetOneUser");
            mapping.setPath(path);
            com.yanzhenjie.andserver.framework.mapping.Method method = new com.yanzhenjie.andserver.framework.mapping.Method();
            // This is one of two POST mappings, the other being Logout. Its handler reads a User
            // from the body, and a body is only fetched for methods that allow one.
            method.addRule("POST");
            mapping.setMethod(method);
            Addition addition = new Addition();
            mMappingMap.put(mapping, new LoginControllerGetOneUserHandler(mHost, mapping, addition, true));
        }

        {
            Mapping mapping = new Mapping();
            com.yanzhenjie.andserver.framework.mapping.Path path = new com.yanzhenjie.andserver.framework.mapping.Path();
            path.addRule("/Login/GetUserList");
            mapping.setPath(path);
            com.yanzhenjie.andserver.framework.mapping.Method method = new com.yanzhenjie.andserver.framework.mapping.Method();
            method.addRule("GET");
            mapping.setMethod(method);
            Addition addition = new Addition();
            mMappingMap.put(mapping, new LoginControllerGetUserListHandler(mHost, mapping, addition, true));
        }

        {
            Mapping mapping = new Mapping();
            com.yanzhenjie.andserver.framework.mapping.Path path = new com.yanzhenjie.andserver.framework.mapping.Path();
            path.addRule("/Login/Logout");
            mapping.setPath(path);
            com.yanzhenjie.andserver.framework.mapping.Method method = new com.yanzhenjie.andserver.framework.mapping.Method();
            // Logout matches POST only, so a GET to /Login/Logout does not select this handler.
            method.addRule("POST");
            mapping.setMethod(method);
            Addition addition = new Addition();
            mMappingMap.put(mapping, new LoginControllerLogoutHandler(mHost, mapping, addition, true));
        }
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the live map, not a copy, so changes made through it alter the routing table.
        return mMappingMap;
    }

    @Override
    protected LoginController getHost() {
        // This is the same instance that every registered handler casts and calls.
        return mHost;
    }
}
