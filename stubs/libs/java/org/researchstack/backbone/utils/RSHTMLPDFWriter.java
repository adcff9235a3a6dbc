// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.utils;

import android.content.Context;
import android.text.Html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The consent PDF of a task: written by ConsentViewTaskActivity, read by the app's uploader.
 * The PDF is written by hand (Helvetica text on Letter pages): android.graphics.pdf needs native
 * code that Robolectric lacks.
 */
public class RSHTMLPDFWriter {
    private static final int LINE_CHARS = 90;
    private static final int LINES_PER_PAGE = 50;

    public static String getPDFPath(Context context, String taskId) {
        return new File(context.getFilesDir(), "consent_" + taskId + ".pdf").getAbsolutePath();
    }

    /** Writes the text of the HTML, wrapped at word boundaries, to getPDFPath(context, taskId). */
    public static void writePDF(Context context, String taskId, String html) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String paragraph : Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().split("\n")) {
            String rest = paragraph.trim();
            do {
                int end = rest.length() <= LINE_CHARS ? rest.length() : rest.lastIndexOf(' ', LINE_CHARS);
                end = end > 0 ? end : Math.min(rest.length(), LINE_CHARS);
                lines.add(rest.substring(0, end));
                rest = rest.substring(end).trim();
            } while (!rest.isEmpty());
        }
        int pages = (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder content = new StringBuilder("BT /F1 11 Tf 14 TL 48 744 Td\n");
            for (String line : lines.subList(i * LINES_PER_PAGE, Math.min(lines.size(), (i + 1) * LINES_PER_PAGE))) {
                content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        // One byte per character (ISO-8859-1), so string lengths are byte offsets.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        try (OutputStream out = new FileOutputStream(getPDFPath(context, taskId))) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
