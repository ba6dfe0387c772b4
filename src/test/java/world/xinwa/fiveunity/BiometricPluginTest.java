/*
 * Robolectric tests for the BiometricAuth plugin, driven the way the web page drives it. A JSON
 * message is posted to the WebView's "androidBridge" interface, and the test waits for the bridge
 * and the main looper to settle. It then reads the last JavaScript the bridge evaluated and parses
 * that as the reply. Availability answers come from faked system features and shadow
 * BiometricManager settings. Prompt outcomes come from ShadowBiometricPrompt, which completes the
 * current session.
 */
package world.xinwa.fiveunity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricPluginTest {

    private MainActivity activity;

    @Before
    public void start() {
        // Each test gets a freshly launched activity with a fake current WebView installed, so no
        // prompt or feature state carries over.
        activity = MainActivityTest.start();
    }

    /** Posts a message as the web page does and waits until the plugin has run it. */
    private void post(String methodName, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"BiometricAuth\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        // The countdown is queued on the bridge behind the posted message, so it runs only after
        // the message has been handled. The await result is ignored, so a 10-second timeout does
        // not fail the test here.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Runs anything the plugin posted to the UI thread, such as showing the prompt, before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the bridge's last reply to the page. */
    private JSObject reply() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The evaluated script has the form window.Capacitor.fromNative({...}). The prefix length
        // and the final character are cut off, leaving only the JSON object.
        JSObject reply = new JSObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
        // The outer success flag is true even when authentication fails, as authenticateBranches
        // shows. The outcome lives in the inner data object.
        assertEquals(true, reply.getBool("success"));
        return reply.getJSObject("data");
    }

    /**
     * Four inputs are faked before each checkAvailability call: the fingerprint and face feature
     * flags, whether the BiometricManager shadow can authenticate, and its code. A code of 0
     * (BIOMETRIC_SUCCESS) produces reason "ok".
     */
    private JSObject checkAvailability(boolean fingerprint, boolean face, boolean canAuthenticate, int code) throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, fingerprint);
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.biometrics.face", face);
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(canAuthenticate);
        manager.setAuthenticatorType(code);
        post("checkAvailability", "{}");
        return reply();
    }

    @Test
    public void checkAvailabilityRepliesFingerprint() throws Exception {
        JSObject data = checkAvailability(true, false, true, 0);
        assertEquals(true, data.getBool("available"));
        assertEquals(true, data.getBool("fingerprint"));
        assertEquals(true, data.getBool("enrolled"));
        assertEquals("fingerprint", data.getString("biometryType"));
        assertEquals("ok", data.getString("reason"));
    }

    @Test
    public void checkAvailabilityBranches() throws Exception {
        JSObject noneEnrolled = checkAvailability(true, false, true, BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals(true, noneEnrolled.getBool("available"));
        assertEquals(false, noneEnrolled.getBool("enrolled"));
        assertEquals("none_enrolled", noneEnrolled.getString("reason"));

        // With no features and no authentication possible, the reply is available false,
        // biometryType "none" and reason "no_hardware".
        JSObject noHardware = checkAvailability(false, false, false, 0);
        assertEquals(false, noHardware.getBool("available"));
        assertEquals("none", noHardware.getString("biometryType"));
        assertEquals("no_hardware", noHardware.getString("reason"));

        // Face alone, without the fingerprint feature, selects biometryType "face".
        assertEquals("face", checkAvailability(false, true, true, 0).getString("biometryType"));
    }

    @Test
    public void authenticateShowsThePromptAndRepliesSuccess() throws Exception {
        post("authenticate", "{\"title\":\"Sign in\",\"subtitle\":\"Vault\",\"cancelTitle\":\"Back\"}");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Sign in", prompt.getTitle());
        assertEquals("Vault", prompt.getSubtitle());
        assertEquals("Back", prompt.getNegativeButtonText());

        // The success callback is only delivered once reply() idles the main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        JSObject data = reply();
        assertEquals(true, data.getBool("success"));
        assertEquals(0, data.getInteger("errorCode").intValue());
        assertEquals("ok", data.getString("message"));
    }

    @Test
    public void authenticateBranches() throws Exception {
        // Empty options make the plugin fall back to defaults. The default title matches the
        // app_name string that MainActivityTest asserts.
        post("authenticate", "{}");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("芯枠世界", prompt.getTitle());
        assertEquals("取消", prompt.getNegativeButtonText());

        // The error code and message reach the reply unchanged, together with success false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Cancelled");
        JSObject data = reply();
        assertEquals(false, data.getBool("success"));
        assertEquals(13, data.getInteger("errorCode").intValue());
        assertEquals("Cancelled", data.getString("message"));
    }
}
