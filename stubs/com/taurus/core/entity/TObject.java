// Stand-in for the framework's message object: a map of values, read from and written to JSON
// with Gson. Nested objects are TObject, arrays TArray, whole numbers Integer.
package com.taurus.core.entity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TObject implements ITObject {

    private static final Gson GSON = new Gson();

    private final Map<String, Object> data = new LinkedHashMap<>();

    public static TObject newInstance() {
        return new TObject();
    }

    public static TObject newFromJsonData(String json) {
        return (TObject) fromJson(JsonParser.parseString(json));
    }

    static Object fromJson(JsonElement element) {
        if (element.isJsonObject()) {
            TObject object = new TObject();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                object.data.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            TArray array = new TArray();
            for (JsonElement item : (JsonArray) element) {
                array.add(fromJson(item));
            }
            return array;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            if (number.stripTrailingZeros().scale() <= 0) {
                long whole = number.longValueExact();
                return whole == (int) whole ? Integer.valueOf((int) whole) : Long.valueOf(whole);
            }
            return number.doubleValue();
        }
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }

    static Object plain(Object value) {
        if (value instanceof TObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((TObject) value).data.forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof TArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : ((TArray) value).values()) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }

    public TData get(String key) {
        return data.containsKey(key) ? new TData(data.get(key)) : null;
    }

    public Integer getInt(String key) {
        Object value = data.get(key);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public ITObject getTObject(String key) {
        return (ITObject) data.get(key);
    }

    public ITArray getTArray(String key) {
        return (ITArray) data.get(key);
    }

    public void putInt(String key, int value) {
        data.put(key, value);
    }

    public void putString(String key, String value) {
        data.put(key, value);
    }

    public void putTArray(String key, ITArray value) {
        data.put(key, value);
    }

    public void putTObject(String key, ITObject value) {
        data.put(key, value);
    }

    public void del(String key) {
        data.remove(key);
    }

    public int size() {
        return data.size();
    }

    public String toJson() {
        return GSON.toJson(plain(this));
    }

    @Override
    public String toString() {
        return toJson();
    }
}
