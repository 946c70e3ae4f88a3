package com.galnonor.daybook;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part for one call (-Dcall, -Ddata), with Robolectric as the phone.
@RunWith(RobolectricTestRunner.class)
public class Example {

    // Calls a plugin method by name, as Capacitor does, and gives its answer.
    static String call(String name, String data) throws Exception {
        UsageStatsPlugin plugin = new UsageStatsPlugin();
        plugin.setContext(RuntimeEnvironment.getApplication());
        PluginCall call = new PluginCall(new JSObject(data));
        UsageStatsPlugin.class.getMethod(name, PluginCall.class).invoke(plugin, call);
        return call.answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        System.out.println(call(System.getProperty("call", "hasPermission"), System.getProperty("data", "{}")));
        System.out.println("screen: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
