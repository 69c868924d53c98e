/*
 * Builds http base URLs for several servers, each kept in its own nested static class with a
 * display name and a getUrl method. Base and Control format fixed address and port constants,
 * SchoolGateway reads the address and port from AppRuntime.StudentSession on every call, and
 * SchoolData and PayGate format static values that only set changes.
 */
package net.dalneza.jendelasekolah.android.include;

public class JsServer
{
    public static class Base
    {
        private final static String _address = "base.sample-host.example";
        private final static int _port = 7001;
        public final static String name = "Server Basis";
        public static String getUrl(){return String.format("http://%s:%d", _address, _port);}
    }

    public static class Control
    {
        private final static String _address = "control.sample-host.example";
        private final static int _port = 7002;
        public final static String name = "Server Kendali";
        public static String getUrl(){return String.format("http://%s:%d", _address, _port);}
    }

    public static class SchoolGateway
    {
        public static String name = "Server Gateway";
        /**
         * Both parts are strings formatted with %s, so a null address or port appears as the text
         * null in the URL.
         */
        public static String getUrl(){return String.format("http://%s:%s", AppRuntime.StudentSession.JsServerAddr, AppRuntime.StudentSession.JsServerPort);}
        public static String getUrl(String addr, String port){return String.format("http://%s:%s", addr, port);}
    }

    public static class SchoolData
    {
        private static String _address = "";
        private static int _port = 0;
        public static String name = "Server Data Sekolah";
        public static void set(String addr, int port)
        {
            _address = addr;
            _port = port;
        }
        public static String getUrl(){
            return String.format("http://%s:%d", _address, _port);
        }
        /**
         * Ignores whatever set stored and always returns the same fixed host and port.
         */
        public static String getLocalUrl()
        {
            return String.format("http://%s:%d", "192.168.1.98", 7003);
        }
    }

    public static class PayGate
    {
        private static String _address = "";
        private static int _port = 0;
        public static String name = "Server Payment Gatewa";
        public static void set(String addr, int port)
        {
            _address = addr;
            _port = port;
        }
        public static String getUrl(){
            return String.format("http://%s:%d", _address, _port);
        }
        public static String getLocalUrl()
        {
            return String.format("http://%s:%d", "192.168.1.98", 7003);
        }
    }
}
