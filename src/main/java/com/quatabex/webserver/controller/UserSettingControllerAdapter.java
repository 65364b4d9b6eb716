/*
 * Registers the user-settings routes with the framework: the constructor creates one
 * UserSettingController and three mappings, each pairing a path with one HTTP method and a handler
 * that calls into that same controller. The framework reads the table through getMappingMap and
 * the controller through getHost to send each request to its handler. A request must match both
 * path and method, so GET /UserSettings/Set does not reach the POST handler.
 */
package com.quatabex.webserver.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UserSettingControllerAdapter extends MappingAdapter {

    /**
     * The single controller instance shared by every handler built here; all routes act on the
     * same state.
     */
    private UserSettingController mHost;

    /**
     * Mapping-to-handler table; LinkedHashMap keeps registration order (Get, Set, UpdateBedRange)
     * when it is iterated.
     */
    private Map<Mapping, RequestHandler> mMappingMap;

    public UserSettingControllerAdapter() {
        mHost = new UserSettingController();
        mMappingMap = new LinkedHashMap<>();
        {
            Mapping mapping = new Mapping();
            Path path = new Path();
            path.addRule("/UserSettings/Get");
            mapping.setPath(path);
            Method method = new Method();
            method.addRule("GET");
            mapping.setMethod(method);
            Addition addition = new Addition();
            // The trailing true is the handler's converter flag; the handler passes null upward in
            // its place.
            RequestHandler handler = new UserSettingControllerGetUserSettingsHandler(mHost, mapping, addition, true);
            mMappingMap.put(mapping, handler);
        }

        {
        Mapping mapping = new Mapping();
        Path path = new Path();
            path.addRule("/UserSettings/Set");
            mapping.setPath(path);
        Method method = new Method();
            method.addRule("POST");
            mapping.setMethod(method);
        Addition addition = new Addition();
        // POST /UserSettings/Set goes to the settings-post handler, which shares mHost with the
        // GET route so both see the same controller.
        RequestHandler handler = new UserSettingControllerPostSettingsHandler(mHost, mapping, addition, true);
            mMappingMap.put(mapping, handler);
        }

        {
            Mapping mapping = new Mapping();
            Path path = new Path();
            path.addRule("/UserSettings/UpdateBedRange");
            mapping.setPath(path);
            Method method = new Method();
            method.addRule("POST");
            mapping.setMethod(method);
            Addition addition = new Addition();
            // Registered last, so this entry comes third when the map is iterated.
            RequestHandler handler = new UserSettingControllerUpdateBedRangeHandler(mHost, mapping, addition, true);
            mMappingMap.put(mapping, handler);
        }

        
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the live map itself, so the framework sees exactly the three entries added in
        // the constructor.
        return mMappingMap;
    }

    @Override
    protected UserSettingController getHost() {
        // The same instance the handlers were built with, so the framework and the handlers refer
        // to one controller.
        return mHost;
    }
}
