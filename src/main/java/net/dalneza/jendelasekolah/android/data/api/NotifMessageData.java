/*
 * Plain holder of six public String fields, with the timestamps kept as text and no logic.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class NotifMessageData
{
    public String Op;
    public String SchoolId;
    public String UserId;
    public String TopicId;
    public String RegTs;
    public String LastNotifDate;
}
