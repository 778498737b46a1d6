/*
 * Connects a Flutter UI to a receipt printer opened as a device file, to a barcode scanner that
 * talks through broadcasts, and to device identity lookups, using four method channels set up when
 * the engine is configured. All printer calls share one output stream and its PrintUtils wrapper.
 * initPrinter opens them, and ensurePrinterConnected checks them and reopens them before every
 * print operation, so initPrinter must succeed once before reconnection has a stored path to use.
 * Scan results go the other way: a receiver registered in configureFlutterEngine catches scanner
 * broadcasts and pushes onScanResult to Dart, while triggerScan and the hardware key send the
 * broadcast that asks for a read. onDestroy unregisters the receiver and closes the stream.
 */
package com.portal.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.utils.PrintUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    private static final String TAG = "MainActivity";
    /**
     * These names must match the strings the Dart side uses exactly, or Dart calls on that channel
     * find no handler here.
     */
    private static final String CHANNEL = "com.portal.pos_printer/print";
    private static final String SCANNER_CHANNEL = "com.portal.pos/scanner";
    private static final String DEVICE_NAME_CHANNEL = "device_name_channel";
    private static final String DEVICE_SERIAL_CHANNEL = "com.example.portal_pos/device_serial";

    /**
     * Set and cleared together with printerOutputStream in initPrinter, checkPrinterStatus and
     * ensurePrinterConnected, so the handlers treat either one being null as "not connected".
     */
    private PrintUtils printUtils;
    /**
     * Stream opened directly on the printer's device file and owned by this activity. It is closed
     * when initPrinter runs again, when a stale connection is detected, and in onDestroy.
     */
    private OutputStream printerOutputStream;
    /**
     * Assigned only when initPrinter connects and never cleared afterwards, so
     * ensurePrinterConnected can reopen the same device file after the stream has been dropped.
     */
    private String currentPrinterPath; // Track current printer path for reconnection

    /**
     * Kept as a field, unlike the other channels, because displayScanResult calls into Dart on it.
     * It stays null until configureFlutterEngine runs.
     */
    private MethodChannel scannerMethodChannel;

    // Scanner broadcast constants
    private static final String SCAN_ACTION = "com.android.server.scannerservice.broadcast";
    /**
     * Both actions are registered in one filter and handled identically by the receiver.
     */
    private static final String ALT_SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";
    /**
     * Checked before ALT_BARCODE_TAG, and it is the only key for which the barcode type extra is
     * also read.
     */
    private static final String BARCODE_STRING_TAG = "barocode_string";
    private static final String ALT_BARCODE_TAG = "barcode_string";
    private static final String BARCODE_TYPE_TAG = "barcode_type";
    // Hardware scan button key codes
    private static final int SCAN_KEY_DOWN = 280;
    private static final int SCAN_KEY_UP = 293;
    /**
     * Created in setupScanReceiver and registered right after it. onDestroy unregisters it only
     * when it is non-null.
     */
    private BroadcastReceiver scanReceiver;


    /**
     * Registers four independent channels on the same messenger, each routing to its own
     * dispatcher, then builds and registers the scan receiver. The receiver comes last, so
     * scannerMethodChannel is already assigned by the time the first broadcast can arrive.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Setup printer channel
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            CHANNEL
        ).setMethodCallHandler(
            (call, result) -> handleMethodCall(call, result)
        );

        // Setup scanner channel
        scannerMethodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                SCANNER_CHANNEL
        );
        // This channel is also kept for outgoing onScanResult calls, so the same object both
        // answers Dart and calls into it.
        scannerMethodChannel.setMethodCallHandler(
                (call, result) -> handleScannerMethodCall(call, result)
        );

        // Setup device name channel
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            DEVICE_NAME_CHANNEL
        ).setMethodCallHandler(
            (call, result) -> handleDeviceNameMethodCall(call, result)
        );

        // Setup device serial channel
        new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            DEVICE_SERIAL_CHANNEL
        ).setMethodCallHandler(
            (call, result) -> handleDeviceSerialMethodCall(call, result)
        );

        // registerScanReceiver registers whatever scanReceiver holds, so the receiver object has
        // to be built first.
        setupScanReceiver();
        registerScanReceiver();
    }

    /**
     * Dispatches scanner-channel calls. isHardwareScannerSupported always answers true without
     * probing the device, and any exception thrown during dispatch becomes a SCANNER_ERROR reply.
     */
    private void handleScannerMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "triggerScan":
                    triggerScan(result);
                    break;
                case "isHardwareScannerSupported":
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling scanner method call: " + call.method, e);
            result.error("SCANNER_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Routes each printer-channel method name to its handler. Every handler replies to result
     * itself, so each case only needs to break afterwards. The outer catch turns anything a
     * handler lets escape into a PRINT_ERROR reply.
     */
    private void handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "initPrinter":
                    initPrinter(call, result);
                    break;

                case "checkPrinterStatus":
                    checkPrinterStatus(call, result);
                    break;

                case "printText":
                    printText(call, result);
                    break;

                case "printGeorgianText":
                    printGeorgianText(call, result);
                    break;

                case "printFormattedText":
                    printFormattedText(call, result);
                    break;

                case "printReceipt":
                    printReceipt(call, result);
                    break;

                case "printBitmap":
                    printBitmap(call, result);
                    break;

                case "printGeorgianTextAsBitmap":
                    printGeorgianTextAsBitmap(call, result);
                    break;

                case "cutPaper":
                    cutPaper(call, result);
                    break;

                case "feedLines":
                    feedLines(call, result);
                    break;

                case "printLine":
                    printLine(call, result);
                    break;

                case "testPrint":
                    testPrint(call, result);
                    break;

                case "printLogo":
                    printLogo(call, result);
                    break;

                case "printReceiptHeaderWithLogo":
                    printReceiptHeaderWithLogo(call, result);
                    break;

                case "printFuelVoucherReceipt":
                    printFuelVoucherReceipt(call, result);
                    break;

                case "printShiftSummary":
                    printShiftSummary(call, result);
                    break;

                case "clearMemory":
                    clearMemory(call, result);
                    break;

                // Unknown method names reply notImplemented, which the Dart side receives as a
                // missing-plugin error.
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling method call: " + call.method, e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Has a single method. Any exception from the lookup becomes a DEVICE_NAME_ERROR reply,
     * although getDeviceName already catches its own failures and falls back to the model.
     */
    private void handleDeviceNameMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "getDeviceName":
                    String deviceName = getDeviceName();
                    result.success(deviceName);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling device name method call: " + call.method, e);
            result.error("DEVICE_NAME_ERROR", e.getMessage(), null);
        }
    }

    /**
     * getSerialNumber returns the first usable identifier chosen by getRealSerialNumber, while
     * getDeviceInfo reports Build.SERIAL unchanged, so the two answers can differ on the same
     * device.
     */
    private void handleDeviceSerialMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "getSerialNumber":
                    String serialNumber = getRealSerialNumber();
                    result.success(serialNumber);
                    break;
                case "getDeviceInfo":
                    Map<String, String> deviceInfo = getDeviceInfo();
                    result.success(deviceInfo);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling device serial method call: " + call.method, e);
            result.error("DEVICE_SERIAL_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Tries Build.SERIAL first, then the secure ANDROID_ID, and finally Build.UNKNOWN. It never
     * throws and never returns null, because every path ends with a checked non-null value or the
     * UNKNOWN constant.
     */
    private String getRealSerialNumber() {
        try {
            // Method 1: Try using android.os.Build.SERIAL
            String serial = android.os.Build.SERIAL;
            // A serial that is null, empty or equal to UNKNOWN counts as unavailable. The null
            // check comes first, so equals is never called on null.
            if (serial != null && !serial.equals(android.os.Build.UNKNOWN) && !serial.isEmpty()) {
                Log.d(TAG, "Using Build.SERIAL: " + serial);
                return serial;
            }

            // Method 2: Try using Settings.Secure.ANDROID_ID as fallback
            try {
                // This read has its own try, so a failure here is only logged as a warning and
                // still reaches the UNKNOWN return below.
                String androidId = android.provider.Settings.Secure.getString(
                    getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
                );
                if (androidId != null && !androidId.isEmpty()) {
                    Log.d(TAG, "Using Android ID as fallback: " + androidId);
                    return androidId;
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not get Android ID", e);
            }

            // If all methods fail, return unknown
            return android.os.Build.UNKNOWN;

        } catch (Exception e) {
            // Reached only if something outside the ANDROID_ID block throws. It gives the same
            // UNKNOWN answer as the normal fallback.
            Log.e(TAG, "Error getting real serial number", e);
            return android.os.Build.UNKNOWN;
        }
    }

    /**
     * Builds a fresh map of four Build fields on each call. Unlike getRealSerialNumber, it applies
     * no fallback to serial, so Dart receives exactly what Build.SERIAL reports.
     */
    private Map<String, String> getDeviceInfo() {
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("model", android.os.Build.MODEL);
        deviceInfo.put("manufacturer", android.os.Build.MANUFACTURER);
        deviceInfo.put("device", android.os.Build.DEVICE);
        deviceInfo.put("serial", android.os.Build.SERIAL);
        return deviceInfo;
    }

    /**
     * Reads the global bluetooth_name setting and falls back to Build.MODEL when the setting is
     * null or the lookup throws. An empty name is returned as it is, because only null triggers
     * the fallback.
     */
    private String getDeviceName() {
        try {
            // Get Bluetooth name if available, otherwise use device model
            String btName = android.provider.Settings.Global.getString(
                getContentResolver(),
                "bluetooth_name"
            );

            if (btName != null) {
                return btName;
            }

            // Fallback to device model
            return android.os.Build.MODEL;
        } catch (Exception e) {
            Log.e(TAG, "Error getting device name", e);
            return android.os.Build.MODEL; // Final fallback
        }
    }

    /**
     * Only builds the receiver object. It receives nothing until registerScanReceiver registers
     * it.
     */
    private void setupScanReceiver() {
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast that matches the filter is logged, including the activity's own
                // scan triggers sent with SCAN_ACTION.
                String action = intent.getAction();
                Log.d(TAG, "Received broadcast: " + action);

                // Actions other than the two scanner actions are logged and dropped without any
                // reply or toast.
                if (SCAN_ACTION.equals(action) || ALT_SCAN_ACTION.equals(action)) {
                    handleScanResult(intent);
                }
            }
        };
    }

    /**
     * Registers for both scanner actions at runtime, so broadcasts arrive only while this activity
     * is registered, from configureFlutterEngine until onDestroy. Because triggerScan and
     * triggerScanFromHardware also send SCAN_ACTION, the activity receives its own trigger intents
     * here too.
     */
    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        filter.addAction(ALT_SCAN_ACTION);
        registerReceiver(scanReceiver, filter);
        Log.d(TAG, "Scanner broadcast receiver registered");
    }

    /**
     * Handle scan result from broadcast
     */
    private void handleScanResult(Intent intent) {
        // Looks for the barcode under three extra keys in a fixed order and stops at the first key
        // that is present, even if its value is null. For example, an intent that carries both
        // barcode_string and scannerdata yields the barcode_string value.
        String barcodeData = null;
        String barcodeType = null;

        // Check all possible extra tags
        if (intent.hasExtra(BARCODE_STRING_TAG)) {
            barcodeData = intent.getStringExtra(BARCODE_STRING_TAG);
            barcodeType = intent.getStringExtra(BARCODE_TYPE_TAG);
        } else if (intent.hasExtra(ALT_BARCODE_TAG)) {
            barcodeData = intent.getStringExtra(ALT_BARCODE_TAG);
        } else if (intent.hasExtra("scannerdata")) {
            barcodeData = intent.getStringExtra("scannerdata");
        }

        // Empty or absent data is never forwarded to Flutter. The toast is skipped for intents
        // that carry the scan extra, which both trigger methods attach.
        if (barcodeData != null && !barcodeData.isEmpty()) {
            displayScanResult(barcodeData, barcodeType);
        } else {
            Log.w(TAG, "No barcode data found in intent");
            if (!intent.hasExtra("scan")) { // the app's own scan trigger comes back here too
                showToast("No scan data received");
            }
        }
    }

    /**
     * Display scan result
     */
    private void displayScanResult(String data, String type) {
        // Posts to the UI thread because Flutter's invokeMethod must run on the platform main
        // thread. The map always carries all three keys, with a null type sent as an empty string.
        Log.d(TAG, "Scanned: " + data + " Type: " + type);

        runOnUiThread(() -> {
            // Show toast
            showToast("QR Code Scanned!");

            // Send to Flutter
            Map<String, Object> result = new HashMap<>();
            result.put("data", data);
            result.put("type", type != null ? type : "");
            result.put("success", true);

            // Guarded because the channel is assigned only in configureFlutterEngine. No reply
            // callback is passed, so Dart's answer to onScanResult is ignored.
            if (scannerMethodChannel != null) {
                scannerMethodChannel.invokeMethod("onScanResult", result);
            }
        });
    }

    /**
     * Trigger scan programmatically
     */
    private void triggerScan(MethodChannel.Result result) {
        // Sends SCAN_ACTION with a scan extra and replies success as soon as the broadcast is
        // sent. Success only means that sending did not throw; the barcode itself arrives later
        // through onScanResult.
        try {
            Intent scanIntent = new Intent(SCAN_ACTION);
            scanIntent.putExtra("scan", "scan");
            sendBroadcast(scanIntent);

            Log.d(TAG, "Scan triggered via broadcast");
            showToast("Scanning...");

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("message", "Scan triggered");
            result.success(response);

        } catch (Exception e) {
            Log.e(TAG, "Error triggering scan", e);
            // Only an exception while sending the first broadcast leads here. The same result
            // object is handed on, so the reply comes from triggerAlternativeScan instead.
            triggerAlternativeScan(result);
        }
    }

    /**
     * Alternative scan trigger
     */
    private void triggerAlternativeScan(MethodChannel.Result result) {
        // Sends a different action with a boolean SCAN extra. This action is not in the receiver's
        // filter, so this intent is never echoed back into handleScanResult.
        try {
            Intent scanIntent = new Intent();
            scanIntent.setAction("android.intent.action.SCAN");
            scanIntent.putExtra("SCAN", true);
            sendBroadcast(scanIntent);

            Log.d(TAG, "Alternative scan triggered");

            Map<String, Object> response = new HashMap<>();
            response.put("success", true);
            response.put("message", "Alternative scan triggered");
            result.success(response);

        } catch (Exception e) {
            Log.e(TAG, "Error with alternative scan", e);
            // Flutter gets a SCAN_ERROR only when both broadcast attempts have thrown.
            result.error("SCAN_ERROR", "Unable to trigger scan: " + e.getMessage(), null);
        }
    }

    /**
     * Show toast message
     */
    private void showToast(String message) {
        // Must run on the main thread. The receiver, the key handler and the channel handlers
        // already run there, and displayScanResult posts to it.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handle hardware key events, including the physical scan button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Three key codes count as the scan button: SCAN_KEY_DOWN and two literal codes. Each
        // key-down that matches, including auto-repeats while the key is held, sends another
        // trigger broadcast.
        Log.d(TAG, "Key pressed: " + keyCode);

        // Check for scan button key codes
        if (keyCode == SCAN_KEY_DOWN || keyCode == 131 || keyCode == 132) {
            Log.d(TAG, "Scan button pressed");
            triggerScanFromHardware();
            // Returning true here keeps matching keys from reaching super, so the Flutter view
            // never sees them. All other keys take the default path.
            return true; // Consume the event
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Trigger scan when hardware button is pressed
     */
    private void triggerScanFromHardware() {
        // Uses the same two-step broadcast as triggerScan and triggerAlternativeScan, but has no
        // channel to reply on. Failure is reported only by a toast, after both attempts have
        // thrown.
        try {
            Intent scanIntent = new Intent(SCAN_ACTION);
            scanIntent.putExtra("scan", "scan");
            sendBroadcast(scanIntent);

            Log.d(TAG, "Hardware scan triggered via broadcast");
            showToast("Scanning...");

        } catch (Exception e) {
            Log.e(TAG, "Error triggering hardware scan", e);
            // Try alternative method
            try {
                Intent scanIntent = new Intent();
                scanIntent.setAction("android.intent.action.SCAN");
                scanIntent.putExtra("SCAN", true);
                sendBroadcast(scanIntent);
                Log.d(TAG, "Alternative hardware scan triggered");
            } catch (Exception e2) {
                Log.e(TAG, "Error with alternative hardware scan", e2);
                showToast("Unable to trigger scan");
            }
        }
    }

    /**
     * Drops any open connection, then tries the path Flutter supplied and, if that fails, a fixed
     * list of device files in order, keeping the first one it can open for writing. Success and
     * both kinds of failure all come back through result.success, told apart by the success flag
     * and errorCode, so Dart must inspect the map rather than wait for an error reply.
     */
    private void initPrinter(MethodCall call, MethodChannel.Result result) {
        try {
            // Close any existing printer stream first
            if (printerOutputStream != null) {
                try {
                    printerOutputStream.close();
                    printerOutputStream = null;
                    printUtils = null;
                    Log.i(TAG, "Closed existing printer connection");
                } catch (IOException e) {
                    // Ignore close errors, stream might already be closed
                }
            }

            // Allow specifying printer path from Flutter
            String specifiedPath = call.argument("printerPath");

            // Candidate printer device paths, tried in this order
            String[] printerPaths = {
                // Serial ports
                "/dev/ttyS1",
                "/dev/ttyS3",
                "/dev/ttyS0",
                "/dev/ttyS2",
                "/dev/ttyS4",
                // USB serial
                "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2",
                "/dev/ttyACM0", "/dev/ttyACM1",
                // MediaTek ports
                "/dev/ttyMT0", "/dev/ttyMT1", "/dev/ttyMT2",
                // Gadget ports
                "/dev/ttyGS0", "/dev/ttyGS1",
                // USB printer class
                "/dev/usb/lp0", "/dev/usblp0"
            };

            // workingPath is set only together with a freshly opened printerOutputStream, and the
            // check after the search uses it to tell whether a connection was made.
            String workingPath = null;
            // Only the first candidate that looks busy is kept, so the error names the earliest
            // such device.
            String busyPath = null; // Track if we found a busy printer

            // If a specific path is provided, try it first
            if (specifiedPath != null && !specifiedPath.isEmpty()) {
                // A specified path that does not exist or is not writable is skipped silently,
                // without being marked busy, and the candidate list below is still searched.
                try {
                    File printerFile = new File(specifiedPath);
                    if (printerFile.exists() && printerFile.canWrite()) {
                        printerOutputStream = new FileOutputStream(specifiedPath);
                        workingPath = specifiedPath;
                        Log.i(TAG, "Connected to specified printer at: " + specifiedPath);
                    }
                } catch (IOException e) {
                    // A null exception message becomes an empty string so the contains checks
                    // below cannot throw. Unlike the search loop, a "Permission denied" message
                    // here does not mark the path busy.
                    String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                    Log.w(TAG, "Could not connect to specified path: " + specifiedPath + " - " + e.getMessage());
                    // Check if printer is busy
                    if (errorMsg.contains("busy") || errorMsg.contains("EBUSY") || errorMsg.contains("resource")) {
                        busyPath = specifiedPath;
                    }
                }
            }

            // If no specified path or it failed, try to find a working printer
            if (workingPath == null) {
                // List order decides which device wins when several are writable. For example, if
                // /dev/ttyS1 and /dev/ttyUSB0 are both writable, /dev/ttyS1 is chosen. A specified
                // path that is also in the list gets tried again here.
                for (String path : printerPaths) {
                    try {
                        File printerFile = new File(path);
                        // Missing files are skipped without any record, so they can only show up
                        // in the PRINTER_NOT_FOUND branch.
                        if (printerFile.exists()) {
                            Log.d(TAG, "Found printer device at: " + path + " (readable=" + printerFile.canRead() + ", writable=" + printerFile.canWrite() + ")");

                            // Only try if the file is writable
                            if (printerFile.canWrite()) {
                                printerOutputStream = new FileOutputStream(path);
                                workingPath = path;
                                Log.i(TAG, "Connected to printer at: " + path);
                                break;
                            } else {
                                // This might be a busy printer
                                if (busyPath == null) {
                                    // A file that exists but cannot be written is remembered as
                                    // busy rather than opened, so a permissions problem is
                                    // reported to Dart as PRINTER_BUSY.
                                    busyPath = path;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // The open can still fail after canWrite returned true, for example when
                        // the device is held elsewhere. The message text decides whether this
                        // counts as busy.
                        String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                        Log.d(TAG, "Could not connect to: " + path + " - " + e.getMessage());
                        // Check if printer is busy
                        if ((errorMsg.contains("busy") || errorMsg.contains("EBUSY") || errorMsg.contains("resource") || errorMsg.contains("Permission denied")) && busyPath == null) {
                            busyPath = path;
                        }
                        continue;
                    } catch (SecurityException e) {
                        // A SecurityException from the file checks or from the open also marks the
                        // path busy, unless an earlier candidate was already recorded.
                        Log.w(TAG, "Permission denied for: " + path);
                        if (busyPath == null) {
                            busyPath = path;
                        }
                        continue;
                    }
                }
            }

            // On success, PrintUtils is built and init is called before any print call can use the
            // new stream, just as on the reconnect path in ensurePrinterConnected.
            if (workingPath != null && printerOutputStream != null) {
                printUtils = new PrintUtils(printerOutputStream);
                printUtils.init();

                // Store the working path for reconnection
                currentPrinterPath = workingPath;

                // Flush to verify the connection
                try {
                    // A flush failure is only logged. The connection is still stored and reported
                    // to Dart as successful.
                    printerOutputStream.flush();
                    Log.i(TAG, "Printer initialized and flushed successfully at: " + workingPath);
                } catch (IOException e) {
                    Log.w(TAG, "Flush failed, printer might not be ready: " + e.getMessage());
                }

                Map<String, Object> response = new HashMap<>();
                response.put("success", true);
                response.put("message", "პრინტერი დაკავშირებულია: " + workingPath);
                // Returning the path lets Dart send it back as printerPath on a later initPrinter
                // call, so the same device is tried first.
                response.put("printerPath", workingPath);
                result.success(response);
            } else {
                // List available devices for debugging
                StringBuilder availableDevices = new StringBuilder();
                // Records every existing candidate with its read and write flags, in the form
                // path(r=true,w=false), for both the log and the response.
                for (String path : printerPaths) {
                    File f = new File(path);
                    if (f.exists()) {
                        availableDevices.append(path).append("(r=").append(f.canRead()).append(",w=").append(f.canWrite()).append(") ");
                    }
                }
                Log.e(TAG, "Available devices: " + availableDevices.toString());

                Map<String, Object> response = new HashMap<>();
                response.put("success", false);

                // Different error message depending on whether printer is busy
                if (busyPath != null) {
                    // PRINTER_BUSY takes priority over PRINTER_NOT_FOUND whenever any candidate
                    // was marked busy, even if the other candidates simply did not exist.
                    response.put("error", "პრინტერი დაკავებულია სხვა აპლიკაციით (" + busyPath + "). გთხოვთ დახურეთ სხვა აპლიკაცია და სცადეთ თავიდან.");
                    response.put("errorCode", "PRINTER_BUSY");
                    response.put("busyPath", busyPath);
                } else {
                    response.put("error", "პრინტერი ვერ მოიძებნა. ხელმისაწვდომი მოწყობილობები: " + availableDevices.toString());
                    response.put("errorCode", "PRINTER_NOT_FOUND");
                }
                response.put("availableDevices", availableDevices.toString());
                result.success(response);
            }

        } catch (Exception e) {
            // Unexpected failures also reply through success with success false, but they carry no
            // errorCode, unlike the two failure cases above.
            Log.e(TAG, "Error initializing printer", e);
            Map<String, Object> response = new HashMap<>();
            response.put("success", false);
            response.put("error", "პრინტერის ინიციალიზაცია ვერ მოხერხდა: " + e.getMessage());
            result.success(response);
        }
    }

    /**
     * Reports the connection state without reconnecting, unlike ensurePrinterConnected. success is
     * true whenever the check itself ran, and connected carries the actual answer. A failed flush
     * closes and clears the stream and wrapper but keeps currentPrinterPath, so the next print
     * call can reopen it.
     */
    private void checkPrinterStatus(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> response = new HashMap<>();
        try {
            if (printerOutputStream == null || printUtils == null) {
                response.put("success", true);
                response.put("connected", false);
                response.put("message", "პრინტერი არ არის დაკავშირებული");
                result.success(response);
                return;
            }

            // Check that the printer device is still present and writable
            if (currentPrinterPath != null) {
                File printerFile = new File(currentPrinterPath);
                if (!printerFile.exists() || !printerFile.canWrite()) {
                    response.put("success", true);
                    response.put("connected", false);
                    response.put("message", "პრინტერის მოწყობილობა მიუწვდომელია: " + currentPrinterPath);
                    result.success(response);
                    return;
                }
            }

            // Try to verify connection by flushing
            try {
                // Reached only when the device file still checks out, or when no path was stored.
                // A successful flush reports connected along with the stored path.
                printerOutputStream.flush();
                response.put("success", true);
                response.put("connected", true);
                response.put("printerPath", currentPrinterPath);
                response.put("message", "პრინტერი დაკავშირებულია");
            } catch (IOException e) {
                Log.w(TAG, "Printer stream flush failed: " + e.getMessage());
                response.put("success", true);
                response.put("connected", false);
                response.put("message", "პრინტერთან კავშირი დაიკარგა: " + e.getMessage());
                // Clean up stale connection
                try {
                    printerOutputStream.close();
                } catch (IOException ignored) {}
                printerOutputStream = null;
                printUtils = null;
            }

            // One reply covers both flush outcomes, because each branch only fills the shared
            // response map.
            result.success(response);

        } catch (Exception e) {
            // This catch replies with success false, the one case where Dart learns that the check
            // itself did not run.
            Log.e(TAG, "Error checking printer status", e);
            response.put("success", false);
            response.put("connected", false);
            response.put("error", "სტატუსის შემოწმება ვერ მოხერხდა: " + e.getMessage());
            result.success(response);
        }
    }

    /**
     * Ensure printer is connected, attempt reconnection if needed
     * @return true if printer is ready to use
     */
    private boolean ensurePrinterConnected() {
        // If already connected, verify it's still alive
        if (printerOutputStream != null && printUtils != null) {
            // Every print handler calls this first. It either keeps the current stream, or tears
            // it down and reopens currentPrinterPath, so a printer that reappears under the same
            // device file is picked up without calling initPrinter again.
            try {
                // A flush on a device file checks nothing, so see that the device is still there
                if (currentPrinterPath != null && !new File(currentPrinterPath).canWrite()) {
                    // Throwing here reuses the same cleanup path as a failed flush.
                    throw new IOException("Printer device is gone: " + currentPrinterPath);
                }
                printerOutputStream.flush();
                return true; // Connection is fine
            } catch (IOException e) {
                Log.w(TAG, "Printer connection stale, attempting reconnect");
                // Connection died, clean up
                try { printerOutputStream.close(); } catch (IOException ignored) {}
                // The fields are cleared before the reconnect attempt, so if reconnecting fails
                // the handlers see a plain disconnected state.
                printerOutputStream = null;
                printUtils = null;
            }
        }

        // Try to reconnect using stored path
        if (currentPrinterPath != null) {
            // Only the stored path is retried, not the whole candidate list. If initPrinter never
            // succeeded, currentPrinterPath is null and this returns false at once.
            try {
                File printerFile = new File(currentPrinterPath);
                if (printerFile.exists() && printerFile.canWrite()) {
                    // A reopened stream always gets a new PrintUtils followed by init, matching
                    // what initPrinter does on first connect.
                    printerOutputStream = new FileOutputStream(currentPrinterPath);
                    printUtils = new PrintUtils(printerOutputStream);
                    printUtils.init();
                    Log.i(TAG, "Reconnected to printer at: " + currentPrinterPath);
                    return true;
                }
            } catch (Exception e) {
                // Reconnect failures are logged but not rethrown, so the caller just sees false
                // and replies NOT_INITIALIZED.
                Log.w(TAG, "Reconnection to " + currentPrinterPath + " failed: " + e.getMessage());
            }
        }

        return false; // Not connected and can't reconnect
    }

    /**
     * Follows the flow shared by the print handlers: ensure the connection, check the arguments,
     * call one PrintUtils method, and reply with createSuccessResponse. Unlike initPrinter,
     * argument problems and PrintUtils exceptions come back as channel errors rather than success
     * maps.
     */
    private void printText(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            String text = call.argument("text");
            if (text == null) {
                result.error("INVALID_ARGUMENT", "Text cannot be null", null);
                return;
            }

            printUtils.printText(text);
            result.success(createSuccessResponse("Text printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing text", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Same flow as printText; the only difference is which PrintUtils method receives the text.
     */
    private void printGeorgianText(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            String text = call.argument("text");
            if (text == null) {
                result.error("INVALID_ARGUMENT", "Text cannot be null", null);
                return;
            }

            printUtils.printGeorgianText(text);
            result.success(createSuccessResponse("Georgian text printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing Georgian text", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Turns the string arguments into PrintUtils enums before printing. Every formatting argument
     * is optional, and only text is required.
     */
    private void printFormattedText(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            String text = call.argument("text");
            String alignmentStr = call.argument("alignment");
            Boolean bold = call.argument("bold");
            String fontSizeStr = call.argument("fontSize");

            if (text == null) {
                result.error("INVALID_ARGUMENT", "Text cannot be null", null);
                return;
            }

            // Any alignment other than exactly "center" or "right", including null or a different
            // case such as "Center", prints left-aligned.
            PrintUtils.TextAlignment alignment = PrintUtils.TextAlignment.LEFT;
            if ("center".equals(alignmentStr)) {
                alignment = PrintUtils.TextAlignment.CENTER;
            } else if ("right".equals(alignmentStr)) {
                alignment = PrintUtils.TextAlignment.RIGHT;
            }

            // Only "small" selects SMALL. Anything else, including a missing argument, keeps
            // NORMAL.
            PrintUtils.FontSize fontSize = PrintUtils.FontSize.NORMAL;
            if ("small".equals(fontSizeStr)) {
                fontSize = PrintUtils.FontSize.SMALL;
            }

            // The null guard means a missing bold argument counts as false instead of throwing
            // when it is unboxed.
            boolean isBold = bold != null && bold;

            printUtils.printFormattedText(text, alignment, isBold, fontSize);
            result.success(createSuccessResponse("Formatted text printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing formatted text", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Prints the header, the items, the footer and then a cut, in that order, with each section
     * optional. The unchecked casts mean that a value of the wrong shape fails with a
     * ClassCastException, which is reported as PRINT_ERROR.
     */
    private void printReceipt(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            Map<String, Object> receiptData = call.argument("receiptData");
            if (receiptData == null) {
                result.error("INVALID_ARGUMENT", "Receipt data cannot be null", null);
                return;
            }

            // Print receipt header
            Map<String, String> header = (Map<String, String>) receiptData.get("header");
            // A missing header is skipped entirely, while a header without shopName prints with an
            // empty name.
            if (header != null) {
                String shopName = header.get("shopName");
                printUtils.printReceiptHeader(shopName != null ? shopName : "");
            }

            // Print items
            List<Map<String, String>> items = (List<Map<String, String>>) receiptData.get("items");
            // Each missing item field becomes an empty string, so a partial item still prints a
            // line.
            if (items != null) {
                for (Map<String, String> item : items) {
                    String name = item.get("name");
                    String quantity = item.get("quantity");
                    String price = item.get("price");

                    printUtils.printReceiptItem(
                        name != null ? name : "",
                        quantity != null ? quantity : "",
                        price != null ? price : ""
                    );
                }
            }

            // Print footer
            Map<String, String> footer = (Map<String, String>) receiptData.get("footer");
            // The footer's third argument is always empty here; only total and thankYouMessage
            // come from Dart.
            if (footer != null) {
                String total = footer.get("total");
                String thankYou = footer.get("thankYouMessage");

                printUtils.printReceiptFooter(
                    total != null ? total : "",
                    thankYou != null ? thankYou : "",
                    ""
                );
            }

            // Cut paper
            printUtils.cutPaper();

            // The paper is cut even when every section was absent, so an empty receiptData map
            // still produces a cut.
            result.success(createSuccessResponse("Receipt printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing receipt", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Decodes the bytes with BitmapFactory, which returns null rather than throwing for data it
     * cannot decode; that is why INVALID_IMAGE is checked separately.
     */
    private void printBitmap(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            byte[] imageBytes = call.argument("imageBytes");
            if (imageBytes == null) {
                result.error("INVALID_ARGUMENT", "Image bytes cannot be null", null);
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                result.error("INVALID_IMAGE", "Could not decode image", null);
                return;
            }

            printUtils.printBitmap(bitmap);
            result.success(createSuccessResponse("Bitmap printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing bitmap", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    private void printGeorgianTextAsBitmap(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            String text = call.argument("text");
            Integer textSize = call.argument("textSize");
            Boolean bold = call.argument("bold");

            if (text == null) {
                result.error("INVALID_ARGUMENT", "Text cannot be null", null);
                return;
            }

            // The text size defaults to 24 when absent. Any value Dart sends is passed to
            // PrintUtils unchecked.
            int size = textSize != null ? textSize : 24;
            boolean isBold = bold != null && bold;

            printUtils.printGeorgianTextAsBitmap(text, size, isBold);
            result.success(createSuccessResponse("Georgian text bitmap printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing Georgian text as bitmap", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Takes no arguments. A failure inside PrintUtils is reported as PRINT_ERROR like the other
     * handlers.
     */
    private void cutPaper(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            printUtils.cutPaper();
            result.success(createSuccessResponse("Paper cut successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error cutting paper", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    private void feedLines(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            Integer lines = call.argument("lines");
            // Defaults to one line when absent. Zero or negative counts are passed to PrintUtils
            // unchecked.
            int linesCount = lines != null ? lines : 1;

            printUtils.feedLines(linesCount);
            result.success(createSuccessResponse("Lines fed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error feeding lines", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Takes no arguments; the content of the separator is decided entirely inside PrintUtils.
     */
    private void printLine(MethodCall call, MethodChannel.Result result) {
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            printUtils.printLine();
            result.success(createSuccessResponse("Line printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing line", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Test print function - prints logo, Georgian text, and receipt
     */
    private void testPrint(MethodCall call, MethodChannel.Result result) {
        // Prints fixed sample content. The logo is looked up only among drawables, and a missing
        // logo aborts the whole test before anything is printed.
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            // 1. Print logo
            int logoResId = getResources().getIdentifier("logo", "drawable", getPackageName());
            // getIdentifier returns 0 when no resource with that name and type exists.
            if (logoResId == 0) {
                result.error("RESOURCE_NOT_FOUND", "Logo resource not found: ", null);
                return;
            }
            // printLogo needs a Context to load the resource, so the activity passes itself.
            printUtils.printLogo(this, logoResId);

            // 2. Print Georgian text
            printUtils.printReceiptHeader("მაღაზია მაგალითი");
            // Fixed sample rows in the name, quantity and price order that printReceipt also uses.
            printUtils.printReceiptItem("პური", "1", "2.50 ₾");
            printUtils.printReceiptItem("რძე", "1", "3.20 ₾");

            // 3. Print receipt footer
            printUtils.printReceiptFooter(
                "0000000000000010",
                "მადლობა რომ სარგებლობთ",
                "ჩვენი სერვისით!"
            );

            // 4. Cut paper
            printUtils.cutPaper();

            // The cut above is the final step, so a successful reply means the whole sequence was
            // written without an exception.
            result.success(createSuccessResponse("Test print completed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error in test print", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Print fuel voucher receipt
     */
    private void printFuelVoucherReceipt(MethodCall call, MethodChannel.Result result) {
        // All voucher fields are optional strings. Each detail line is printed only when its
        // argument is present, and voucherCode goes into the footer's first slot, the same slot
        // printReceipt uses for the total.
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            // Get voucher data from Flutter
            String dateTime = call.argument("dateTime");
            String stationName = call.argument("stationName");
            String voucherCode = call.argument("voucherCode");
            String terminalNumber = call.argument("terminalNumber");
            String fuelType = call.argument("fuelType");
            String liters = call.argument("liters");
            String price = call.argument("price");

            // 1. Print logo
            int logoResId = getResources().getIdentifier("logo", "drawable", getPackageName());
            // A missing logo stops the voucher before anything is printed, just as in testPrint.
            if (logoResId == 0) {
                result.error("RESOURCE_NOT_FOUND", "Logo resource not found: ", null);
                return;
            }
            printUtils.printLogo(this, logoResId);

            // 2. Print header and voucher details
            printUtils.printReceiptHeader("მაღაზია მაგალითი");

            // The detail lines all use left alignment, normal weight and SMALL size, and are
            // printed in this fixed order whatever order Dart sends them in.
            if (dateTime != null) {
                printUtils.printFormattedText("თარიღი: " + dateTime, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (stationName != null) {
                printUtils.printFormattedText("ფილიალი: " + stationName, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (terminalNumber != null) {
                printUtils.printFormattedText("ტერმინალი: " + terminalNumber, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (fuelType != null) {
                printUtils.printFormattedText("საწვავი: " + fuelType, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (liters != null) {
                printUtils.printFormattedText("რაოდენობა: " + liters + " ლიტრი", PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (price != null) {
                printUtils.printFormattedText("ფასი: " + price, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }

            // 3. Print voucher footer
            printUtils.printReceiptFooter(
                voucherCode,
                "მადლობა რომ სარგებლობთ",
                "ჩვენი სერვისით!"
            );

            // 4. Feed paper before cutting
            printUtils.feedLines(2);

            // 5. Cut paper
            printUtils.cutPaper();

            // The reply text is the same as testPrint's, so Dart cannot tell the two apart by the
            // message.
            result.success(createSuccessResponse("Test print completed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error in test print", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Print shift summary with centered header
     */
    private void printShiftSummary(MethodCall call, MethodChannel.Result result) {
        // Reads the whole summary from named arguments. The titles and the overall totals always
        // print, while the detail lines appear only for arguments that are present.
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            // Extract shift summary parameters
            String openedAt = call.argument("openedAt");
            String closedAt = call.argument("closedAt");
            Integer shiftIdInt = call.argument("shiftId");
            // shiftId must arrive from Dart as an int, or the assignment throws a
            // ClassCastException. A value of 42 makes the second title end in "# 42".
            String shiftId = shiftIdInt != null ? String.valueOf(shiftIdInt) : null;
            String branchName = call.argument("branchName");
            String adminUserName = call.argument("adminUserName");
            String terminalSerialNumber = call.argument("terminalSerialNumber");
            String status = call.argument("status");
            String totalLiters = call.argument("totalLiters");
            String totalAmount = call.argument("totalAmount");
            String totalRedeemedFuelPurchases = call.argument("totalRedeemedFuelPurchases");
            Integer transactionCount = call.argument("transactionCount");
            List<Map<String, String>> fuelTypeSummaries = call.argument("fuelTypeSummaries");
            List<Map<String, String>> redeemedPurchases = call.argument("redeemedPurchases");

            // 1. Print centered bold header
            printUtils.printFormattedText("ცვლის შეჯამება", PrintUtils.TextAlignment.CENTER, true, PrintUtils.FontSize.NORMAL);

            // Both title lines are centered, bold and NORMAL size, in contrast with the SMALL,
            // left-aligned detail lines that follow.
            printUtils.printFormattedText("ცვლა # " + shiftId, PrintUtils.TextAlignment.CENTER, true, PrintUtils.FontSize.NORMAL);

            if (branchName != null) {
                printUtils.printFormattedText("ფილიალი: " + branchName, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (adminUserName != null) {
                printUtils.printFormattedText("მენეჯერი: " + adminUserName, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (terminalSerialNumber != null) {
                printUtils.printFormattedText("ტერმინალი: " + terminalSerialNumber, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (openedAt != null) {
                printUtils.printFormattedText("გახსნილი: " + openedAt, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (closedAt != null) {
                printUtils.printFormattedText("დახურული: " + closedAt, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }
            if (status != null) {
                printUtils.printFormattedText("სტატუსი: " + status, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
            }

            // 2. Print overall summary
            printUtils.feedLines(2);
            // The overall section starts after a two-line feed that separates it from the header
            // details.
            printUtils.printFormattedText("ზოგადი შეჯამება", PrintUtils.TextAlignment.CENTER, true, PrintUtils.FontSize.NORMAL);

            printUtils.printFormattedText("ლიტრები: " + totalLiters, PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);

            // A missing transaction count prints as 0.
            printUtils.printFormattedText("კოდები: " + (transactionCount != null ? transactionCount.toString() : "0"), PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);

            // 3. Print fuel type summaries
            printUtils.printFormattedText("საწვავის ტიპების შეჯამება", PrintUtils.TextAlignment.CENTER, true, PrintUtils.FontSize.NORMAL);

            // The section title prints even when the list is empty or absent. Only the entries and
            // the two-line feed after them depend on the list.
            if (fuelTypeSummaries != null && !fuelTypeSummaries.isEmpty()) {
                for (Map<String, String> fuelType : fuelTypeSummaries) {
                    String fuelName = fuelType.get("fuelTypeName");
                    String liters = fuelType.get("totalLiters");

                    // An entry missing either its name or its liters is skipped silently, without
                    // stopping the loop.
                    if (fuelName != null && liters != null) {
                        printUtils.printFormattedText(fuelName + ": " + liters + " ლიტრი", PrintUtils.TextAlignment.LEFT, false, PrintUtils.FontSize.SMALL);
                    }
                }
                printUtils.feedLines(2);
            }

            // 4. Print separator line
            printUtils.printLine();

            // 5. Feed for cutting
            printUtils.feedLines(3);

            // 6. Cut paper
            printUtils.cutPaper();

            // Memory is cleared only after the cut, and this is the only multi-part print that
            // does so.
            printUtils.clearMemory();

            // Reaching this line means every write above finished, including the cut and the
            // memory clear.
            result.success(createSuccessResponse("Shift summary printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing shift summary", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Print logo from drawable resources
     * Expected Flutter call: {"resourceName": "logo"}
     */
    private void printLogo(MethodCall call, MethodChannel.Result result) {
        // Looks in drawable first and then in mipmap, defaulting to the name "logo".
        // printReceiptHeaderWithLogo searches the same two folders in the opposite order.
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            String resourceName = call.argument("resourceName");
            if (resourceName == null) {
                resourceName = "logo"; // Default to "logo"
            }

            // Get resource ID from drawable
            int resourceId = getResources().getIdentifier(
                resourceName,
                "drawable",
                getPackageName()
            );

            // Falling back to mipmap lets launcher icons be printed under their usual resource
            // name.
            if (resourceId == 0) {
                // Try mipmap if drawable not found
                resourceId = getResources().getIdentifier(
                    resourceName,
                    "mipmap",
                    getPackageName()
                );
            }

            if (resourceId == 0) {
                result.error("RESOURCE_NOT_FOUND", "Logo resource not found: " + resourceName, null);
                return;
            }

            printUtils.printLogo(this, resourceId);
            result.success(createSuccessResponse("Logo printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing logo", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Clear printer memory
     * Expected Flutter call: no arguments
     */
    private void clearMemory(MethodCall call, MethodChannel.Result result) {
        // Goes through ensurePrinterConnected like the print handlers, so clearing memory can also
        // trigger a reconnect.
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            printUtils.clearMemory();
            result.success(createSuccessResponse("Printer memory cleared successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error clearing printer memory", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Print receipt header with logo and shop name
     * Expected Flutter call: {"logoResourceName": "ic_launcher", "shopName": "My Shop"}
     */
    private void printReceiptHeaderWithLogo(MethodCall call, MethodChannel.Result result) {
        // Defaults to ic_launcher and tries mipmap before drawable. The logo and the shop name are
        // then handed to PrintUtils in one call.
        try {
            if (!ensurePrinterConnected()) {
                result.error("NOT_INITIALIZED", "პრინტერი არ არის დაკავშირებული და ხელახალი დაკავშირება ვერ მოხერხდა", null);
                return;
            }

            String logoResourceName = call.argument("logoResourceName");
            String shopName = call.argument("shopName");

            // A missing shopName is sent as an empty string, while a missing logo name falls back
            // to the app icon.
            if (logoResourceName == null) {
                logoResourceName = "ic_launcher"; // Default to app icon
            }

            // Get resource ID from mipmap (for ic_launcher) or drawable
            int resourceId = getResources().getIdentifier(
                logoResourceName,
                "mipmap",
                getPackageName()
            );

            if (resourceId == 0) {
                // Try drawable if mipmap not found
                resourceId = getResources().getIdentifier(
                    logoResourceName,
                    "drawable",
                    getPackageName()
                );
            }

            if (resourceId == 0) {
                result.error("RESOURCE_NOT_FOUND", "Logo resource not found: " + logoResourceName, null);
                return;
            }

            printUtils.printReceiptHeaderWithLogo(
                this,
                resourceId,
                shopName != null ? shopName : ""
            );

            result.success(createSuccessResponse("Receipt header with logo printed successfully"));

        } catch (Exception e) {
            Log.e(TAG, "Error printing receipt header with logo", e);
            result.error("PRINT_ERROR", e.getMessage(), null);
        }
    }

    /**
     * Shared success shape for the print handlers: a new map holding success true and the message,
     * using the same keys Dart reads from initPrinter.
     */
    private Map<String, Object> createSuccessResponse(String message) {
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("message", message);
        return response;
    }

    /**
     * Unregisters the receiver before closing the stream. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the catch absorbs it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (scanReceiver != null) {
            try {
                unregisterReceiver(scanReceiver);
                Log.d(TAG, "Scanner broadcast receiver unregistered");
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering scanner receiver", e);
            }
        }

        // Clean up printer stream
        if (printerOutputStream != null) {
            try {
                // A close failure is only logged, because the activity is already being destroyed.
                printerOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing printer stream", e);
            }
        }
    }
}
