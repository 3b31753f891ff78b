/*
 * Launches the app under Robolectric and drives it as Dart would. Each entry of the calls system
 * property is sent on the service channel. After each call, the app's messages to Dart that
 * arrived meanwhile are printed, then the call's reply.
 */
package com.mivario.clash;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVpnService;

import testing.AppHarness;

/**
 * The start (README): Android starts the app under Robolectric, and this plays Dart, sending the
 * method calls of -Dcalls ("method [argument];...") on the service channel and printing each reply
 * and each call that the app makes to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        AppHarness app = AppHarness.launch();
        // The user has allowed notifications and the VPN, as on a device where the app ran before.
        Shadows.shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowVpnService.setPrepareResult(null);
        int printed = 0;
        // Without the property the run sends init then getRunTime; empty entries, such as one
        // after a trailing semicolon, are skipped.
        for (String entry : System.getProperty("calls", "init;getRunTime").split(";")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            // Only the first space splits, so "m a b" sends method m with argument "a b", and a
            // bare "m" sends a null argument.
            int space = entry.indexOf(' ');
            String method = space < 0 ? entry : entry.substring(0, space);
            String argument = space < 0 ? null : entry.substring(space + 1);
            System.out.println("dart -> app: " + entry);
            Object reply = app.call(method, argument);
            // printed carries over between calls, so each message to Dart is printed once, under
            // the call that produced it.
            for (; printed < app.toDart.size(); printed++) {
                System.out.println("app -> dart: " + app.toDart.get(printed));
            }
            System.out.println("reply: " + reply);
        }
    }
}
