/*
 * Builds request URLs by joining three parts: a server address from JsServer, a base path picked
 * at random from LsBasePath, and a service path picked at random from a fixed ten-entry list. Two
 * requests for the same service can therefore land on different paths. LsBasePath starts empty and
 * is filled only when CheckBasePathListener handles the response that fetchBasePath asks for.
 * Until then every URL builder works with no base path. Callers that need a base path should call
 * fetchBasePath and wait for OnPositive; once a non-empty list is stored, that call answers at
 * once without a network request.
 */
package net.dalneza.jendelasekolah.android.include;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.RandomUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class ApiUrl {

    /**
     * Public, and replaced as a whole by CheckBasePathListener rather than appended to.
     * JsServerConnected and HaveBasePath both only test whether it is non-empty.
     */
    public static List<String> LsBasePath = new ArrayList<String>();

    /**
     * Every path list below holds ten entries, each starting with a slash, so indices 0 to 9 are
     * the valid range for the selectors.
     */
    private static List<String> LsSchoolInfoPath = Arrays.asList(
            "/99h23w6gbd","/ozzu4tqusz","/0yn5fy7554","/ttd8pe4lvx","/s2n0j8fde6",
            "/12fbf039se","/p1x894w5o1","/69048403j1","/tt3y6d51j0","/2htrym1p4r");

    private static List<String> LsUserFcmInfoPath = Arrays.asList(
            "/tf6v8vmskt","/9dblnmwcv9","/i4nmd93mxq","/560zu5c96h","/a7gwc9d9cx",
            "/zuz56v99td","/fq1tkv1s66","/rprzuv70ok","/yf9ig4yx2k","/8alqt7u4c5");

    private static List<String> LsSchoolNewsPath = Arrays.asList(
            "/a33stvpt9m","/b524yba4c2","/gtolj55ewf","/jvl7i3q9ga","/n23ltovuox",
            "/mdniib04t1","/px5pypin18","/9542i0a0yq","/m4rt1qtesd","/mgynm9v89m");

    private static List<String> LsRunTextPath = Arrays.asList(
            "/k7wjxc6qih","/dynl9wenzy","/lxpy0yfevd","/2nseix987f","/kpmyjdht9i",
            "/91zwygacoz","/kb1588hd1i","/6tcbz1ixjb","/3nwr60ck0j","/ulergb83ji");

    private static List<String> LsNotifMessagePath = Arrays.asList(
            "/xd1tmju4j2","/1vtd8iwsa5","/pbzputrjl3","/o07h1rxd7k","/dkxgl03nlw",
            "/3sgaa6z968","/6n207fzxu1","/cd0xylug83","/ec3qdr9n24","/q7bme05ywj");

    private static List<String> LsHelpAboutPath = Arrays.asList(
            "/0yy8pxyax8","/uybvpwdk0b","/vya7ki6qcb","/ni3d11ituo","/h3npeawu8r",
            "/06g25bulxo","/t2m96jjiz6","/mqz6aj3s7p","/6dka0ww52h","/yv2gthiqgt");

    private static List<String> LsSchoolStatPath = Arrays.asList(
            "/1cge07om82","/ok7b80t0b7","/6fid1arwwk","/r5odnci0nj","/a8r1oc5aro",
            "/91ir8psetg","/zcxras234y","/2hszj0nhia","/ntws30nyz5","/ho3m7ehq9k");

    private static List<String> LsJsService = Arrays.asList(
            "/2vh37yunw6","/gx62ras30c","/9lfdgn1y13","/arh6pk5scq","/ox4wo9r3hk",
            "/qgcs4447m6","/qn05hjsi5a","/mjvh13lh38","/pel1oegat0","/54xe9nqz1o");

    private static List<String> LsOnlinePayPath = Arrays.asList(
            "/3h53cl4sjl","/bx5hksryqp","/piz8ndqqp9","/tj8w8ogab4","/u2xuaa3xyr",
            "/8lff3njv9y","/r0hdera10b","/zz1ng4d8du","/p389y5bcaz","/67tpqlin89");

    private static List<String> LsUpdateServicePath = Arrays.asList(
            "/pib7pmjv01","/fsvsiwwzoz","/buu2hehgx4","/k3mf6iifzd","/810j26s24n",
            "/vi1zdmd1yk","/mm8bf0axff","/xiev93uibv","/lbx2wbgse8","/leyzqi1jl2");

    private static List<String> LsSchoolLogPath = Arrays.asList(
            "/aj6m4wt09g","/ci7g6hm20q","/r157jnq56h","/wxjj2mal8b","/866v13dbgs",
            "/21j8q5279y","/ixj5yr64hp","/eyhtwl9hbx","/rwbki4c9d6","/o89yxgo9hj");

    public static boolean JsServerConnected() {
        return LsBasePath.size() > 0;
    }

    private static String selectBasePath() {
        // With no base path stored, an empty string is returned. The URL builders then still
        // produce the server URL followed directly by the service path instead of failing.
        if (LsBasePath.size() == 0) return "";

        // Size minus one is the last valid index. For example, three stored base paths give
        // NextInt(0, 2).
        int rnd = RandomUtil.NextInt(0, LsBasePath.size() - 1);
        return LsBasePath.get(rnd);
    }

    private static String selectJsServicePath() {
        // The bound 9 matches the last index of the ten-entry LsJsService list.
        int rnd = RandomUtil.NextInt(0, 9);
        return LsJsService.get(rnd);
    }

    private static String selectSchoolLogPath() {
        // This selector, selectBasePath and the NotifMessage and HelpAbout ones derive the upper
        // bound from the list size. The others use a fixed 9.
        int rnd = RandomUtil.NextInt(0, LsSchoolLogPath.size() - 1);
        return LsSchoolLogPath.get(rnd);
    }

    private static String selectSchoolInfoPath() {
        int rnd = RandomUtil.NextInt(0, 9);
        return LsSchoolInfoPath.get(rnd);
    }

    private static String selectSchoolStatPath() {
        int rnd = RandomUtil.NextInt(0, 9);
        return LsSchoolStatPath.get(rnd);
    }

    private static String selectUserFcmInfoPath() {
        int rnd = RandomUtil.NextInt(0, 9);
        return LsUserFcmInfoPath.get(rnd);
    }

    private static String selectSchoolNewsPath() {
        int rnd = RandomUtil.NextInt(0, 9);
        return LsSchoolNewsPath.get(rnd);
    }

    private static String selectRunTextPath() {
        int rnd = RandomUtil.NextInt(0, 9);
        return LsRunTextPath.get(rnd);
    }

    private static String selectOnlinePayPath() {
        int rnd = RandomUtil.NextInt(0, 9);
        return LsOnlinePayPath.get(rnd);
    }

    private static String selectUpdateServicePath() {
        int rnd = RandomUtil.NextInt(0, 9);
        return LsUpdateServicePath.get(rnd);
    }

    private static String selectNotifMessagePath() {
        int rnd = RandomUtil.NextInt(0, LsNotifMessagePath.size() - 1);
        return LsNotifMessagePath.get(rnd);
    }

    private static String selectHelpAboutPath() {
        int rnd = RandomUtil.NextInt(0, LsHelpAboutPath.size() - 1);
        return LsHelpAboutPath.get(rnd);
    }

    public static String JsControlServer_SchoolInfo() {
        // The parts are concatenated with no separator added. Slashes come only from the parts
        // themselves, for example the leading slash on every service path entry.
        return JsServer.Control.getUrl() + selectBasePath() + selectSchoolInfoPath();
    }

    public static String JsControlServer_SchoolStat() {
        return JsServer.Control.getUrl() + selectBasePath() + selectSchoolStatPath();
    }

    public static String JsControlServer_UserFcmInfo() {
        return JsServer.Control.getUrl() + selectBasePath() + selectUserFcmInfoPath();
    }

    public static String JsControlServer_JsService() {
        return JsServer.Control.getUrl() + selectBasePath() + selectJsServicePath();
    }

    public static String JsControlServer_UpdateService() {
        return JsServer.Control.getUrl() + selectBasePath() + selectUpdateServicePath();
    }

    /**
     * SchoolData builders differ from the Control ones only in the server address taken from
     * JsServer. The base path is picked the same way.
     */
    public static String JsSchoolData_SchoolNews() {
        return JsServer.SchoolData.getUrl() + selectBasePath() + selectSchoolNewsPath();
    }

    public static String JsSchoolData_RunText() {
        return JsServer.SchoolData.getUrl() + selectBasePath() + selectRunTextPath();
    }

    public static String JsSchoolData_SchoolLog() {
        return JsServer.SchoolData.getUrl() + selectBasePath() + selectSchoolLogPath();
    }

    /**
     * Uses the PayGate server with the online-pay path list.
     */
    public static String JsPayGate_OnlinePay() {
        return JsServer.PayGate.getUrl() + selectBasePath() + selectOnlinePayPath();
    }

    public static String JsSchoolData_NotifMessage() {
        return JsServer.SchoolData.getUrl() + selectBasePath() + selectNotifMessagePath();
    }

    public static String JsSchoolData_HelpAbout() {
        return JsServer.SchoolData.getUrl() + selectBasePath() + selectHelpAboutPath();
    }

    public static void fetchBasePath(GenericCallback callback) {
        // A cached list short-circuits the call: the callback fires synchronously with "OK" and no
        // request is made.
        if (LsBasePath.size() > 0) {
            callback.OnPositive("OK");
            return;
        }

        // JsServer.Base is queried with an empty basepath parameter. The list is stored only when
        // CheckBasePathListener handles the reply, not by this method.
        HttpManager basePath = new HttpManager(JsServer.Base.getUrl(),
                new CheckBasePathListener(callback));
        basePath.setQueryString("basepath", "");
        basePath.execute();
    }

    public static boolean HaveBasePath() { return (LsBasePath.size() > 0); }

    /**
     * Handles the base-path reply and reports to the wrapped callback. It calls OnPositive after
     * storing the list, or OnNegative with a code that names the failing step: cbp00a, cbp00b,
     * cbp00 or cbp01.
     */
    private static class CheckBasePathListener implements HttpManagerListener {
        private final GenericCallback _callback;

        public CheckBasePathListener(GenericCallback callback) {
            this._callback = callback;
        }

        @Override
        public void OnResponse(String url, String responseString) {
            try {
                // The outer envelope is parsed with SecureData.DeltaInfo. A Value of zero or below
                // counts as refusal and is reported as cbp00a.
                GenericReturn response = ResponseReader.ParseString(responseString,
                        SecureData.DeltaInfo);

                if (response.Value <= 0) {
                    _callback.OnNegative(Msg.connSchoolErr("cbp00a"));
                    ErrorHandler.Log("ApiUrl.CheckBasePath.OnResponse", Msg.connSchoolErr("cbp00a"), null);
                    return;
                }

                // The envelope's Data holds a second GenericReturn in JSON. Its own Value must
                // also be positive, otherwise cbp00b is reported, before its Data is read as the
                // path list.
                GenericReturn data = GenericReturn.fromJson(response.Data.toString());
                if (data.Value <= 0) {
                    _callback.OnNegative(Msg.connSchoolErr("cbp00b"));
                    ErrorHandler.Log("ApiUrl.CheckBasePath.OnResponse", Msg.connSchoolErr("cbp00b"), null);
                    return;
                }

                // If the parsed list is empty, OnPositive still fires, but HaveBasePath stays
                // false and the next fetchBasePath call asks the server again.
                LsBasePath = JsonUtil.parseToStringList(data.Data.toString());
                _callback.OnPositive("OK");
            } catch (Exception e) {
                // Any exception thrown before the assignment above, such as a null Data, ends up
                // here. It leaves LsBasePath as it was.
                _callback.OnNegative(Msg.connSchoolErr("cbp00"));
                ErrorHandler.Log("ApiUrl.CheckBasePath.OnResponse", Msg.connSchoolErr("cbp00"), e);
            }
        }

        @Override
        public void OnError(String url, String errorMessage, Exception e) {
            // Transport errors go both to the callback and to the log.
            _callback.OnNegative(Msg.connSchoolErr("cbp01"));
            ErrorHandler.Log("ApiUrl.CheckBasePath.OnError", Msg.connSchoolErr("cbp01"), e);
        }
    }
}
