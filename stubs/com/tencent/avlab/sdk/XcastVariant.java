// Stand-in for the media SDK (com.tencent.avlab.sdk), which can't be had: a value that is either a
// map of named values (new XcastVariant()) or a list of strings, with the members the code calls.
package com.tencent.avlab.sdk;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XcastVariant {
    private final Map<String, Object> map;
    private final List<String> list;

    public XcastVariant() {
        map = new LinkedHashMap<>();
        list = null;
    }

    public XcastVariant(String... items) {
        map = null;
        list = Arrays.asList(items);
    }

    public XcastVariant set(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Object get(String key) {
        return map.get(key);
    }

    public int size() {
        return list != null ? list.size() : map.size();
    }

    public String strAt(int index) {
        return list.get(index);
    }
}
