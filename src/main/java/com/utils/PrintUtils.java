package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ESC/POS commands and text to a stream it does not own and never closes. Every public
 * method catches its own failures, logs them and returns this, so a chain keeps going after a
 * failed step and the caller never sees the error.
 */
public class PrintUtils {
    private static final String TAG = "PrintUtils";

    // Character encoding options
    private static final String ENCODING_CP866 = "CP866";      // Cyrillic codepage
    private static final String ENCODING_WINDOWS_1251 = "windows-1251"; // Windows Cyrillic
    private static final String ENCODING_ASCII = "US-ASCII";   // ASCII for Latin characters
    private static final String ENCODING_UTF8 = "UTF-8";       // UTF-8 for Georgian

    // ESC/POS Command constants
    private static final byte[] ESC = new byte[] { 0x1B };
    private static final byte[] INIT = new byte[] { 0x1B, 0x40 };
    private static final byte[] SELECT_FONT_A = new byte[] { 0x1B, 0x4D, 0x00 };
    private static final byte[] SELECT_FONT_B = new byte[] { 0x1B, 0x4D, 0x01 };
    private static final byte[] BOLD_ON = new byte[] { 0x1B, 0x45, 0x01 };
    private static final byte[] BOLD_OFF = new byte[] { 0x1B, 0x45, 0x00 };
    private static final byte[] ALIGN_LEFT = new byte[] { 0x1B, 0x61, 0x00 };
    private static final byte[] ALIGN_CENTER = new byte[] { 0x1B, 0x61, 0x01 };
    private static final byte[] ALIGN_RIGHT = new byte[] { 0x1B, 0x61, 0x02 };
    private static final byte[] LINE_FEED = new byte[] { 0x0A };
    private static final byte[] CUT_PAPER = new byte[] { 0x1D, 0x56, 0x00 };
    private static final byte[] SET_LINE_SPACING = new byte[] { 0x1B, 0x33 };

    private OutputStream outputStream;
    /**
     * The name is checked only when printText encodes, so a bad value passed to setEncoding shows
     * up later as a logged error with nothing printed.
     */
    private String encoding = ENCODING_UTF8; // UTF-8 by default

    public enum TextAlignment {
        LEFT, CENTER, RIGHT
    }

    public enum FontSize {
        SMALL, NORMAL, BIG
    }

