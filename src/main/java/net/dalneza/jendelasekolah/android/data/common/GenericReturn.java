/*
 * Carries a numeric status, a message and an optional payload, and converts to and from JSON with
 * Gson.
 */
package net.dalneza.jendelasekolah.android.data.common;

import com.google.gson.Gson;

public class GenericReturn
{
    /**
     * This is an instance field, so Gson writes it into the toJson output as well.
     */
    public String TAG = "GenericReturn";

    public int Value = 0;
    public String Text = "";
    public Object Data = null;

    public GenericReturn(int value, String text)
    {
        Value = value;
        Text = text;
        Data = null;
    }

    public GenericReturn(int value, String text, Object data)
    {
        Value = value;
        Text = text;
        Data = data;
    }

    public static GenericReturn fromJson(String json)
    {
        Gson gson = new Gson();

        // With no no-argument constructor, Gson builds the object without running one, so fields
        // missing from the JSON are 0 or null rather than their initializers, and a JSON object in
        // Data comes back as a generic map.
        return gson.fromJson(json, GenericReturn.class);
    }

    public String toJson()
    {
        Gson gson = new Gson();

        return gson.toJson(this);
    }

    public static GenericReturn create(int value, String text)
    {
        return new GenericReturn(value, text);
    }

    public static GenericReturn create(int value, String text, Object data)
    {
        return new GenericReturn(value, text, data);
    }

    public void Log()
    {
        android.util.Log.d(TAG, "VALUE = " + Value);
        android.util.Log.d(TAG, "TEXT = " + Text);
        android.util.Log.d(TAG, "DATA = " + Data);
    }
}
