/*
 * Registers seven GET routes under /Home: Cautions, Summaries, Ending, Notice, Beds,
 * UnboundDevices and CautionBeds. Each route is bound to its own handler class. Every handler
 * receives the same HomeController created with the adapter, so any state that controller holds is
 * shared by all seven routes. The framework reads the routes through getMappingMap and the
 * controller through getHost.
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

public final class HomeControllerAdapter extends MappingAdapter {



    /**
     * This controller is created once per adapter, and every handler below holds this same
     * instance.
     */
    private HomeController mHost = new HomeController();
    /**
     * LinkedHashMap keeps the routes in the order they are registered here, Cautions first and
     * CautionBeds last.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public HomeControllerAdapter() {

        Mapping mapping;
        Path path;
        Method method;
        Addition addition;

    // Each route gets a fresh Mapping, Path, Method and Addition. The local variables only reuse
    // names, so later blocks do not alter entries already in the map.
    mapping = new Mapping();

    path = new Path();
    path.addRule("/Home/Cautions");
    mapping.setPath(path);

    method = new Method();
     // Each /Home route accepts only GET, so a request with another method does not match this
     // mapping.
     method.addRule("GET");
    mapping.setMethod(method);

    addition = new Addition();
    // The handler gets both the shared host and this route's own mapping and addition.
    mMappingMap.put(mapping, new HomeControllerGetCautionsHandler(mHost, mapping, addition, true));


    mapping = new Mapping();

    path = new Path();
    path.addRule("/Home/Summaries");
    mapping.setPath(path);

    method = new Method();
     method.addRule("GET");
    mapping.setMethod(method);

    addition = new Addition();
    // The same pattern repeats for each remaining route. Adding a route means building a new
    // mapping block and putting it into the map before the constructor ends.
    mMappingMap.put(mapping, new HomeControllerGetSummariesHandler(mHost, mapping, addition, true));


    mapping = new Mapping();

    path = new Path();
    path.addRule("/Home/Ending");
    mapping.setPath(path);

    method = new Method();
     method.addRule("GET");
    mapping.setMethod(method);

    addition = new Addition();
    mMappingMap.put(mapping, new HomeControllerGetEndingHandler(mHost, mapping, addition, true));


    mapping = new Mapping();

    path = new Path();
    path.addRule("/Home/Notice");
    mapping.setPath(path);

    method = new Method();
     method.addRule("GET");
    mapping.setMethod(method);

    addition = new Addition();
    mMappingMap.put(mapping, new HomeControllerGetNoticeHandler(mHost, mapping, addition, true));


    mapping = new Mapping();

    path = new Path();
    path.addRule("/Home/Beds");
    mapping.setPath(path);

    method = new Method();
     method.addRule("GET");
    mapping.setMethod(method);

    addition = new Addition();
    mMappingMap.put(mapping, new HomeControllerGetBedsHandler(mHost, mapping, addition, true));


    mapping = new Mapping();

    path = new Path();
    path.addRule("/Home/UnboundDevices");
    mapping.setPath(path);

    method = new Method();
     method.addRule("GET");
    mapping.setMethod(method);

    addition = new Addition();
    mMappingMap.put(mapping, new HomeControllerGetUnboundDevicesHandler(mHost, mapping, addition, true));


    mapping = new Mapping();

    path = new Path();
    path.addRule("/Home/CautionBeds");
    mapping.setPath(path);

    method = new Method();
     method.addRule("GET");
    mapping.setMethod(method);

    addition = new Addition();
    mMappingMap.put(mapping, new HomeControllerGetCautionBedsHandler(mHost, mapping, addition, true));

    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // This returns the map built in the constructor itself, holding all seven routes.
        return mMappingMap;
    }

    @Override
    protected HomeController getHost() {
        // This returns the same controller instance that every handler in the map was given.
        return mHost;
    }
}
