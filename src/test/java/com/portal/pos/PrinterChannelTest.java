package com.portal.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The printer jobs, each called on its channel as the app calls them, checked on the printer file's bytes. */
@RunWith(RobolectricTestRunner.class)
public class PrinterChannelTest {
    private static final String PRINTER = "com.portal.pos_printer/print";
    private static final String CUT = "\u001dV\u0000";
    private static final String LINE = "--------------------------------\n";
    /** clearMemory: ESC @, left, bold off, font A, default line spacing, CAN, three feeds. */
    private static final String CLEAR = "\u001b@\u001ba\u0000\u001bE\u0000\u001bM\u0000\u001b2\u0018\n\n\n";
    /** The centered default logo: a raster 15 bytes (120 dots) wide and 48 rows high. */
    private static final String LOGO = "\u001ba\u0001" + raster(15, 48);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BinaryMessenger messenger;
    private File printerFile;

    @Before
    public void startApp() throws Exception {
        messenger = Robolectric.buildActivity(MainActivity.class).setup().get()
                .getFlutterEngine().getDartExecutor().getBinaryMessenger();
        printerFile = folder.newFile("printer");
    }

    private String call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return DartSideExample.reply(messenger, PRINTER, method, arguments);
    }

    private void connect() {
        assertTrue(call("initPrinter", "printerPath", printerFile.getPath()).contains("success=true"));
    }

    /** What reached the printer since initPrinter's ESC @, as ISO-8859-1 text so that each byte is one char. */
    private String printed() throws Exception {
        String all = new String(Files.readAllBytes(printerFile.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(all.startsWith("\u001b@"));
        return all.substring(2);
    }

    /** The GS v 0 header of a raster with this many bytes a row and rows. */
    private static String raster(int byteWidth, int height) {
        return "\u001dv0\u0000" + (char) byteWidth + "\u0000" + (char) height + "\u0000";
    }

    @Test
    public void connectsAndAnswersNotInitializedBefore() throws Exception {
        assertTrue(call("printText", "text", "x").startsWith("error NOT_INITIALIZED"));
        assertTrue(call("checkPrinterStatus").contains("connected=false"));
        connect();
        assertTrue(call("checkPrinterStatus").contains("connected=true"));
        assertEquals("", printed());
        assertTrue(printerFile.delete());
        assertTrue(call("printText", "text", "x").startsWith("error NOT_INITIALIZED"));
        assertTrue(printerFile.createNewFile());
        assertTrue(call("printText", "text", "x").contains("success=true"));
        assertEquals("x", printed());
    }

    @Test
    public void printsText() throws Exception {
        connect();
        assertTrue(call("printText", "text", "Hello\n").contains("success=true"));
        assertTrue(call("printText").startsWith("error INVALID_ARGUMENT"));
        assertEquals("Hello\n", printed());
    }

    @Test
    public void printsFormattedText() throws Exception {
        connect();
        call("printFormattedText", "text", "Total\n", "alignment", "right", "bold", true, "fontSize", "small");
        call("printFormattedText", "text", "ჯამი", "alignment", "center");
        String printed = printed();
        assertTrue(printed.startsWith("\u001ba\u0002\u001bE\u0001\u001bM\u0001Total\n"
                + "\u001ba\u0001\u001bE\u0000\u001bM\u0000" + "\u001dv0\u0000"));
    }

    @Test
    public void printsGeorgianTextAsImage() throws Exception {
        connect();
        call("printGeorgianText", "text", "გამარჯობა");
        String small = printed();
        call("printGeorgianTextAsBitmap", "text", "გამარჯობა", "textSize", 40, "bold", true);
        String big = printed().substring(small.length());
        String headWide = "\u001dv0\u0000" + (char) 48 + "\u0000"; // a raster 48 bytes (384 dots) wide
        for (String image : new String[] {small, big}) {
            assertTrue(image.startsWith(headWide));
            long black = image.substring(8, image.length() - 1).chars().filter(b -> b != 0).count();
            assertTrue("glyphs drawn on white: " + black, black > 20 && black < image.length() / 4);
        }
        assertTrue(big.length() > small.length());
        call("printGeorgianText", "text", "გამარჯობა ".repeat(6)); // wider than the head: scaled down to it
        assertTrue(printed().substring(small.length() + big.length()).startsWith(headWide));
    }

    @Test
    public void printsReceipt() throws Exception {
        connect();
        Map<String, Object> receipt = new HashMap<>();
        receipt.put("header", Collections.singletonMap("shopName", "Corner Shop"));
        Map<String, String> item = new HashMap<>();
        item.put("name", "Bread");
        item.put("quantity", "2");
        item.put("price", "2.50");
        receipt.put("items", Collections.singletonList(item));
        Map<String, String> footer = new HashMap<>();
        footer.put("total", "2.50");
        footer.put("thankYouMessage", "Thanks");
        receipt.put("footer", footer);
        assertTrue(call("printReceipt", "receiptData", receipt).contains("success=true"));
        String printed = printed();
        assertTrue(printed.startsWith("\u001b@\u001ba\u0001\u001bE\u0001\u001bM\u0000Corner Shop"));
        assertTrue(printed.contains("Bread                    2     2.50\n"));
        assertTrue(printed.endsWith("Thanks\n" + LINE + "\n\n\n" + CUT));
    }

    @Test
    public void printsImageAndRefusesUndecodableBytes() throws Exception {
        connect();
        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(call("printBitmap", "imageBytes", png.toByteArray()).contains("success=true"));
        assertTrue(call("printBitmap", "imageBytes", new byte[] {1, 2, 3}).startsWith("error INVALID_IMAGE"));
        assertEquals(raster(2, 2) + "\u0080\u0000\u0000\u0000\n", printed());
    }

    @Test
    public void printsLogoAndHeaderWithLogo() throws Exception {
        connect();
        assertTrue(call("printLogo").contains("success=true"));
        assertTrue(call("printLogo", "resourceName", "missing").startsWith("error RESOURCE_NOT_FOUND"));
        String logo = printed();
        assertTrue(logo.startsWith(LOGO));
        call("printReceiptHeaderWithLogo", "shopName", "Corner Shop");
        String header = printed().substring(logo.length());
        assertTrue(header.startsWith("\u001b@\u001ba\u0001" + raster(6, 48)));
        assertTrue(header.contains("Corner Shop\n" + LINE));
    }

    @Test
    public void testPrintPrintsLogoReceiptAndCuts() throws Exception {
        connect();
        assertTrue(call("testPrint").contains("success=true"));
        String printed = printed();
        assertTrue(printed.startsWith(LOGO));
        assertTrue(printed.endsWith(LINE + "\n\n\n" + CUT));
    }

    @Test
    public void printsFuelVoucher() throws Exception {
        connect();
        assertTrue(call("printFuelVoucherReceipt", "dateTime", "2026-12-15 10:00", "stationName", "Vake",
                "voucherCode", "V-1001", "terminalNumber", "T1", "fuelType", "Diesel", "liters", "20",
                "price", "60.00").contains("success=true"));
        String printed = printed();
        assertTrue(printed.startsWith(LOGO));
        assertTrue(printed.endsWith("\n\n\n\n\n" + CUT));
    }

    @Test
    public void printsShiftSummary() throws Exception {
        connect();
        Map<String, String> diesel = new HashMap<>();
        diesel.put("fuelTypeName", "Diesel");
        diesel.put("totalLiters", "100");
        assertTrue(call("printShiftSummary", "shiftId", 7, "branchName", "Vake", "status", "closed",
                "totalLiters", "100", "transactionCount", 3, "fuelTypeSummaries", Arrays.asList(diesel))
                .contains("success=true"));
        String printed = printed();
        assertTrue(printed.startsWith("\u001ba\u0001\u001bE\u0001\u001bM\u0000" + "\u001dv0\u0000"));
        assertTrue(printed.endsWith(LINE + "\n\n\n" + CUT + CLEAR));
    }

    @Test
    public void feedsPrintsLineCutsAndClears() throws Exception {
        connect();
        call("feedLines", "lines", 2);
        call("printLine");
        call("cutPaper");
        call("clearMemory");
        assertEquals("\n\n" + LINE + CUT + CLEAR, printed());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        for (String channel : DartSideExample.CHANNELS) {
            assertEquals("not implemented", DartSideExample.reply(messenger, channel, "unknown", null));
        }
    }
}
