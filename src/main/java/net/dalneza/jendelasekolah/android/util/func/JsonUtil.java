/*
 * Holds one Gson instance, created on first use and shared by every method here. The parse helpers
 * turn JSON arrays into lists of strings, lists of integers or nested string lists, and return
 * null on null input or on any parse failure.
 */
package net.dalneza.jendelasekolah.android.util.func;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonUtil {
    private static Gson _gson = null;

    /**
     * Creation is lazy and unsynchronized, and each method repeats the same null check before
     * using the instance.
     */
    public static Gson gson() {
        if (_gson == null)
            _gson = new Gson();

        return _gson;
    }

    public static String toJson(Object item) {
        if (_gson == null)
            _gson = new Gson();

        return _gson.toJson(item);
    }

    public static List<String> parseToStringList(String json) {
        List<String> result;

        try {
            if (json == null)
                return null;

            if (_gson == null)
                _gson = new Gson();

            // The anonymous TypeToken subclass keeps the generic element type so that Gson can
            // build a typed list.
            Type type = new TypeToken<List<String>>(){}.getType();
            result = _gson.fromJson(json, type);
        }
        catch (Exception e) {
            result = null;
        }

        return result;
    }

    public static List<Integer> parseToIntegerList(String json) {
        List<Integer> result;

        try {
            if (json == null)
                return null;

            if (_gson == null)
                _gson = new Gson();

            // Gson converts each element to Integer according to that type, and elements it cannot
            // convert make the method return null.
            Type type = new TypeToken<List<Integer>>(){}.getType();
            result = _gson.fromJson(json, type);
        }
        catch (Exception e) {
            result = null;
        }

        return result;
    }

    public static List<List<String>> parseToStringMatrix(String json) {
        List<List<String>> result;

        try {
            if (json == null)
                return null;

            if (_gson == null)
                _gson = new Gson();

            // Expects a JSON array of arrays of strings, for example [["a","b"],["c"]].
            Type type = new TypeToken<List<List<String>>>(){}.getType();
            result = _gson.fromJson(json, type);
        }
        catch (Exception e) {
            result = null;
        }

        return result;
    }
}
