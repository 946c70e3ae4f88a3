// Stand-in for Capacitor's PluginCall: the call's data and the plugin's answer.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;

public class PluginCall {
    private final JSObject data;
    public final CompletableFuture<String> answer = new CompletableFuture<>();

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public Integer getInt(String name, Integer def) {
        return data.opt(name) instanceof Number n ? n.intValue() : def;
    }

    public String getString(String name, String def) {
        return data.opt(name) instanceof String s ? s : def;
    }

    public JSArray getArray(String name, JSArray def) {
        if (!(data.opt(name) instanceof JSONArray a)) return def;
        JSArray out = new JSArray();
        for (int i = 0; i < a.length(); i++) out.put(a.opt(i));
        return out;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer.complete(result.toString());
    }

    public void reject(String msg) {
        reject(msg, null);
    }

    public void reject(String msg, String code) {
        answer.complete("rejected: " + msg + (code == null ? "" : " " + code));
    }
}
