/*
 * Stand-in for the Mobvista offer wall (the app wall behind the lighthouse menu; its SDK is not
 * served): the config that init is given.
 */
package cc.promote.mobvista;

public interface MobvistaConfig {
    String getAppId();

    String getAppKey();

    String getUnitId();

    String getSecondaryUnitId();

    int getToolbarColor();

    int getTabBackgroundColor();

    int getTabIndicatorColor();

    int getButtonColor();

    int getStatusBarColor();

    String getTabSelectedTextColor();

    String getTabTextColor();
}