    public PrintUtils(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public PrintUtils init() {
        try {
            outputStream.write(INIT);
            outputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing printer", e);
        }
        return this;
    }

    /**
     * Not validated here. An unknown charset name makes each later non-numeric printText log an
     * exception and print nothing.
     */
    public PrintUtils setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * Fixed at size 20, not bold, centered and 384 dots wide.
     */
    public PrintUtils printGeorgianText(String text) {
        return printGeorgianTextAsBitmap(text, 20, false);
    }

    public PrintUtils printText(String text) {
        try {
            // Null text throws inside the try, so it is only logged.
            String encodingToUse = encoding;
            
            // For numeric text, always use UTF-8
            if (isNumericText(text)) {
                // Every character the pattern accepts is ASCII, so UTF-8 gives the same bytes as
                // ASCII. The empty string does not match and uses the configured encoding.
                encodingToUse = ENCODING_UTF8;
            }
            
            Log.d(TAG, "Using encoding '" + encodingToUse + "' for text: " + text);
            
            byte[] textBytes = text.getBytes(encodingToUse);
            outputStream.write(textBytes);
            outputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Error printing text: " + text, e);
        }
        return this;
    }
    
    public PrintUtils printFormattedText(String text, TextAlignment alignment, boolean bold, FontSize size) {
        try {
            // A null alignment or size throws here before any text is written. The exception is
            // caught below and nothing prints.
            switch (alignment) {
                case LEFT:
                    outputStream.write(ALIGN_LEFT);
                    break;
                case CENTER:
                    outputStream.write(ALIGN_CENTER);
                    break;
                case RIGHT:
                    outputStream.write(ALIGN_RIGHT);
                    break;
            }

            // The commands written here stay active on the printer for later output. A caller that
            // wants plain text afterwards has to send its own reset.
            if (bold) {
                outputStream.write(BOLD_ON);
            } else {
                outputStream.write(BOLD_OFF);
            }

            switch (size) {
                case SMALL:
                    outputStream.write(SELECT_FONT_B);
                    break;
                case NORMAL:
                    outputStream.write(SELECT_FONT_A);
                    break;
                // BIG sends the same font command as NORMAL. The only difference is the bitmap
                // size for Georgian text.
                case BIG:
                    outputStream.write(SELECT_FONT_A);
                    break;
            }

            Log.d(TAG,"Printing text: " + text);
            Log.d(TAG,"containsGeorgianCharacters(text): " + containsGeorgianCharacters(text));

            if (containsGeorgianCharacters(text)) {
                // 18 applies to SMALL.
                int textSize = 18;
                switch (size) {
                    case NORMAL: textSize = 20; break;
                    case BIG: textSize = 24; break;
                }
                // The whole line, including any Latin part, is drawn as an image. Alignment is
                // baked into the image position, and the font and bold commands above have no
                // effect on it.
                printGeorgianTextAsBitmap(text, textSize, bold, alignment);
            } else {
                printText(text);
            }

            outputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Error printing formatted text", e);
        }
        return this;
    }

    public Bitmap createGeorgianTextBitmap(String text, int width, int fontSize, boolean bold) {
        // defaults to center alignment
        return createGeorgianTextBitmap(text, width, fontSize, bold, TextAlignment.CENTER);
    }
    
    public Bitmap createGeorgianTextBitmap(String text, int width, int fontSize, boolean bold, TextAlignment alignment) {
        Log.d(TAG, "Creating Georgian text bitmap: '" + text + "' size=" + fontSize + " bold=" + bold + " alignment=" + alignment);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The measured width is truncated to an int, so the drawn text can be up to one pixel
        // wider than this.
        int textWidth = (int)paint.measureText(text);
        int textHeight = (int)(fontMetrics.bottom - fontMetrics.top);

        Log.d(TAG, "Text measurements: width=" + textWidth + " height=" + textHeight);

        // at least the requested width, with margins around the text; a wider one is scaled down
        // to the requested width below
        int bmpWidth  = Math.max(width, textWidth + 20);
        // Height is at least 40. A 30-pixel text gives 45, which leaves 10 above and 5 below the
        // text.
        int bmpHeight = Math.max(textHeight + 15, 40);
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // white background
        canvas.drawColor(Color.WHITE);

        // calculate x based on alignment
        float x;
        switch (alignment) {
            case LEFT:
                x = 20f;
                break;
            case RIGHT:
                // If the text forced the bitmap wider, this is still 20 from the right edge
                // before the scaling below, because bmpWidth is textWidth + 20 or more.
                x = bmpWidth - textWidth - 20f;
                break;
            case CENTER:
            default:
                x = (bmpWidth - textWidth) / 2f;
                break;
        }

        // fontMetrics.top is negative, so this puts the highest glyph point 10 pixels below the
        // top edge.
        float y = -fontMetrics.top + 10f;
        canvas.drawText(text, x, y, paint);

        Log.d(TAG, "Created bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " at position (" + x + "," + y + ") with alignment " + alignment);

        // A line wider than the requested width (the print head's 384 dots) would be clipped, so
        // it is scaled down to that width.
        if (bmpWidth > width) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.round(bmpHeight * ((float) width / bmpWidth)), true);
        }
        return bitmap;
    }

