/*
 * Starts the Capacitor bridge after registering the biometric plugin, which must precede
 * super.onCreate so the bridge sees it.
 */
package world.xinwa.fiveunity;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BiometricPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
