/*
 * Abstract single-method callback that takes an untyped payload, with an optional Tag that
 * defaults to empty.
 */
package net.dalneza.jendelasekolah.android.data.common;

public abstract class SimpleCallback
{
    public String Tag = "";

    public SimpleCallback()
    {

    }

    public SimpleCallback(String tag)
    {
        Tag = tag;
    }

    public abstract void OnInvoke(Object data);
}
