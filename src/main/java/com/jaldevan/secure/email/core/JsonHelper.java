package com.jaldevan.secure.email.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    private JsonHelper() {}

    public static String[] toStringArray(JSONArray array) throws JSONException {
        return toStringList(array).toArray(new String[0]);
    }

    /** A mutable list; empty for a null array. */
    public static List<String> toStringList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
        return list;
    }

    public static int[] toIntArray(JSONArray array) throws JSONException {
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = array.getInt(i);
        return result;
    }

    public static List<Long> toListLong(JSONArray array) throws JSONException {
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getLong(i));
        return list;
    }

    /** The value, or "" when the key is missing or null. */
    public static String getStringPropertyValue(JSONObject object, String key) throws JSONException {
        return object.isNull(key) ? "" : object.getString(key);
    }

    /** The value, or 0 when the key is missing or null. */
    public static int getIntPropertyValue(JSONObject object, String key) {
        return object.optInt(key);
    }

    /** True when the value is a non-zero int. */
    public static boolean getBooleanFromInt(JSONObject object, String key) {
        return object.optInt(key) != 0;
    }
}
