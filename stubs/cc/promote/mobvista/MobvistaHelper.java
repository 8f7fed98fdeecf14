/*
 * Stand-in for the Mobvista offer wall (the app wall behind the lighthouse menu; its SDK is not
 * served): it keeps what init is given, and the wall it is asked to open or preload does nothing.
 */
package cc.promote.mobvista;

import android.app.Activity;
import android.content.Context;

public class MobvistaHelper {

    private static MobvistaConfig config;

    public static void init(Context context, MobvistaConfig mobvistaConfig) {
        config = mobvistaConfig;
    }

    public static void open(Activity activity) {
    }

    public static void preload() {
    }
}