    public PrintUtils printBitmap(Bitmap bitmap) {
        try {
            Log.d(TAG, "Printing bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            // After this every pixel is pure black or white, so testing only the red channel below
            // is enough.
            bitmap = convertToMonochrome(bitmap);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Log.d(TAG, "Monochrome bitmap: " + width + "x" + height);

            // GS v 0 raster image in normal mode. The width is followed by the height, each as a
            // low byte then a high byte.
            byte[] imageCmd = new byte[] { 0x1D, 0x76, 0x30, 0x00 };
            // Rounds up to whole bytes. For example, 384 gives 48 and 100 gives 13, with the last
            // 4 bits of each row left as 0 (white).
            int byteWidth = (width + 7) / 8;

            outputStream.write(imageCmd[0]);
            outputStream.write(imageCmd[1]);
            outputStream.write(imageCmd[2]);
            outputStream.write(imageCmd[3]);
            outputStream.write(byteWidth & 0xFF);
            outputStream.write((byteWidth >> 8) & 0xFF);
            outputStream.write(height & 0xFF);
            outputStream.write((height >> 8) & 0xFF);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x += 8) {
                    int bitmapByte = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if (x + bit < width) {
                            int pixel = bitmap.getPixel(x + bit, y);
                            if (Color.red(pixel) < 128) {
                                // The leftmost pixel goes in the most significant bit. A set bit
                                // prints a black dot.
                                bitmapByte |= (1 << (7 - bit));
                            }
                        }
                    }
                    outputStream.write(bitmapByte);
                }
            }

