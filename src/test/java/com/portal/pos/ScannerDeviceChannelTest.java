/*
 * Checks MainActivity's scanner, device-name and serial channels under Robolectric. Each test
 * starts the activity, then records every invoke on the scanner channel into scanResults. It then
 * drives the activity through DartSideExample.reply, through broadcasts delivered with deliver, or
 * through key events, and checks replies, toasts and sent broadcasts. The last test checks what
 * destroy releases.
 */
package com.portal.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The scanner and device jobs, on their channels and through the device's broadcasts and keys. */
@RunWith(RobolectricTestRunner.class)
public class ScannerDeviceChannelTest {
    private static final String SCANNER = "com.portal.pos/scanner";
    private static final String SERIAL = "com.example.portal_pos/device_serial";
    /**
     * The action MainActivity both listens for and sends when a scan is triggered, as the tests
     * below show.
     */
    private static final String SCAN_ACTION = "com.android.server.scannerservice.broadcast";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private BinaryMessenger messenger;
    /**
     * Filled by the listener registered in startApp, one "method arguments" entry per invoke.
     */
    private final List<String> scanResults = new ArrayList<>();

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen(SCANNER, call -> scanResults.add(call.method + " " + call.arguments));
    }

    private void deliver(Intent intent) {
        application.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void triggerScanSendsScannerBroadcast() {
        // triggerScan answers at once with a map, shows a toast and sends the first broadcast
        // recorded, which is why get(0) is that broadcast.
        assertEquals("success {success=true, message=Scan triggered}",
                DartSideExample.reply(messenger, SCANNER, "triggerScan", null));
        assertTrue(ShadowToast.showedToast("Scanning..."));
        Intent sent = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals(SCAN_ACTION, sent.getAction());
        assertEquals("scan", sent.getStringExtra("scan"));
        assertEquals("success true", DartSideExample.reply(messenger, SCANNER, "isHardwareScannerSupported", null));
    }

    @Test
    public void scanBroadcastsReachTheApp() {
        // Three sources of scan data are accepted: barocode_string with a type under SCAN_ACTION,
        // barcode_string under ACTION_DECODE_DATA, and scannerdata; a missing type arrives as an
        // empty string.
        deliver(new Intent(SCAN_ACTION).putExtra("barocode_string", "4860001").putExtra("barcode_type", "EAN13"));
        deliver(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "ABC"));
        deliver(new Intent(SCAN_ACTION).putExtra("scannerdata", "XYZ"));
        assertEquals(List.of("onScanResult {data=4860001, success=true, type=EAN13}",
                "onScanResult {data=ABC, success=true, type=}", "onScanResult {data=XYZ, success=true, type=}"),
                scanResults);
        assertEquals("QR Code Scanned!", ShadowToast.getTextOfLatestToast());
        // An empty value gives a toast and no invoke, so scanResults stays at three.
        deliver(new Intent(SCAN_ACTION).putExtra("barocode_string", ""));
        assertEquals("No scan data received", ShadowToast.getTextOfLatestToast());
        assertEquals(3, scanResults.size());
    }

    @Test
    public void scanKeysTriggerScanOthersPassOn() {
        // Key codes 280, 131 and 132 are consumed and each sends one scan broadcast; KEYCODE_A is
        // passed on and sends none, so exactly three SCAN_ACTION broadcasts are recorded.
        for (int key : new int[] {280, 131, 132}) {
            assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertFalse(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(Collections.nCopies(3, SCAN_ACTION), shadowOf(application).getBroadcastIntents()
                .stream().map(Intent::getAction).collect(Collectors.toList()));
    }

    @Test
    public void deviceNameIsBluetoothNameElseModel() {
        // With no bluetooth_name global setting, the reply is the model, robolectric here; once
        // the setting exists it is used instead.
        assertEquals("success robolectric", DartSideExample.reply(messenger, "device_name_channel", "getDeviceName", null));
        Settings.Global.putString(application.getContentResolver(), "bluetooth_name", "POS-7");
        assertEquals("success POS-7", DartSideExample.reply(messenger, "device_name_channel", "getDeviceName", null));
    }

    @Test
    public void serialIsBuildSerialElseAndroidIdElseUnknown() {
        // Traced order: with neither a set serial nor an ANDROID_ID the reply is unknown, an
        // ANDROID_ID is used next, and a set Build.SERIAL takes priority over both.
        assertEquals("success unknown", DartSideExample.reply(messenger, SERIAL, "getSerialNumber", null));
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("success a1b2c3", DartSideExample.reply(messenger, SERIAL, "getSerialNumber", null));
        // Build.SERIAL is a static final field, so it is changed by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN-42");
        assertEquals("success SN-42", DartSideExample.reply(messenger, SERIAL, "getSerialNumber", null));
        // getDeviceInfo returns a map that carries the same serial and the model.
        String info = DartSideExample.reply(messenger, SERIAL, "getDeviceInfo", null);
        assertTrue(info, info.contains("serial=SN-42") && info.contains("model=robolectric"));
    }

    @Test
    public void destroyUnregistersScannerAndClosesPrinter() throws Exception {
        File printer = folder.newFile("printer");
        // initPrinter writes ESC @, two bytes, to the file.
        DartSideExample.reply(messenger, "com.portal.pos_printer/print", "initPrinter",
                Collections.singletonMap("printerPath", printer.getPath()));
        controller.destroy();
        // After destroy, no receiver for SCAN_ACTION remains registered.
        assertFalse(shadowOf(application).hasReceiverForIntent(new Intent(SCAN_ACTION)));
        DartSideExample.reply(messenger, "com.portal.pos_printer/print", "printText",
                Collections.singletonMap("text", "after"));
        // Still two bytes: printText after destroy appends nothing to the file.
        assertEquals(2, Files.size(printer.toPath()));
    }
}
