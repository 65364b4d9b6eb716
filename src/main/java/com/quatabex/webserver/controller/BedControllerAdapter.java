/*
 * Builds the routing table for the bed endpoints. The constructor creates one shared BedController
 * and registers twelve routes, each pairing a Mapping (one path under /Bed and one HTTP method)
 * with a handler that parses the request and calls that controller. The MappingAdapter base reads
 * the table through getMappingMap and the controller through getHost, and the constructor fills
 * both before either can be called. Only /Bed/GetOne and /Bed/ReadDevice accept GET; the other ten
 * routes accept POST.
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

/**
 * 床位接口路由
 *
 */
public final class BedControllerAdapter extends MappingAdapter {
    /**
     * The single controller instance handed to every handler, so all twelve routes act on the same
     * object and any state it keeps is shared between them.
     */
    private BedController mHost;

    /**
     * Route table keyed by Mapping; a LinkedHashMap keeps the registration order below whenever
     * the table is iterated.
     */
    private Map<Mapping, RequestHandler> mMappingMap;

    /**
     * Every route repeats the same steps: a Path with one rule, a Method with one verb, an
     * Addition with no rules, then a handler built around the shared host. A new route means
     * copying one block and pairing it with its own handler class.
     */
    public BedControllerAdapter() {
        // Created before any mapping because each handler constructor below receives it.
        mHost = new BedController();
        mMappingMap = new LinkedHashMap<>();

        // GET /Bed/GetOne goes to the handler that reads the Number parameter.
        Mapping mappingGetOne = new Mapping();
        Path pathGetOne = new Path();
        pathGetOne.addRule("/Bed/GetOne");
        mappingGetOne.setPath(pathGetOne);
        Method methodGetOne = new Method();
        methodGetOne.addRule("GET");
        mappingGetOne.setMethod(methodGetOne);
        // No rules are added to the Addition, so matching depends only on the path and the method.
        Addition additionGetOne = new Addition();

        // The handler gets the same Mapping and Addition objects used here, plus true for its
        // isRespond argument.
        mMappingMap.put(mappingGetOne, new BedControllerGetOneBedHandler(mHost, mappingGetOne, additionGetOne, true));

        // GET /Bed/ReadDevice is looked up by the PumpID parameter instead of Number.
        Mapping mappingReadDevice = new Mapping();
        Path pathReadDevice = new Path();
        pathReadDevice.addRule("/Bed/ReadDevice");
        mappingReadDevice.setPath(pathReadDevice);
        Method methodReadDevice = new Method();
        methodReadDevice.addRule("GET");
        mappingReadDevice.setMethod(methodReadDevice);
        Addition additionReadDevice = new Addition();

        mMappingMap.put(mappingReadDevice, new BedControllerReadDeviceHandler(mHost, mappingReadDevice, additionReadDevice, true));

        // From here on every route is POST, but /Bed/ReadOneBed still takes Number as a named
        // parameter rather than as a body.
        Mapping mappingReadOneBed = new Mapping();
        Path pathReadOneBed = new Path();
        pathReadOneBed.addRule("/Bed/ReadOneBed");
        mappingReadOneBed.setPath(pathReadOneBed);
        Method methodReadOneBed = new Method();
        methodReadOneBed.addRule("POST");
        mappingReadOneBed.setMethod(methodReadOneBed);
        Addition additionReadOneBed = new Addition();

        mMappingMap.put(mappingReadOneBed, new BedControllerReadOneBedHandler(mHost, mappingReadOneBed, additionReadOneBed, true));

        // POST /Bed/BindDevice needs both Number and PumpID.
        Mapping mappingBindDevice = new Mapping();
        Path pathBindDevice = new Path();
        pathBindDevice.addRule("/Bed/BindDevice");
        mappingBindDevice.setPath(pathBindDevice);
        Method methodBindDevice = new Method();
        methodBindDevice.addRule("POST");
        mappingBindDevice.setMethod(methodBindDevice);
        Addition additionBindDevice = new Addition();

        mMappingMap.put(mappingBindDevice, new BedControllerBindDeviceHandler(mHost, mappingBindDevice, additionBindDevice, true));

        // POST /Bed/RemoveDevice takes only Number.
        Mapping mappingRemoveDevice = new Mapping();
        Path pathRemoveDevice = new Path();
        pathRemoveDevice.addRule("/Bed/RemoveDevice");
        mappingRemoveDevice.setPath(pathRemoveDevice);
        Method methodRemoveDevice = new Method();
        methodRemoveDevice.addRule("POST");
        mappingRemoveDevice.setMethod(methodRemoveDevice);
        Addition additionRemoveDevice = new Addition();

        mMappingMap.put(mappingRemoveDevice, new BedControllerRemoveDeviceHandler(mHost, mappingRemoveDevice, additionRemoveDevice, true));

        // POST /Bed/ReadPatient has a handler that reads its input from a converted request body
        // instead of from named parameters.
        Mapping mappingReadPatient = new Mapping();
        Path pathReadPatient = new Path();
        pathReadPatient.addRule("/Bed/ReadPatient");
        mappingReadPatient.setPath(pathReadPatient);
        Method methodReadPatient = new Method();
        methodReadPatient.addRule("POST");
        mappingReadPatient.setMethod(methodReadPatient);
        Addition additionReadPatient = new Addition();

        mMappingMap.put(mappingReadPatient, new BedControllerReadPatientHandler(mHost, mappingReadPatient, additionReadPatient, true));

        // POST /Bed/BindPatient takes Number plus the text parameter InPatientNum.
        Mapping mappingBindPatient = new Mapping();
        Path pathBindPatient = new Path();
        pathBindPatient.addRule("/Bed/BindPatient");
        mappingBindPatient.setPath(pathBindPatient);
        Method methodBindPatient = new Method();
        methodBindPatient.addRule("POST");
        mappingBindPatient.setMethod(methodBindPatient);
        Addition additionBindPatient = new Addition();

        mMappingMap.put(mappingBindPatient, new BedControllerBindPatientHandler(mHost, mappingBindPatient, additionBindPatient, true));

        // The remaining routes, RemovePatient, SavePatient, StartDevice, StopDevice and SetDevice,
        // follow the same POST pattern.
        Mapping mappingRemovePatient = new Mapping();
        Path pathRemovePatient = new Path();
        pathRemovePatient.addRule("/Bed/RemovePatient");
        mappingRemovePatient.setPath(pathRemovePatient);
        Method methodRemovePatient = new Method();
        methodRemovePatient.addRule("POST");
        mappingRemovePatient.setMethod(methodRemovePatient);
        Addition additionRemovePatient = new Addition();

        mMappingMap.put(mappingRemovePatient, new BedControllerRemovePatientHandler(mHost, mappingRemovePatient, additionRemovePatient, true));

        Mapping mappingSavePatient = new Mapping();
        Path pathSavePatient = new Path();
        pathSavePatient.addRule("/Bed/SavePatient");
        mappingSavePatient.setPath(pathSavePatient);
        Method methodSavePatient = new Method();
        methodSavePatient.addRule("POST");
        mappingSavePatient.setMethod(methodSavePatient);
        Addition additionSavePatient = new Addition();

        mMappingMap.put(mappingSavePatient, new BedControllerSavePatientHandler(mHost, mappingSavePatient, additionSavePatient, true));

        Mapping mappingStartDevice = new Mapping();
        Path pathStartDevice = new Path();
        pathStartDevice.addRule("/Bed/StartDevice");
        mappingStartDevice.setPath(pathStartDevice);
        Method methodStartDevice = new Method();
        methodStartDevice.addRule("POST");
        mappingStartDevice.setMethod(methodStartDevice);
        Addition additionStartDevice = new Addition();

        mMappingMap.put(mappingStartDevice, new BedControllerStartDeviceHandler(mHost, mappingStartDevice, additionStartDevice, true));

        Mapping mappingStopDevice = new Mapping();
        Path pathStopDevice = new Path();
        pathStopDevice.addRule("/Bed/StopDevice");
        mappingStopDevice.setPath(pathStopDevice);
        Method methodStopDevice = new Method();
        methodStopDevice.addRule("POST");
        mappingStopDevice.setMethod(methodStopDevice);
        Addition additionStopDevice = new Addition();

        mMappingMap.put(mappingStopDevice, new BedControllerStopDeviceHandler(mHost, mappingStopDevice, additionStopDevice, true));

        Mapping mappingSetDevice = new Mapping();
        Path pathSetDevice = new Path();
        pathSetDevice.addRule("/Bed/SetDevice");
        mappingSetDevice.setPath(pathSetDevice);
        Method methodSetDevice = new Method();
        methodSetDevice.addRule("POST");
        mappingSetDevice.setMethod(methodSetDevice);
        Addition additionSetDevice = new Addition();

        mMappingMap.put(mappingSetDevice, new BedControllerSetDeviceHandler(mHost, mappingSetDevice, additionSetDevice, true));
    }

    /**
     * Returns the map built in the constructor itself, not a copy, so any change to it changes
     * routing.
     */
    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    /**
     * Narrows the return type to BedController; this is the same instance every handler holds.
     */
    @Override
    protected BedController getHost() {
        return mHost;
    }
}
