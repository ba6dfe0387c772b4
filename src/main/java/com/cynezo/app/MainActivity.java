/*
 * Hosts the Capacitor web app, inheriting all startup behavior unchanged from BridgeActivity.
 */
package com.cynezo.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
