/*
 * Stand-in for the Mobvista offer wall (the app wall behind the lighthouse menu; its SDK is not
 * served): init, and the wall it is asked to open or preload, do nothing.
 */
package cc.promote.mobvista;

import android.app.Activity;
import android.content.Context;

public class MobvistaHelper {

    public static void init(Context context, MobvistaConfig mobvistaConfig) {
    }

    public static void open(Activity activity) {
    }

    public static void preload() {
    }
}
