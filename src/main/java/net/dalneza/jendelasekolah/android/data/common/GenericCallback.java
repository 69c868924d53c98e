/*
 * Abstract two-outcome callback: subclasses implement OnPositive and OnNegative, each given an
 * untyped payload, and Tag is an optional label that defaults to empty.
 */
package net.dalneza.jendelasekolah.android.data.common;

public abstract class GenericCallback
{
    public String Tag = "";

    public GenericCallback()
    {

    }

    public GenericCallback(String tag)
    {
        Tag = tag;
    }

    public abstract void OnPositive(Object data);

    public abstract void OnNegative(Object data);
}
