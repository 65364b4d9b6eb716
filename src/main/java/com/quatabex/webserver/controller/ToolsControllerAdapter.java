/*
 * Builds the routing table for ToolsController: ten routes, each a Mapping of one exact path and
 * one HTTP method, paired with a handler that calls into one shared ToolsController. The GET
 * routes are log, ServerVersion, debug and HubIsAvailable. The POST routes are test, writeLog,
 * validate, sendData, DBQuery and DBExecute. Only the two DB routes also declare a produced media
 * type, text/plain. The map is filled once in the constructor, and getMappingMap and getHost hand
 * out the same map and controller on every call.
 */
package com.quatabex.webserver.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Mime;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ToolsControllerAdapter extends MappingAdapter {
    /**
     * Created with the adapter and passed to all ten handlers, so every route acts on the same
     * controller instance and any state it holds.
     */
    private ToolsController mHost = new ToolsController();
    /**
     * Insertion-ordered, so iterating it yields routes in the order of the put calls below, from
     * log through DBExecute.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public ToolsControllerAdapter() {
        Mapping mappingLog = null;
        Path pathLog = null;
        Method methodLog = null;
        Addition additionLog = null;
        RequestHandler handlerLog = null;

        mappingLog = new Mapping();

        pathLog = new Path();
        // The path rule together with the GET rule below forms the key this handler is stored
        // under; the same path with another method does not match it.
        pathLog.addRule("/Tools/log");
        mappingLog.setPath(pathLog);

        methodLog = new Method();
        methodLog.addRule("GET");
        mappingLog.setMethod(methodLog);

                // Each route gets a fresh Addition with no rules set.
                additionLog = new Addition();


        // The handler is built with the mapping and addition that were just prepared, so each
        // handler carries the same description that serves as its key.
        handlerLog = new ToolsControllerLogHandler(mHost, mappingLog, additionLog, true);
        mMappingMap.put(mappingLog, handlerLog);

        Mapping mappingGetServerVersion = null;
        Path pathGetServerVersion = null;
        Method methodGetServerVersion = null;
        Addition additionGetServerVersion = null;
        RequestHandler handlerGetServerVersion = null;

        mappingGetServerVersion = new Mapping();

        pathGetServerVersion = new Path();
        // The path is ServerVersion, while the handler and controller method are named
        // GetServerVersion; clients must use the path as written here.
        pathGetServerVersion.addRule("/Tools/ServerVersion");
        mappingGetServerVersion.setPath(pathGetServerVersion);

        methodGetServerVersion = new Method();
        methodGetServerVersion.addRule("GET");
        mappingGetServerVersion.setMethod(methodGetServerVersion);

                additionGetServerVersion = new Addition();


        handlerGetServerVersion = new ToolsControllerGetServerVersionHandler(mHost, mappingGetServerVersion, additionGetServerVersion, true);
        mMappingMap.put(mappingGetServerVersion, handlerGetServerVersion);

        Mapping mappingDebug = null;
        Path pathDebug = null;
        Method methodDebug = null;
        Addition additionDebug = null;
        RequestHandler handlerDebug = null;

        mappingDebug = new Mapping();

        pathDebug = new Path();
        // A GET route, like log and ServerVersion before it; these read-style calls take no body.
        pathDebug.addRule("/Tools/debug");
        mappingDebug.setPath(pathDebug);

        methodDebug = new Method();
        methodDebug.addRule("GET");
        mappingDebug.setMethod(methodDebug);

                additionDebug = new Addition();


        handlerDebug = new ToolsControllerDebugHandler(mHost, mappingDebug, additionDebug, true);
        mMappingMap.put(mappingDebug, handlerDebug);

        Mapping mappingHubIsAvailable = null;
        Path pathHubIsAvailable = null;
        Method methodHubIsAvailable = null;
        Addition additionHubIsAvailable = null;
        RequestHandler handlerHubIsAvailable = null;

        mappingHubIsAvailable = new Mapping();

        pathHubIsAvailable = new Path();
        // The last GET route; everything registered after this accepts only POST.
        pathHubIsAvailable.addRule("/Tools/HubIsAvailable");
        mappingHubIsAvailable.setPath(pathHubIsAvailable);

        methodHubIsAvailable = new Method();
        methodHubIsAvailable.addRule("GET");
        mappingHubIsAvailable.setMethod(methodHubIsAvailable);

                additionHubIsAvailable = new Addition();


        handlerHubIsAvailable = new ToolsControllerHubIsAvailableHandler(mHost, mappingHubIsAvailable, additionHubIsAvailable, true);
        mMappingMap.put(mappingHubIsAvailable, handlerHubIsAvailable);

        Mapping mappingTest = null;
        Path pathTest = null;
        Method methodTest = null;
        Addition additionTest = null;
        RequestHandler handlerTest = null;

        mappingTest = new Mapping();

        pathTest = new Path();
        pathTest.addRule("/Tools/test");
        mappingTest.setPath(pathTest);

        methodTest = new Method();
        // test switches to POST, as do writeLog, validate and sendData after it.
        methodTest.addRule("POST");
        mappingTest.setMethod(methodTest);

                additionTest = new Addition();


        handlerTest = new ToolsControllerTestHandler(mHost, mappingTest, additionTest, true);
        mMappingMap.put(mappingTest, handlerTest);

        Mapping mappingWriteLog = null;
        Path pathWriteLog = null;
        Method methodWriteLog = null;
        Addition additionWriteLog = null;
        RequestHandler handlerWriteLog = null;

        mappingWriteLog = new Mapping();

        pathWriteLog = new Path();
        pathWriteLog.addRule("/Tools/writeLog");
        mappingWriteLog.setPath(pathWriteLog);

        methodWriteLog = new Method();
        methodWriteLog.addRule("POST");
        mappingWriteLog.setMethod(methodWriteLog);

                additionWriteLog = new Addition();

        // writeLog gets its own handler distinct from the GET log route; the two paths differ, so
        // they never match the same request.
        handlerWriteLog = new ToolsControllerWriteLogHandler(mHost, mappingWriteLog, additionWriteLog, true);
        mMappingMap.put(mappingWriteLog, handlerWriteLog);

        Mapping mappingValidate = null;
        Path pathValidate = null;
        Method methodValidate = null;
        Addition additionValidate = null;
        RequestHandler handlerValidate = null;

        mappingValidate = new Mapping();

        pathValidate = new Path();
        pathValidate.addRule("/Tools/validate");
        mappingValidate.setPath(pathValidate);

        methodValidate = new Method();
        methodValidate.addRule("POST");
        mappingValidate.setMethod(methodValidate);

                additionValidate = new Addition();

        // validate is a separate POST route on the same controller instance as the others.
        handlerValidate = new ToolsControllerValidateHandler(mHost, mappingValidate, additionValidate, true);
        mMappingMap.put(mappingValidate, handlerValidate);

        Mapping mappingSendData = null;
        Path pathSendData = null;
        Method methodSendData = null;
        Addition additionSendData = null;
        RequestHandler handlerSendData = null;

        mappingSendData = new Mapping();

        pathSendData = new Path();
        pathSendData.addRule("/Tools/sendData");
        mappingSendData.setPath(pathSendData);

        methodSendData = new Method();
        methodSendData.addRule("POST");
        mappingSendData.setMethod(methodSendData);

                additionSendData = new Addition();

        // sendData is the last route without a produced type; the two that follow add one.
        handlerSendData = new ToolsControllerSendDataHandler(mHost, mappingSendData, additionSendData, true);
        mMappingMap.put(mappingSendData, handlerSendData);

        Mapping mappingDBQuery = null;
        Path pathDBQuery = null;
        Method methodDBQuery = null;
        // Only the DB blocks declare a Mime local, because only they set a produced type.
        Mime mimeDBQuery = null;
        Addition additionDBQuery = null;
        RequestHandler handlerDBQuery = null;

        mappingDBQuery = new Mapping();

        pathDBQuery = new Path();
        pathDBQuery.addRule("/Tools/DBQuery");
        mappingDBQuery.setPath(pathDBQuery);

        methodDBQuery = new Method();
        methodDBQuery.addRule("POST");
        mappingDBQuery.setMethod(methodDBQuery);

        mimeDBQuery = new Mime();
            // Declares text/plain as what DBQuery produces, so its match and its response content
            // type both follow that rule.
            mimeDBQuery.addRule("text/plain");
            // setProduce attaches the rule to the mapping; without it, this route would carry no
            // produced type, like the others here.
            mappingDBQuery.setProduce(mimeDBQuery);

                additionDBQuery = new Addition();


        handlerDBQuery = new ToolsControllerDBQueryHandler(mHost, mappingDBQuery, additionDBQuery, true);
        mMappingMap.put(mappingDBQuery, handlerDBQuery);

        Mapping mappingDBExecute = null;
        Path pathDBExecute = null;
        Method methodDBExecute = null;
        Mime mimeDBExecute = null;
        Addition additionDBExecute = null;
        RequestHandler handlerDBExecute = null;

        mappingDBExecute = new Mapping();

        pathDBExecute = new Path();
        pathDBExecute.addRule("/Tools/DBExecute");
        mappingDBExecute.setPath(pathDBExecute);

        methodDBExecute = new Method();
        methodDBExecute.addRule("POST");
        mappingDBExecute.setMethod(methodDBExecute);

        mimeDBExecute = new Mime();
            mimeDBExecute.addRule("text/plain");
            // DBExecute declares the same text/plain produced type as DBQuery.
            mappingDBExecute.setProduce(mimeDBExecute);

                additionDBExecute = new Addition();


        handlerDBExecute = new ToolsControllerDBExecuteHandler(mHost, mappingDBExecute, additionDBExecute, true);
        // Last put, so DBExecute is the final entry when the map is iterated.
        mMappingMap.put(mappingDBExecute, handlerDBExecute);

    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the field itself, not a copy; changes made through the returned map change the
        // table this adapter holds.
        return mMappingMap;
    }

    @Override
    protected ToolsController getHost() {
        // The same controller instance that every handler above was constructed with.
        return mHost;
    }
}
