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
     * Single BedController instance shared by every handler registered below, so all Bed routes
     * call into the same object.
     */
    private BedController mHost;

    /**
     * LinkedHashMap keeps insertion order, so any iteration over this map sees routes in the order
     * they are put here.
     */
    private Map<Mapping, RequestHandler> mMappingMap;

    /**
     * Builds one Mapping per route from one path rule and one HTTP method rule, each with an empty
     * Addition.
     */
    public BedControllerAdapter() {
        mHost = new BedController();
        mMappingMap = new LinkedHashMap<>();

        // GetOne and ReadDevice are the only GET routes; every other Bed route accepts POST only,
        // so a GET to those paths does not match their mapping.
        Mapping mapping0 = new Mapping();
        Path path0 = new Path();
        path0.addRule("/Bed/GetOne");
        mapping0.setPath(path0);
        Method method0 = new Method();
        method0.addRule("GET");
        mapping0.setMethod(method0);
        Addition addition0 = new Addition();

        // Each handler gets the shared host, its own mapping and addition, and true for isRespond.
        mMappingMap.put(mapping0, new BedControllerGetOneBedHandler(mHost, mapping0, addition0, true));

        Mapping mapping3 = new Mapping();
        Path path3 = new Path();
        path3.addRule("/Bed/ReadDevice");
        mapping3.setPath(path3);
        Method method3 = new Method();
        method3.addRule("GET");
        mapping3.setMethod(method3);
        Addition addition3 = new Addition();

        mMappingMap.put(mapping3, new BedControllerReadDeviceHandler(mHost, mapping3, addition3, true));

        Mapping mapping1 = new Mapping();
        Path path1 = new Path();
        path1.addRule("/Bed/ReadOneBed");
        mapping1.setPath(path1);
        Method method1 = new Method();
        method1.addRule("POST");
        mapping1.setMethod(method1);
        Addition addition1 = new Addition();

        mMappingMap.put(mapping1, new BedControllerReadOneBedHandler(mHost, mapping1, addition1, true));

        Mapping mapping2 = new Mapping();
        Path path2 = new Path();
        path2.addRule("/Bed/BindDevice");
        mapping2.setPath(path2);
        Method method2 = new Method();
        method2.addRule("POST");
        mapping2.setMethod(method2);
        Addition addition2 = new Addition();

        mMappingMap.put(mapping2, new BedControllerBindDeviceHandler(mHost, mapping2, addition2, true));

        Mapping mapping10 = new Mapping();
        Path path10 = new Path();
        path10.addRule("/Bed/RemoveDevice");
        mapping10.setPath(path10);
        Method method10 = new Method();
        method10.addRule("POST");
        mapping10.setMethod(method10);
        Addition addition10 = new Addition();

        mMappingMap.put(mapping10, new BedControllerRemoveDeviceHandler(mHost, mapping10, addition10, true));

        Mapping mapping4 = new Mapping();
        Path path4 = new Path();
        path4.addRule("/Bed/ReadPatient");
        mapping4.setPath(path4);
        Method method4 = new Method();
        method4.addRule("POST");
        mapping4.setMethod(method4);
        Addition addition4 = new Addition();

        mMappingMap.put(mapping4, new BedControllerReadPatientHandler(mHost, mapping4, addition4, true));

        Mapping mapping5 = new Mapping();
        Path path5 = new Path();
        path5.addRule("/Bed/BindPatient");
        mapping5.setPath(path5);
        Method method5 = new Method();
        method5.addRule("POST");
        mapping5.setMethod(method5);
        Addition addition5 = new Addition();

        mMappingMap.put(mapping5, new BedControllerBindPatientHandler(mHost, mapping5, addition5, true));

        Mapping mapping6 = new Mapping();
        Path path6 = new Path();
        path6.addRule("/Bed/RemovePatient");
        mapping6.setPath(path6);
        Method method6 = new Method();
        method6.addRule("POST");
        mapping6.setMethod(method6);
        Addition addition6 = new Addition();

        mMappingMap.put(mapping6, new BedControllerRemovePatientHandler(mHost, mapping6, addition6, true));

        Mapping mapping7 = new Mapping();
        Path path7 = new Path();
        path7.addRule("/Bed/SavePatient");
        mapping7.setPath(path7);
        Method method7 = new Method();
        method7.addRule("POST");
        mapping7.setMethod(method7);
        Addition addition7 = new Addition();

        mMappingMap.put(mapping7, new BedControllerSavePatientHandler(mHost, mapping7, addition7, true));

        Mapping mapping8 = new Mapping();
        Path path8 = new Path();
        path8.addRule("/Bed/StartDevice");
        mapping8.setPath(path8);
        Method method8 = new Method();
        method8.addRule("POST");
        mapping8.setMethod(method8);
        Addition addition8 = new Addition();

        mMappingMap.put(mapping8, new BedControllerStartDeviceHandler(mHost, mapping8, addition8, true));

        Mapping mapping9 = new Mapping();
        Path path9 = new Path();
        path9.addRule("/Bed/StopDevice");
        mapping9.setPath(path9);
        Method method9 = new Method();
        method9.addRule("POST");
        mapping9.setMethod(method9);
        Addition addition9 = new Addition();

        mMappingMap.put(mapping9, new BedControllerStopDeviceHandler(mHost, mapping9, addition9, true));

        // The Zero-suffixed names do not mean first: this SetDevice route is the last one put into
        // the map.
        Mapping mappingZero = new Mapping();
        Path pathZero = new Path();
        pathZero.addRule("/Bed/SetDevice");
        mappingZero.setPath(pathZero);
        Method methodZero = new Method();
        methodZero.addRule("POST");
        mappingZero.setMethod(methodZero);
        Addition additionZero = new Addition();

        mMappingMap.put(mappingZero, new BedControllerSetDeviceHandler(mHost, mappingZero, additionZero, true));
    }

    /**
     * Returns the map itself, not a copy, so changes to it change routing for this adapter.
     */
    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    /**
     * Narrowed to BedController so callers get the concrete host type without a cast.
     */
    @Override
    protected BedController getHost() {
        return mHost;
    }
}
