/*
 * Exposes device biometrics to the web layer as the BiometricAuth Capacitor plugin.
 * checkAvailability combines package-manager hardware flags with BiometricManager results for
 * three authenticator sets. authenticate shows a weak-biometric prompt on the UI thread and
 * resolves the call from the success or error callback. Neither method rejects a call: every
 * failure becomes fields in the resolved object.
 */
package world.xinwa.fiveunity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

@CapacitorPlugin(name = "BiometricAuth")
public class BiometricPlugin extends Plugin {

    @PluginMethod
    public void checkAvailability(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            Context ctx = getContext();
            PackageManager pm = ctx.getPackageManager();

            // Flags start false, so a feature query that throws counts as no hardware.
            boolean fpHw = false;
            boolean faceHw = false;
            boolean irisHw = false;
            // Each query has its own try, so one failing lookup cannot hide the other two.
            try { fpHw   = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT); } catch (Exception ignored) {}
            try { faceHw = pm.hasSystemFeature("android.hardware.biometrics.face"); } catch (Exception ignored) {}
            try { irisHw = pm.hasSystemFeature("android.hardware.biometrics.iris"); } catch (Exception ignored) {}

            BiometricManager bm = BiometricManager.from(ctx);
            int canW = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            int canS = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // Adding DEVICE_CREDENTIAL lets a screen lock count alongside a weak biometric.
            int canB = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);

            // Success from any one of the three checks is enough, for example canW alone.
            boolean enrolled = (canW == BiometricManager.BIOMETRIC_SUCCESS) || (canS == BiometricManager.BIOMETRIC_SUCCESS) || (canB == BiometricManager.BIOMETRIC_SUCCESS);

            boolean fingerprintAvail = false;
            boolean faceAvail = false;
            // Hardware is reported when enrollment succeeded or weak/strong report only missing
            // enrollment. For example, canW = NONE_ENROLLED with fpHw true gives fingerprint true
            // and, unless some check succeeds, enrolled false. Codes like HW_UNAVAILABLE leave
            // both false.
            boolean enumOk = enrolled || (canW == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) || (canS == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
            if (enumOk) {
                fingerprintAvail = fpHw;
                faceAvail = faceHw;
            }

            // Iris hardware never counts here, and this reflects usable hardware, not enrollment,
            // which callers read from "enrolled".
            boolean available = fingerprintAvail || faceAvail;

            ret.put("available", available);
            ret.put("fingerprint", fingerprintAvail);
            ret.put("face", faceAvail);
            ret.put("enrolled", enrolled);

            // Raw BiometricManager codes are passed through for diagnostics.
            ret.put("canW", canW);
            ret.put("canS", canS);
            ret.put("canB", canB);

            ret.put("hasFingerprintHw", fpHw);
            ret.put("hasFaceHw", faceHw);
            ret.put("hasIrisHw", irisHw);

            // Fingerprint wins when both fingerprint and face are available.
            ret.put("biometryType", fingerprintAvail ? "fingerprint" : (faceAvail ? "face" : "none"));
            // The reason comes from the weak-biometric check only.
            ret.put("reason", reasonOf(canW));
            ret.put("sdk", Build.VERSION.SDK_INT);

            call.resolve(ret);
        } catch (Exception e) {
            // On any exception, enrolled, the raw codes and hardware flags are omitted.
            ret.put("available", false);
            ret.put("fingerprint", false);
            ret.put("face", false);
            ret.put("biometryType", "none");
            ret.put("reason", "error:" + safeMsg(e));
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // Missing options fall back to these defaults; subtitle defaults to empty.
        final String title = call.getString("title", "芯枠世界");
        final String subtitle = call.getString("subtitle", "");
        final String cancelTitle = call.getString("cancelTitle", "取消");

        try {
            // The prompt must be built on the UI thread; runOnUiThread returns at once, so the
            // call is resolved later from a callback or the inner catch.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppCompatActivity activity = getActivity();
                        // Callbacks are delivered on the main thread.
                        Executor executor = ContextCompat.getMainExecutor(getContext());

                        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subtitle)
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                            .setNegativeButtonText(cancelTitle)
                            .setConfirmationRequired(false)
                            .build();

                        BiometricPrompt prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                JSObject ok = new JSObject();
                                ok.put("success", true);
                                // errorCode 0 marks success.
                                ok.put("errorCode", 0);
                                ok.put("message", "ok");
                                call.resolve(ok);
                            }
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                JSObject r = new JSObject();
                                r.put("success", false);
                                r.put("errorCode", errorCode);
                                r.put("message", errString == null ? "" : errString.toString());
                                call.resolve(r);
                            }
                            @Override
                            public void onAuthenticationFailed() {
                            }
                        });

                        prompt.authenticate(info);
                    } catch (Exception e) {
                        JSObject r = new JSObject();
                        r.put("success", false);
                        // -1 separates thrown exceptions from platform error codes; the
                        // "exception:" prefix marks failures inside the UI-thread runnable.
                        r.put("errorCode", -1);
                        r.put("message", "exception:" + safeMsg(e));
                        call.resolve(r);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when posting to the UI thread fails, for example a null activity; marked
            // with the "ui:" prefix.
            JSObject r = new JSObject();
            r.put("success", false);
            r.put("errorCode", -1);
            r.put("message", "ui:" + safeMsg(e));
            call.resolve(r);
        }
    }

    /**
     * Maps a canAuthenticate code to a stable string; any code not listed gives "unknown".
     */
    private String reasonOf(int code) {
        switch (code) {
            case BiometricManager.BIOMETRIC_SUCCESS: return "ok";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: return "none_enrolled";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: return "no_hardware";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: return "hw_unavailable";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED: return "security_update_required";
            default: return "unknown";
        }
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so a bare
     * NullPointerException yields "NullPointerException".
     */
    private String safeMsg(Exception e) {
        String s = e.getMessage();
        return s == null ? e.getClass().getSimpleName() : s;
    }
}
