// Stand-in for the media API client's base of API objects: keeps the fields under their protocol names and maps them to and from JSON.
package com.kaltura.client.types;

import com.kaltura.client.enums.EnumValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjectBase {
    // Values as set, or as the answer's JSON gave them until a getter converts them.
    private final Map<String, Object> mFields = new LinkedHashMap<>();

    protected synchronized <V> V get(String name, Class<V> type) {
        Object value = mFields.get(name);
        if (value != null && !type.isInstance(value)) {
            // Unlike the real client, which converts each field while it parses the answer, this
            // stub keeps the raw JSON value and converts it here on first read, then caches it, so
            // text under a numeric field fails with a NumberFormatException only when its getter
            // is called.
            value = convert(value, type);
            set(name, value);
        }
        return type.cast(value);
    }

    @SuppressWarnings("unchecked")
    protected synchronized <V> List<V> getList(String name, Class<V> itemType) {
        Object value = mFields.get(name);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<V> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(itemType.cast(convert(array.opt(i), itemType)));
            }
            set(name, list);
            return list;
        }
        return value instanceof List ? (List<V>) value : null;
    }

    protected synchronized void set(String name, Object value) {
        if (value == null) {
            mFields.remove(name);
        } else {
            mFields.put(name, value);
        }
    }

    /** The object as a request param: its type and its non-null fields. */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("objectType", "Kaltura" + getClass().getSimpleName());
        for (Map.Entry<String, Object> field : mFields.entrySet()) {
            json.put(field.getKey(), toJsonValue(field.getValue()));
        }
        return json;
    }

    public static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof ObjectBase) {
            return ((ObjectBase) value).toJson();
        }
        if (value instanceof EnumValue) {
            return ((EnumValue) value).getValue();
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return value;
    }

    /** An answer's JSON as the declared type (a list answer's objects as itemType); null when it does not fit. */
    public static Object fromAnswer(Object json, Class<?> type, Class<?> itemType) {
        Object result = convert(json, type);
        if (result instanceof ListResponse && itemType != null) {
            ((ListResponse<?>) result).mItemType = itemType;
        }
        return result;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type == Integer.class || type == Long.class || type == Double.class) {
            Number number = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
            return type == Integer.class ? (Object) number.intValue() : type == Long.class ? (Object) number.longValue() : (Object) number.doubleValue();
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (String.valueOf(((EnumValue) constant).getValue()).equals(value.toString())) {
                    return constant;
                }
            }
            return null;
        }
        return value instanceof JSONObject ? parse((JSONObject) value, type) : null;
    }

    /** The class that the answer's objectType names (KalturaMediaEntry is MediaEntry), else the declared one. */
    private static ObjectBase parse(JSONObject json, Class<?> type) {
        String name = json.optString("objectType").replaceFirst("^Kaltura", "");
        try {
            Class<?> named = Class.forName("com.kaltura.client.types." + (name.equals("String") ? "StringHolder" : name));
            if (type.isAssignableFrom(named)) {
                type = named;
            }
        } catch (ClassNotFoundException ignored) {
        }
        ObjectBase object;
        try {
            object = (ObjectBase) type.newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("objectType")) {
                object.set(key, json.opt(key));
            }
        }
        return object;
    }
}
