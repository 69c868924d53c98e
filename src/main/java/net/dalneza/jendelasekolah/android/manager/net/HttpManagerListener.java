/*
 * Callback pair through which HttpManager delivers a body or failure, tagged with the exec code.
 */
package net.dalneza.jendelasekolah.android.manager.net;

public interface HttpManagerListener
{
    void OnResponse(String execCode, String responseJson);
    void OnError(String execCode, String responseError, Exception ex);
}
