// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (on-device text recognition). It really reads
// the pixels it is given, but only one kind of print: dark 5x7 dot-matrix glyphs (GLYPHS, drawn at any whole
// scale) on a light background. It finds text lines as bands of rows with dark pixels, cuts glyphs at blank
// columns, and matches each glyph against the font; the line confidence is the share of matching cells.
// GLYPHS holds Latin capitals, digits and a few signs; the Devanagari client has no glyphs of its script here,
// so it reads no text.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer implements Closeable {
    /** The 5x7 font: 7 rows of 5 cells, '#' = dark. */
    public static final Map<Character, String[]> GLYPHS = new LinkedHashMap<>();

    static {
        glyph('0', " ### ", "#   #", "#  ##", "# # #", "##  #", "#   #", " ### ");
        glyph('1', "  #  ", " ##  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### ");
        glyph('2', " ### ", "#   #", "    #", "   # ", "  #  ", " #   ", "#####");
        glyph('3', "#####", "   # ", "  #  ", "   # ", "    #", "#   #", " ### ");
        glyph('4', "   # ", "  ## ", " # # ", "#  # ", "#####", "   # ", "   # ");
        glyph('5', "#####", "#    ", "#### ", "    #", "    #", "#   #", " ### ");
        glyph('6', "  ## ", " #   ", "#    ", "#### ", "#   #", "#   #", " ### ");
        glyph('7', "#####", "    #", "   # ", "  #  ", " #   ", " #   ", " #   ");
        glyph('8', " ### ", "#   #", "#   #", " ### ", "#   #", "#   #", " ### ");
        glyph('9', " ### ", "#   #", "#   #", " ####", "    #", "   # ", " ##  ");
        glyph('A', " ### ", "#   #", "#   #", "#####", "#   #", "#   #", "#   #");
        glyph('B', "#### ", "#   #", "#   #", "#### ", "#   #", "#   #", "#### ");
        glyph('C', " ### ", "#   #", "#    ", "#    ", "#    ", "#   #", " ### ");
        glyph('D', "###  ", "#  # ", "#   #", "#   #", "#   #", "#  # ", "###  ");
        glyph('E', "#####", "#    ", "#    ", "#### ", "#    ", "#    ", "#####");
        glyph('F', "#####", "#    ", "#    ", "#### ", "#    ", "#    ", "#    ");
        glyph('G', " ### ", "#   #", "#    ", "# ###", "#   #", "#   #", " ####");
        glyph('H', "#   #", "#   #", "#   #", "#####", "#   #", "#   #", "#   #");
        glyph('I', " ### ", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", " ### ");
        glyph('J', "  ###", "   # ", "   # ", "   # ", "   # ", "#  # ", " ##  ");
        glyph('K', "#   #", "#  # ", "# #  ", "##   ", "# #  ", "#  # ", "#   #");
        glyph('L', "#    ", "#    ", "#    ", "#    ", "#    ", "#    ", "#####");
        glyph('M', "#   #", "## ##", "# # #", "# # #", "#   #", "#   #", "#   #");
        glyph('N', "#   #", "#   #", "##  #", "# # #", "#  ##", "#   #", "#   #");
        glyph('O', " ### ", "#   #", "#   #", "#   #", "#   #", "#   #", " ### ");
        glyph('P', "#### ", "#   #", "#   #", "#### ", "#    ", "#    ", "#    ");
        glyph('Q', " ### ", "#   #", "#   #", "#   #", "# # #", "#  # ", " ## #");
        glyph('R', "#### ", "#   #", "#   #", "#### ", "# #  ", "#  # ", "#   #");
        glyph('S', " ####", "#    ", "#    ", " ### ", "    #", "    #", "#### ");
        glyph('T', "#####", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ", "  #  ");
        glyph('U', "#   #", "#   #", "#   #", "#   #", "#   #", "#   #", " ### ");
        glyph('V', "#   #", "#   #", "#   #", "#   #", "#   #", " # # ", "  #  ");
        glyph('W', "#   #", "#   #", "#   #", "# # #", "# # #", "# # #", " # # ");
        glyph('X', "#   #", "#   #", " # # ", "  #  ", " # # ", "#   #", "#   #");
        glyph('Y', "#   #", "#   #", " # # ", "  #  ", "  #  ", "  #  ", "  #  ");
        glyph('Z', "#####", "    #", "   # ", "  #  ", " #   ", "#    ", "#####");
        glyph('+', "     ", "  #  ", "  #  ", "#####", "  #  ", "  #  ", "     ");
        glyph('-', "     ", "     ", "     ", "#####", "     ", "     ", "     ");
        glyph('.', "     ", "     ", "     ", "     ", "     ", " ##  ", " ##  ");
        glyph(':', "     ", " ##  ", " ##  ", "     ", " ##  ", " ##  ", "     ");
        glyph('@', " ### ", "#   #", "# ###", "# # #", "# ###", "#    ", " ####");
        glyph('/', "     ", "    #", "   # ", "  #  ", " #   ", "#    ", "     ");
    }

    private static void glyph(char c, String... rows) {
        GLYPHS.put(c, rows);
    }

    private final String script;
    private volatile boolean closed;

    TextRecognizer(String script) {
        this.script = script;
    }

    /** Reads the image; blocking, like awaiting ML Kit's task. */
    public Text process(InputImage image) {
        if (closed) throw new IllegalStateException("text recognizer is closed");
        int rot = image.getRotationDegrees();
        int w = image.getWidth();
        int h = image.getHeight();
        int uw = rot % 180 == 0 ? w : h;
        int uh = rot % 180 == 0 ? h : w;
        // upright luma plane, turned clockwise by the rotation
        int[] luma = new int[uw * uh];
        byte[] y = image.getByteArray();
        int min = 255, max = 0;
        for (int r = 0; r < uh; r++) {
            for (int c = 0; c < uw; c++) {
                int sx, sy;
                if (rot == 90) { sx = r; sy = h - 1 - c; }
                else if (rot == 180) { sx = w - 1 - c; sy = h - 1 - r; }
                else if (rot == 270) { sx = w - 1 - r; sy = c; }
                else { sx = c; sy = r; }
                int v = y[sy * w + sx] & 0xff;
                luma[r * uw + c] = v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        // Text is read only when the client's script is "Latn" and the image's luma spans at least
        // 64 levels; any other case gives empty text with no blocks, whereas ML Kit's non-Latin
        // clients also read Latin characters.
        if (max - min >= 64 && "Latn".equals(script)) {
            boolean[] dark = new boolean[uw * uh];
            int threshold = (min + max) / 2;
            for (int i = 0; i < dark.length; i++) dark[i] = luma[i] < threshold;
            int row = 0;
            while (row < uh) {
                if (!rowHasDark(dark, uw, row)) { row++; continue; }
                int top = row;
                while (row < uh && rowHasDark(dark, uw, row)) row++;
                Text.Line line = readLine(dark, uw, top, row - 1);
                // Each read line becomes a block of its own, where ML Kit groups nearby lines into
                // one block.
                if (line != null) {
                    List<Text.Line> lines = new ArrayList<>();
                    lines.add(line);
                    blocks.add(new Text.TextBlock(lines));
                    if (all.length() > 0) all.append('\n');
                    all.append(line.getText());
                }
            }
        }
        return new Text(all.toString(), blocks);
    }

    private static boolean rowHasDark(boolean[] dark, int w, int row) {
        for (int c = 0; c < w; c++) if (dark[row * w + c]) return true;
        return false;
    }

    // One band of rows: glyphs are runs of columns with dark pixels; the cell size is the band height / 7.
    private static Text.Line readLine(boolean[] dark, int w, int top, int bottom) {
        float cell = (bottom - top + 1) / 7f;
        if (cell < 1f) return null;
        List<int[]> glyphs = new ArrayList<>();
        int col = 0;
        while (col < w) {
            if (!columnHasDark(dark, w, col, top, bottom)) { col++; continue; }
            int start = col;
            while (col < w && columnHasDark(dark, w, col, top, bottom)) col++;
            glyphs.add(new int[]{start, col - 1});
        }
        StringBuilder text = new StringBuilder();
        List<Text.Element> elements = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int wordLeft = -1, wordRight = -1, matched = 0;
        float confSum = 0f, wordConf = 0f;
        int wordChars = 0;
        for (int i = 0; i < glyphs.size(); i++) {
            int[] g = glyphs.get(i);
            if (i > 0 && (g[0] - glyphs.get(i - 1)[1] - 1) / cell >= 6f) {
                // a gap of a whole blank cell and more is a space
                text.append(' ');
                if (word.length() > 0) elements.add(new Text.Element(word.toString(), wordConf / wordChars, new Rect(wordLeft, top, wordRight + 1, bottom + 1)));
                word.setLength(0);
                wordConf = 0f;
                wordChars = 0;
            }
            // A run is scored only against glyphs of the same inked width in cells, so two
            // characters with no blank column between them are cut as one run and scored as a
            // single character; ML Kit does not depend on such gaps.
            int cells = Math.round((g[1] - g[0] + 1) / cell);
            char best = 0;
            float bestScore = 0f;
            for (Map.Entry<Character, String[]> e : GLYPHS.entrySet()) {
                String[] rows = e.getValue();
                int first = 5, last = -1;
                for (String r : rows) {
                    for (int k = 0; k < 5; k++) {
                        if (r.charAt(k) == '#') { first = Math.min(first, k); last = Math.max(last, k); }
                    }
                }
                if (last - first + 1 != cells) continue;
                int same = 0;
                for (int ry = 0; ry < 7; ry++) {
                    for (int cx = 0; cx < cells; cx++) {
                        int px = Math.min(g[1], g[0] + (int) ((cx + 0.5f) * cell));
                        int py = Math.min(bottom, top + (int) ((ry + 0.5f) * cell));
                        if (dark[py * w + px] == (rows[ry].charAt(first + cx) == '#')) same++;
                    }
                }
                float score = same / (7f * cells);
                if (score > bestScore) { bestScore = score; best = e.getKey(); }
            }
            if (bestScore < 0.8f) continue;
            matched++;
            confSum += bestScore;
            text.append(best);
            if (word.length() == 0) wordLeft = g[0];
            word.append(best);
            wordRight = g[1];
            wordConf += bestScore;
            wordChars++;
        }
        // A line is dropped whole, adding neither text nor a block, when fewer than half of its
        // cut runs reach the 0.8 score.
        if (matched == 0 || matched * 2 < glyphs.size()) return null;
        if (word.length() > 0) elements.add(new Text.Element(word.toString(), wordConf / wordChars, new Rect(wordLeft, top, wordRight + 1, bottom + 1)));
        String s = text.toString().trim();
        // The confidence is the mean matched score scaled by the share of runs matched, so 3 of 4
        // runs at 0.9 give 0.9 × 3 / 4 = 0.675.
        float confidence = confSum / matched * matched / glyphs.size();
        Rect box = new Rect(glyphs.get(0)[0], top, glyphs.get(glyphs.size() - 1)[1] + 1, bottom + 1);
        return new Text.Line(s, confidence, box, elements);
    }

    private static boolean columnHasDark(boolean[] dark, int w, int col, int top, int bottom) {
        for (int r = top; r <= bottom; r++) if (dark[r * w + col]) return true;
        return false;
    }

    public void close() {
        closed = true;
    }
}
