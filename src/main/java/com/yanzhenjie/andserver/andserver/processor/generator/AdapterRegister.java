/*
 * Builds a map from a group name to a list of controller handler adapters when constructed,
 * filling only the "default" group with seven adapters. When onRegister is called with a group
 * name, each adapter in that group is handed to the given Register in list order, and any other
 * name adds nothing.
 */
package com.yanzhenjie.andserver.andserver.processor.generator;

import android.content.Context;

import com.quatabex.webserver.controller.BedControllerAdapter;
import com.quatabex.webserver.controller.DataQueryControllerAdapter;
import com.quatabex.webserver.controller.HomeControllerAdapter;
import com.quatabex.webserver.controller.LoginControllerAdapter;
import com.quatabex.webserver.controller.SystemConfigControllerAdapter;
import com.quatabex.webserver.controller.ToolsControllerAdapter;
import com.quatabex.webserver.controller.UserSettingControllerAdapter;
import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdapterRegister implements OnRegister {

    /**
     * Keyed by group name and filled only in the constructor.
     */
    private Map<String, List<HandlerAdapter>> mMap;

    public AdapterRegister() {
        mMap = new HashMap<>();

        List<HandlerAdapter> defaultAdapters = new ArrayList<>();
        // The list goes into the map before it is filled, so the adds below are seen through the
        // stored reference.
        mMap.put("default", defaultAdapters);
        defaultAdapters.add(new ToolsControllerAdapter());
        defaultAdapters.add(new UserSettingControllerAdapter());
        defaultAdapters.add(new DataQueryControllerAdapter());
        defaultAdapters.add(new BedControllerAdapter());
        defaultAdapters.add(new HomeControllerAdapter());
        defaultAdapters.add(new LoginControllerAdapter());
        defaultAdapters.add(new SystemConfigControllerAdapter());
    }

    @Override
    public void onRegister(Context context, String name, Register register) {
        List<HandlerAdapter> adapters = mMap.get(name);
        // A name other than "default" gets null here and registers nothing.
        if (adapters != null && !adapters.isEmpty()) {
            for (HandlerAdapter adapter : adapters) {
                // Adapters are added in constructor order, from Tools first to SystemConfig last.
                register.addAdapter(adapter);
            }
        }
    }
}
