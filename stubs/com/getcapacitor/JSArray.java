// Stand-in for Capacitor's JSArray: a JSONArray that gives its items as a list.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public List<Object> toList() {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < length(); i++) out.add(opt(i));
        return out;
    }
}
