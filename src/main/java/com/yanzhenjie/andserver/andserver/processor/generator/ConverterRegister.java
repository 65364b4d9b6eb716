/*
 * Supplies the message converter for a server group. Only "default" maps to an
 * AppMessageConverter, and onRegister installs that one instance on the Register.
 */
package com.yanzhenjie.andserver.andserver.processor.generator;

import android.content.Context;

import com.quatabex.webserver.component.AppMessageConverter;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.HashMap;
import java.util.Map;

public final class ConverterRegister implements OnRegister {

    private Map<String, MessageConverter> mMap = new HashMap<>();

    public ConverterRegister() {
        mMap.put("default", new AppMessageConverter());
    }

    @Override
    public void onRegister(Context context, String name, Register register) {
        MessageConverter messageConverter = mMap.get(name);
        // Unknown names return before touching the register, leaving its converter as it was.
        if (messageConverter == null) return;
        register.setConverter(messageConverter);
    }
}
