// Stand-in for Capacitor's JSArray (stubs/, see README).
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }

    public List<Object> toList() throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) items.add(get(i));
        return items;
    }
}
