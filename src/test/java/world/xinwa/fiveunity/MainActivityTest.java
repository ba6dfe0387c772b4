/*
 * Launches MainActivity under Robolectric and checks that the BiometricAuth plugin is registered
 * on the bridge. It also checks the app name. The shared start() is also used by
 * BiometricPluginTest for its setup.
 */
package world.xinwa.fiveunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does, on a device whose WebView is a current Chrome. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // plugins exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithTheBiometricPlugin() {
        MainActivity activity = start();
        assertNotNull(activity.getBridge().getPlugin("BiometricAuth"));
        assertEquals("芯枠世界", activity.getString(R.string.app_name));
    }
}
