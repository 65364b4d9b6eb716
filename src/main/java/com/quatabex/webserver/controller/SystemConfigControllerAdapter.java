/*
 * Builds the routing table for SystemConfigController: three routes, each a Mapping of one path
 * and one HTTP method, paired with the handler that calls the matching controller method. The
 * table is filled once in the constructor and returned by getMappingMap. getHost exposes the
 * single controller instance that all three handlers share. Reading the configuration uses GET,
 * while writing it and scanning devices use POST.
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

public final class SystemConfigControllerAdapter extends MappingAdapter {
    /**
     * Created together with the adapter and handed to every handler below, so any state the
     * controller keeps is shared by all three routes.
     */
    private SystemConfigController mHost = new SystemConfigController();
    /**
     * Insertion-ordered map, so iterating it yields Get, Set and ScanAllDevices in the order they
     * are put below.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public SystemConfigControllerAdapter() {
        Mapping mappingGet = null;
        Path pathGet = null;
        Method methodGet = null;
        Addition additionGet = null;
        RequestHandler handlerGetSystemConfig = null;

        mappingGet = new Mapping();

        pathGet = new Path();
        // A request must match both this path and the GET rule; a POST to /SystemConfig/Get does
        // not reach this handler.
        pathGet.addRule("/SystemConfig/Get");
        mappingGet.setPath(pathGet);

        methodGet = new Method();
        methodGet.addRule("GET");
        mappingGet.setMethod(methodGet);

                additionGet = new Addition();

        // The handler receives the same mapping object that serves as its key in the map.
        handlerGetSystemConfig = new SystemConfigControllerGetSystemConfigHandler(mHost, mappingGet, additionGet, true);
        mMappingMap.put(mappingGet, handlerGetSystemConfig);

        Mapping mappingSet = null;
        Path pathSet = null;
        Method methodSet = null;
        Addition additionSet = null;
        RequestHandler handlerSetSystemConfig = null;

        mappingSet = new Mapping();

        pathSet = new Path();
        pathSet.addRule("/SystemConfig/Set");
        mappingSet.setPath(pathSet);

        methodSet = new Method();
        // Setting the configuration accepts only POST, which is the method that carries the
        // VConfig body the handler converts.
        methodSet.addRule("POST");
        mappingSet.setMethod(methodSet);

                additionSet = new Addition();

        handlerSetSystemConfig = new SystemConfigControllerSetSystemConfigHandler(mHost, mappingSet, additionSet, true);
        mMappingMap.put(mappingSet, handlerSetSystemConfig);

        Mapping mappingScanAllDevices = null;
        Path pathScanAllDevices = null;
        Method methodScanAllDevices = null;
        Addition additionScanAllDevices = null;
        RequestHandler handlerScanAllDevices = null;

        mappingScanAllDevices = new Mapping();

        pathScanAllDevices = new Path();
        pathScanAllDevices.addRule("/SystemConfig/ScanAllDevices");
        mappingScanAllDevices.setPath(pathScanAllDevices);

        methodScanAllDevices = new Method();
        // Scanning is also POST-only, although its handler reads no body.
        methodScanAllDevices.addRule("POST");
        mappingScanAllDevices.setMethod(methodScanAllDevices);

                additionScanAllDevices = new Addition();

        handlerScanAllDevices = new SystemConfigControllerScanAllDevicesHandler(mHost, mappingScanAllDevices, additionScanAllDevices, true);
        mMappingMap.put(mappingScanAllDevices, handlerScanAllDevices);

    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the field itself, not a copy, so changes made through the returned map change
        // this adapter's table.
        return mMappingMap;
    }

    @Override
    protected SystemConfigController getHost() {
        // Always the same instance that the handlers were built with.
        return mHost;
    }
}
