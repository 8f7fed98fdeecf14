/*
 * Checks that AppInstallChecker reports a package installed in the shadow package manager and
 * reports an absent one as missing. It also checks that the checker keeps its first answer for a
 * name even after that package is installed later.
 */
package com.cc.promote.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dralavia.videodownloaderforinstagram.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInstallCheckerTest {

    @Test
    public void installedPackagesAreFoundAndAnswersAreKept() throws Exception {
        AppHost.newProcess();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.promoted";
        shadowOf(context.getPackageManager()).installPackage(info);
        // Obtained after the first package is installed, so its first lookup of that name already
        // finds it.
        AppInstallChecker checker = AppInstallChecker.getInstance();

        assertTrue(checker.isInstalled(context, "com.example.promoted"));
        // This first answer, false, is the one kept for the name.
        assertFalse(checker.isInstalled(context, "com.example.absent"));
        // A later install is not seen: the first answer for a name is cached.
        PackageInfo later = new PackageInfo();
        later.packageName = "com.example.absent";
        shadowOf(context.getPackageManager()).installPackage(later);
        assertFalse(checker.isInstalled(context, "com.example.absent"));
    }
}
