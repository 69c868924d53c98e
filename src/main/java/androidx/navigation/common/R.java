package androidx.navigation.common;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int action = 2130903042;
        public static final int argType = 2130903101;
        public static final int destination = 2130903433;
        public static final int enterAnim = 2130903487;
        public static final int exitAnim = 2130903498;
        public static final int launchSingleTop = 2130903684;
        public static final int mimeType = 2130903850;
        public static final int nullable = 2130903919;
        public static final int popEnterAnim = 2130903963;
        public static final int popExitAnim = 2130903964;
        public static final int popUpTo = 2130903965;
        public static final int popUpToInclusive = 2130903966;
        public static final int popUpToSaveState = 2130903967;
        public static final int restoreState = 2130904001;
        public static final int route = 2130904007;
        public static final int startDestination = 2130904080;
        public static final int uri = 2130904302;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int NavAction_android_id = 0x0;
        public static final int NavAction_destination = 0x1;
        public static final int NavAction_enterAnim = 0x2;
        public static final int NavAction_exitAnim = 0x3;
        public static final int NavAction_launchSingleTop = 0x4;
        public static final int NavAction_popEnterAnim = 0x5;
        public static final int NavAction_popExitAnim = 0x6;
        public static final int NavAction_popUpTo = 0x7;
        public static final int NavAction_popUpToInclusive = 0x8;
        public static final int NavAction_popUpToSaveState = 0x9;
        public static final int NavAction_restoreState = 0xA;
        public static final int NavArgument_android_defaultValue = 0x1;
        public static final int NavArgument_android_name = 0x0;
        public static final int NavArgument_argType = 0x2;
        public static final int NavArgument_nullable = 0x3;
        public static final int NavDeepLink_action = 0x1;
        public static final int NavDeepLink_android_autoVerify = 0x0;
        public static final int NavDeepLink_mimeType = 0x2;
        public static final int NavDeepLink_uri = 0x3;
        public static final int NavGraphNavigator_startDestination = 0x0;
        public static final int Navigator_android_id = 0x1;
        public static final int Navigator_android_label = 0x0;
        public static final int Navigator_route = 0x2;
        public static final int[] NavAction = new int[] {
            16842960, 2130903433, 2130903487, 2130903498,
            2130903684, 2130903963, 2130903964, 2130903965,
            2130903966, 2130903967, 2130904001
        };
        public static final int[] NavArgument = new int[] {
            16842755, 16843245, 2130903101, 2130903919
        };
        public static final int[] NavDeepLink = new int[] {
            16844014, 2130903042, 2130903850, 2130904302
        };
        public static final int[] NavGraphNavigator = new int[] {
            2130904080
        };
        public static final int[] Navigator = new int[] {
            16842753, 16842960, 2130904007
        };

        private styleable() {
        }
    }
}
