/*
 * Installs the exception resolver for a server group. The "default" name maps to one
 * AppExceptionResolver created in the constructor and reused on every matching onRegister call.
 */
package com.yanzhenjie.andserver.andserver.processor.generator;

import android.content.Context;

import com.quatabex.webserver.component.AppExceptionResolver;
import com.yanzhenjie.andserver.framework.ExceptionResolver;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.Map;

public final class ResolverRegister implements OnRegister {

    private Map<String, ExceptionResolver> mMap = new HashMap<>();

    public ResolverRegister() {
        mMap.put("default", new AppExceptionResolver());
    }

    @Override
    public void onRegister(Context context, String name, Register register) {
        ExceptionResolver exceptionResolver = mMap.get(name);
        // Other names return early, so the register's resolver is left as it was.
        if (exceptionResolver == null) return;
        register.setResolver(exceptionResolver);
    }
}
