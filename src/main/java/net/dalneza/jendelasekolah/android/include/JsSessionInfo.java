/*
 * Holds the signed-in user's profile as fields and fills the shared AppRuntime.JsSession object,
 * either from explicit arguments or from a JSON list of eight strings. Both fill methods write to
 * AppRuntime.JsSession, not to the instance they are called on.
 */
package net.dalneza.jendelasekolah.android.include;

import java.util.List;

import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.TryConvert;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class JsSessionInfo {
    public String UserId = "";
    public String UserName = "";
    public String UserNik = "";
    public String UserBDay = "";
    public String UserRole = "";
    public String UserPhone = "";
    public String UserEmail = "";
    public boolean UserActive = false;

    /**
     * Verified means only that UserId is not the empty string; a null UserId makes equals throw.
     */
    public Boolean IsVerified(){
        return !UserId.equals("");
    }

    public void applyData(String userId, String userName, String userBDay, String userPhone, String userEmail, String userRole, boolean userActive, String userNik){
        AppRuntime.JsSession.UserId = userId;
        AppRuntime.JsSession.UserName = userName;
        AppRuntime.JsSession.UserBDay = userBDay;
        AppRuntime.JsSession.UserPhone = userPhone;
        AppRuntime.JsSession.UserEmail = userEmail;
        AppRuntime.JsSession.UserRole = userRole;
        AppRuntime.JsSession.UserActive = userActive;
        AppRuntime.JsSession.UserNik = userNik;
    }

    /**
     * Returns false without touching the session for a null parse result or a list of any size
     * other than eight. Items 0 to 7 go to id, name, birthday, phone, email, role, active flag and
     * UserNik.
     */
    public Boolean readRegisJson(String json){
        try
        {
            List<String> listData = JsonUtil.parseToStringList(json);
            if (listData == null) return false;
            if (listData.size() != 8) return false;
            AppRuntime.JsSession.UserId = listData.get(0);
            AppRuntime.JsSession.UserName = listData.get(1);
            AppRuntime.JsSession.UserBDay = listData.get(2);
            AppRuntime.JsSession.UserPhone = listData.get(3);
            AppRuntime.JsSession.UserEmail = listData.get(4);
            AppRuntime.JsSession.UserRole = listData.get(5);
            // Active only when item 6 converts to exactly 1, with 0 passed as the fallback, so "1"
            // gives true and "yes" gives false.
            AppRuntime.JsSession.UserActive = TryConvert.toInt(listData.get(6), 0) == 1;
            AppRuntime.JsSession.UserNik = listData.get(7);
            return true;
        }
        catch (Exception ex){
            // Any exception is logged and false is returned, but fields assigned before the
            // failure keep their new values.
            ErrorHandler.Log("JsSessionInfo_readRegisJson", ex.getMessage(), ex);
        }
        return false;
    }
}
