package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The rules the printer jobs rest on, checked on the bytes PrintUtils writes to its stream. */
@RunWith(RobolectricTestRunner.class)
public class PrintUtilsTest {
    private static final String LINE = "--------------------------------\n";
    private static final String PLAIN_LEFT = "\u001ba\u0000\u001bE\u0000\u001bM\u0000";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintUtils printer = new PrintUtils(out);

    private String printed() {
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void itemLineHasFixedColumnsAndCutsLongNames() {
        printer.printReceiptItem("Bread", "2", "2.50");
        printer.printReceiptItem("Sparkling mineral water", "12", "1234.50");
        assertEquals(PLAIN_LEFT + "Bread                    2     2.50\n"
                + PLAIN_LEFT + "Sparkling mineral...    12  1234.50\n", printed());
    }

    @Test
    public void numericTextIsUtf8WhateverTheEncoding() {
        printer.setEncoding("UTF-16BE").printText("12.50").printText("ab");
        assertEquals("12.50\u0000a\u0000b", printed());
    }

    @Test
    public void footerSkipsEmptyLines() {
        printer.printReceiptFooter("", "Thanks", null);
        assertEquals(LINE + "\u001ba\u0001\u001bE\u0000\u001bM\u0001Thanks\n" + LINE + "\n\n\n", printed());
    }

    @Test
    public void bitmapRowsPackLeftmostPixelHighAndRoundUpToBytes() {
        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(7, 0, Color.DKGRAY);
        image.setPixel(9, 1, Color.BLACK);
        image.setPixel(1, 1, Color.LTGRAY);
        printer.printBitmap(image);
        assertEquals("\u001dv0\u0000\u0002\u0000\u0002\u0000" + "\u0081\u0000" + "\u0000\u0040" + "\n", printed());
    }

    @Test
    public void clearMemoryResetsThenCancelsThenFeeds() {
        printer.clearMemory();
        assertEquals("\u001b@" + PLAIN_LEFT + "\u001b2\u0018\n\n\n", printed());
    }

    @Test
    public void sampleGeorgianReceiptPrintsAsImagesInGrowingSizes() {
        new PrintUtilExample().printSampleGeorgianReceipt(out);
        List<Integer> heights = new ArrayList<>();
        String printed = printed();
        StringBuilder text = new StringBuilder();
        int at = 0;
        for (int image; (image = printed.indexOf("\u001dv0\u0000", at)) >= 0; ) {
            int height = printed.charAt(image + 6) | printed.charAt(image + 7) << 8;
            heights.add(height);
            text.append(printed, at, image).append("[image]");
            at = image + 8 + (printed.charAt(image + 4) | printed.charAt(image + 5) << 8) * height;
        }
        text.append(printed.substring(at));
        String center = "\u001ba\u0001\u001bE\u0000";
        assertEquals("\u001b@\u001ba\u0001\u001bE\u0001\u001bM\u0000[image]\n" + LINE + "\n"
                + (PLAIN_LEFT + "[image]\n").repeat(3)
                + LINE + "\u001ba\u0002\u001bE\u0001\u001bM\u0000[image]\n\n"
                + center + "\u001bM\u0001[image]\n" + LINE + "\n\n\n\u001dV\u0000"
                + center + "\u001bM\u0001[image]\n\n" + center + "\u001bM\u0000[image]\n\n"
                + "\u001ba\u0001\u001bE\u0001\u001bM\u0000[image]\n\n\n\u001dV\u0000", text.toString());
        List<Integer> samples = heights.subList(heights.size() - 3, heights.size());
        assertTrue(samples.toString(), samples.get(0) <= samples.get(1) && samples.get(1) < samples.get(2));
    }
}
