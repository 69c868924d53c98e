/*
 * Builds the user-facing error texts, each ending with the error id between slashes; for example,
 * errorId "E12" ends the text with "/E12/". connSchoolErr reads the shared student session in
 * AppRuntime so it can name the school when one is known.
 */
package net.dalneza.jendelasekolah.android.util.func;

import net.dalneza.jendelasekolah.android.include.AppRuntime;

public class Msg {
    public static String appErr(String errorId) {
        return "Maaf, ada kekeliruan :( /" + errorId + "/";
    }

    public static String connJsErr(String errorId) {
        return "Server Jendela Sekolah OFFLINE :( /" + errorId + "/";
    }

    public static String connSchoolErr(String errorId) {
        // Uses the generic school wording when there is no session or the school name is empty.
        // Otherwise the school name appears twice in the message.
        if (AppRuntime.StudentSession == null)
            return "Server Sekolah OFFLINE. Hubungi manajemen sekolah /" + errorId + "/";
        else if (AppRuntime.StudentSession.SchoolName.equals(""))
            return "Server Sekolah OFFLINE. Hubungi manajemen sekolah /" + errorId + "/";
        return "Server " + AppRuntime.StudentSession.SchoolName + " OFFLINE. Hubungi manajemen " + AppRuntime.StudentSession.SchoolName + " /" + errorId + "/";
    }

    public static String appSchoolErr(String errorId) {
        return "Maaf, ada kekeliruan dari server Sekolah :( /" + errorId + "/";
    }

    public static String customErr(String text, String errorId) {
        return text + " /" + errorId + "/";
    }
}
