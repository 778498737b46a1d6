/*
 * Prints a sample receipt to the given stream through PrintUtils and cuts the paper, then prints
 * three centered lines at increasing font sizes and cuts again.
 */
package com.utils;

import java.io.OutputStream;

class PrintUtilExample {
    public void printSampleGeorgianReceipt(OutputStream outputStream) {
        PrintUtils printer = new PrintUtils(outputStream);

        // Print a sample receipt with Georgian text
        printer.printReceiptHeader("ჩემი მაღაზია");
        // Each item passes name, quantity and price as strings; the three prices (2.50, 3.20,
        // 5.00) add up to the 10.70 total given to the footer.
        printer.printReceiptItem("პური", "2", "2.50");
        printer.printReceiptItem("რძე", "1", "3.20");
        printer.printReceiptItem("ყველი", "1", "5.00");
        printer.printReceiptFooter("10.70", "გმადლობთ!", "");
        // Cutting here separates the receipt from the font-size samples printed next.
        printer.cutPaper();

        // Test different font sizes with Georgian text
        printer.printFormattedText("მცირე ფონტი (16px)",
                        PrintUtils.TextAlignment.CENTER, false, PrintUtils.FontSize.SMALL)
                .feedLines(1)
                .printFormattedText("ნორმალური ფონტი (20px)",
                        PrintUtils.TextAlignment.CENTER, false, PrintUtils.FontSize.NORMAL)
                .feedLines(1)
                .printFormattedText("დიდი ფონტი (24px)",
                        PrintUtils.TextAlignment.CENTER, true, PrintUtils.FontSize.BIG)
                .feedLines(2)
                .cutPaper();
    }
}
