/*
 * Registers handler interceptors by server group name. The "default" group holds a single
 * MethodInterceptor, which is added to the Register when onRegister is called with that name.
 */
package com.yanzhenjie.andserver.andserver.processor.generator;

import android.content.Context;

import com.quatabex.webserver.component.MethodInterceptor;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InterceptorRegister implements OnRegister {

    private Map<String, List<HandlerInterceptor>> mMap = new HashMap<>();

    public InterceptorRegister() {
        List<HandlerInterceptor> interceptors = new ArrayList<>();
          interceptors.add(new MethodInterceptor());
        mMap.put("default",interceptors);
    }

    @Override
    public void onRegister(Context context, String name, Register register) {
        List<HandlerInterceptor> handlerInterceptors = mMap.get(name);
        // Unknown names and empty lists add nothing. Otherwise interceptors are added in list
        // order, so list order sets registration order.
        if (handlerInterceptors == null || handlerInterceptors.isEmpty()) return;
        for (HandlerInterceptor interceptor : handlerInterceptors) {
            register.addInterceptor(interceptor);
        }
    }
}