            // Moves the paper past the image so that following text starts below it.
            outputStream.write(LINE_FEED);
            outputStream.flush();
            Log.d(TAG, "Bitmap printed successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error printing bitmap", e);
        }
        return this;
    }

    public PrintUtils printCenteredBitmap(Bitmap bitmap) {
        try {
            Log.d(TAG, "Printing centered bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            
            // Standard thermal printer width (adjust if your printer has different width)
            final int PRINTER_WIDTH = 384;
            
            // If the bitmap is already wider than printer width, just print it normally
            if (bitmap.getWidth() >= PRINTER_WIDTH) {
                return printBitmap(bitmap);
            }
            
            // Calculate padding needed to center the image
            int padding = (PRINTER_WIDTH - bitmap.getWidth()) / 2;
            
            // Create a new bitmap with printer width
            Bitmap centeredBitmap = Bitmap.createBitmap(
                PRINTER_WIDTH,
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888
            );
            
            Canvas canvas = new Canvas(centeredBitmap);
            canvas.drawColor(Color.WHITE); // White background
            
            // Draw the original bitmap centered
            canvas.drawBitmap(bitmap, padding, 0, null);
            
            Log.d(TAG, "Created centered bitmap: " + centeredBitmap.getWidth() + "x" + centeredBitmap.getHeight() + 
                  " with logo at x=" + padding);
            
            // Print the centered bitmap
            return printBitmap(centeredBitmap);
        } catch (Exception e) {
            Log.e(TAG, "Error printing centered bitmap", e);
            // A failure here prints the image without padding. If the bitmap itself is the
            // problem, printBitmap logs the same failure again.
            return printBitmap(bitmap); // Fall back to regular printing in case of error
        }
    }


    public PrintUtils printGeorgianTextAsBitmap(String text, int fontSize, boolean bold) {
        // default center alignment
        return printBitmap(createGeorgianTextBitmap(text, 384, fontSize, bold, TextAlignment.CENTER));
    }

    public PrintUtils printGeorgianTextAsBitmap(String text, int fontSize, boolean bold, TextAlignment alignment) {
        return printBitmap(createGeorgianTextBitmap(text, 384, fontSize, bold, alignment));
    }


    public PrintUtils printLine() {
        return printText("--------------------------------\n");
    }

    /**
     * Loads and prints a logo from resources
     * 
     * @param context Context to access resources
     * @param resourceId The logo resource ID (e.g. R.drawable.logo)
     * @return This PrintUtils instance for method chaining
     */
    public PrintUtils printLogo(Context context, int resourceId) {
        try {
            // Load the logo as a bitmap - use BitmapFactory options to maintain original size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the resource's pixel size instead of scaling for screen density, so the
            // size limits below apply to real pixels.
            options.inScaled = false; // Prevent scaling based on density
            
            Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            
            if (logoBitmap != null) {
                // Get original dimensions
                int originalWidth = logoBitmap.getWidth();
                int originalHeight = logoBitmap.getHeight();
                
                // Calculate new dimensions while preserving aspect ratio
                float aspectRatio = (float) originalWidth / originalHeight;
                
                int newWidth;
                int newHeight;
                
                if (aspectRatio > 1) {
                    // Landscape orientation
                    newWidth = Math.min(originalWidth, 300);  // width up to 300px
                    // For example, 600x200 gives a ratio of 3 and becomes 300x100. A very flat
                    // image such as 1000x2 gets a height of 0, so createScaledBitmap throws and
                    // the logo is skipped with a logged error.
                    newHeight = (int)(newWidth / aspectRatio);
                } else {
                    // Portrait or square orientation
                    newHeight = Math.min(originalHeight, 100);  // height up to 100px
                    // For example, 200x400 gives a ratio of 0.5 and becomes 50x100.
                    newWidth = (int)(newHeight * aspectRatio);
                }
                
                // Scale the logo to the calculated size
                Bitmap scaledLogo = Bitmap.createScaledBitmap(logoBitmap, newWidth, newHeight, true);
                
                // Check if the bitmap needs to be scaled to fit printer width
                if (scaledLogo.getWidth() > 384) {
                    // Scale down to fit printer width
                    int printerHeight = Math.round(384 * ((float) scaledLogo.getHeight() / scaledLogo.getWidth()));
                    scaledLogo = Bitmap.createScaledBitmap(scaledLogo, 384, printerHeight, true);
                    Log.d(TAG, "Scaled down bitmap to fit printer width: " + scaledLogo.getWidth() + "x" + scaledLogo.getHeight());
                }

                // Center the logo
                Log.d(TAG, "Printing centered logo: " + scaledLogo.getWidth() + "x" + scaledLogo.getHeight() +
                        " (original: " + originalWidth + "x" + originalHeight + ", ratio: " + aspectRatio + ")");
                
                // Set alignment to center and print
                printCenteredBitmapLogo(scaledLogo);
                
                // Add some spacing after logo
                feedLines(1);
            } else {
                Log.e(TAG, "Could not load logo from resource ID: " + resourceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error printing logo", e);
        }
        
        return this;
    }
    
    /**
     * Prints a logo bitmap on the thermal printer with center alignment
     * 
     * @param logoBitmap The bitmap to print, already scaled to appropriate dimensions
     */
    private void printCenteredBitmapLogo(Bitmap logoBitmap) {
        try {
            // Don't create a new full-width bitmap, just print the logo directly
            // The printer will handle the centering
            
            // Set alignment to center using ESC/POS commands
            outputStream.write(ALIGN_CENTER);
            
            // Print the bitmap directly without creating a full-width wrapper
            printBitmap(logoBitmap);
            
            // Ensure proper flushing
            outputStream.flush();
            
            // No need to reset alignment here as it will be set by calling methods
        } catch (IOException e) {
            Log.e(TAG, "Error printing centered bitmap logo", e);
        }
    }
    
    /**
     * Prints a logo followed by receipt header
     */
    public PrintUtils printReceiptHeaderWithLogo(Context context, int logoResourceId, String headerText) {
        // init comes first so that state from an earlier job, such as alignment or bold, cannot
        // carry into the header.
        return init()
            .printLogo(context, logoResourceId)
            .printFormattedText(headerText + "\n", TextAlignment.CENTER, true, FontSize.NORMAL)
            .printLine()
            .feedLines(1);
    }
    
    public PrintUtils printReceiptHeader(String headerText) {
        return init()
            .printFormattedText(headerText, TextAlignment.CENTER, true, FontSize.NORMAL)
            .printLine()
            .feedLines(1);
    }

    public PrintUtils printReceiptItem(String name, String quantity, String price) {
        StringBuilder line = new StringBuilder();

        // Format with fixed width columns
        line.append(String.format("%-20s ", truncateString(name, 20))); // Name: 20 chars
        // Quantity and price are padded but not truncated, so longer values push the line past its
        // 35 columns (20+1+5+1+8).
        line.append(String.format("%5s ", quantity)); // Quantity: 5 chars
        line.append(String.format("%8s", price)); // Price: 8 chars

        return printFormattedText(line.toString() + "\n", TextAlignment.LEFT, false, FontSize.NORMAL);
    }

    public PrintUtils printReceiptFooter(String footerText1, String footerText2, String footerText3) {
        try {
            printLine();
            
            // Each footer line is skipped when it is null or empty. The separators and the 3-line
            // feed are always printed.
            if (footerText1 != null && !footerText1.isEmpty()) {
                // The label is Georgian, so this line is always printed as a bitmap. That bitmap
                // ends with a line feed, and feedLines adds a blank line after it.
                printFormattedText("კოდი: " + footerText1, TextAlignment.RIGHT, true, FontSize.NORMAL);
                feedLines(1);
            }

            if (footerText2 != null && !footerText2.isEmpty()) {
                printFormattedText(footerText2 + "\n", TextAlignment.CENTER, false, FontSize.SMALL);
            }

            if (footerText3 != null && !footerText3.isEmpty()) {
                printFormattedText(footerText3 + "\n", TextAlignment.CENTER, false, FontSize.SMALL);
            }

            printLine();
            feedLines(3);

            return this;
        } catch (Exception e) {
            Log.e(TAG, "Error printing receipt footer", e);
            return this;
        }
    }

    public PrintUtils feedLines(int lines) {
        try {
            for (int i = 0; i < lines; i++) {
                outputStream.write(LINE_FEED);
            }
            outputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Error feeding lines", e);
        }
        return this;
    }

    public PrintUtils cutPaper() {
        try {
            outputStream.write(CUT_PAPER);
            outputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "Error cutting paper", e);
        }
        return this;
    }

    private boolean containsGeorgianCharacters(String text) {
        // Georgian Unicode range
        return text.chars().anyMatch(ch -> ch >= 0x10A0 && ch <= 0x10FF);
    }

    private boolean isNumericText(String text) {
        // Simple check for numeric text including common number separators
        return text.matches("[0-9\\s\\-\\+\\(\\)\\.]+");
    }

    private String truncateString(String str, int maxLength) {
        if (str.length() <= maxLength) {
            return str;
        }
        // Keeps maxLength characters in total. For example, 25 characters with a limit of 20 give
        // 17 characters plus "...". A limit below 3 would throw.
        return str.substring(0, maxLength - 3) + "...";
    }

    private Bitmap convertToMonochrome(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int c = original.getPixel(x, y);
                // Alpha is ignored, so a transparent pixel is judged only by its stored RGB
                // values.
                int avg = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
                out.setPixel(x, y, avg < 128 ? Color.BLACK : Color.WHITE);
            }
        }
        return out;
    }

    
    /**
     * Clears the printer's memory buffer and resets all settings
     */
    public PrintUtils clearMemory() {
        try {
            Log.d(TAG, "Clearing printer memory and resetting state");
            
            // Reset printer to initial state
            outputStream.write(INIT);
            
            // Reset other important settings that might persist between print jobs
            outputStream.write(ALIGN_LEFT);  // Reset alignment
            outputStream.write(BOLD_OFF);    // Reset bold
            outputStream.write(SELECT_FONT_A); // Reset font
            
            // Set line spacing to default if supported
            byte[] lineSpacing = new byte[]{0x1B, 0x32};
            // ESC 2 selects the default line spacing.
            outputStream.write(lineSpacing);
            
            // Clear any pending data
            byte[] clearBuffer = new byte[]{0x18}; // Cancel command (CAN)
            // CAN (0x18) is sent after the settings above, so those settings have already been
            // applied by the time it is written.
            outputStream.write(clearBuffer);
            
            // Send a few line feeds to ensure any buffered content is processed
            feedLines(3);
            
            // Flush to ensure commands are sent
            outputStream.flush();
            
            Log.d(TAG, "Printer memory cleared successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error clearing printer memory", e);
        }
        
        return this;
    }

}
