/*
 * Registers one route, POST /DataQuery/Query, and binds it to a DataQueryControllerQueryHandler
 * that shares this adapter's single DataQueryController. The framework reads the route table
 * through getMappingMap and the controller through getHost.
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

public final class DataQueryControllerAdapter extends MappingAdapter {



    private DataQueryController mHost = new DataQueryController();
    /**
     * This map of routes to handlers is filled once in the constructor and returned itself, not a
     * copy.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public DataQueryControllerAdapter() {

        Mapping mapping;
        Path path;
        Method method;
        Addition addition;

    mapping = new Mapping();

    path = new Path();
    path.addRule("/DataQuery/Query");
    mapping.setPath(path);

    method = new Method();
     // Only POST matches this path.
     method.addRule("POST");
    mapping.setMethod(method);

    addition = new Addition();
    mMappingMap.put(mapping, new DataQueryControllerQueryHandler(mHost, mapping, addition, true));

    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected DataQueryController getHost() {
        // This is the same controller instance that the query handler received.
        return mHost;
    }
}
