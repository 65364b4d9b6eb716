/*
 * Applies the web configuration registered under a server group name. The constructor maps
 * "default" to an AppConfig. onRegister lets that config fill a fresh Delegate, then copies the
 * delegate's websites and multipart settings into the Register. Names without an entry are
 * ignored.
 */
package com.yanzhenjie.andserver.andserver.processor.generator;

import android.content.Context;

import com.quatabex.webserver.AppConfig;
import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;
import com.yanzhenjie.andserver.util.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigRegister implements OnRegister {

    private Map<String, WebConfig> mMap = new HashMap<>();

    public ConfigRegister() {
        mMap.put("default", new AppConfig());
    }

    @Override
    public void onRegister(Context context, String name, Register register) {
        WebConfig webConfig = mMap.get(name);
        if (webConfig == null) return;
        // A new Delegate on each call keeps settings from one registration out of another.
        Delegate delegate = Delegate.newInstance();
        webConfig.onConfig(context, delegate);
        List<Website> websites = delegate.getWebsites();
        // A null or empty website list adds no adapters, but multipart is still set afterwards.
        if (!CollectionUtils.isEmpty(websites)) {
            for (Website website : websites) {
                register.addAdapter(website);
            }
        }
        register.setMultipart(delegate.getMultipart());
    }
}
