/*
 * The engine clients of one call part: the text recognizers (textReader) and the QR reader (qrReader), each in
 * a slot that MaintenanceTask kind 2 frees in the background. read recognizes the text of a frame in Latin and
 * Devanagari script; each line holding digits is read a second time from a crop enlarged twice, and those
 * second reads ride on the line (OcrLine.rereads) for FrameScanner.fixDigitReads. Line boxes are in the upright
 * frame; engine failures are collected in errors.
 */
package app.scan;

import app.vision.Reader;

import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OcrReader {
    public final ResourceSlot textReader = new ResourceSlot(Reader.TEXT);
    public final ResourceSlot qrReader = new ResourceSlot(Reader.QR);

    public OcrResult read(byte[] nv21, int w, int h, int rotation, long now) {
        List<String> errors = new ArrayList<>();
        Reader reader = textReader.open();
        InputImage image = InputImage.fromByteArray(nv21, w, h, rotation, InputImage.IMAGE_FORMAT_NV21);
        Text latin = null;
        Text devanagari = null;
        try {
            latin = reader.readLatin(image);
        } catch (Throwable t) {
            errors.add("Latin text recognition failed: " + t.getMessage());
        }
        try {
            devanagari = reader.readDevanagari(image);
        } catch (Throwable t) {
            errors.add("Devanagari text recognition failed: " + t.getMessage());
        }
        ScanImage upright = null;
        List<OcrLine> latinLines = new ArrayList<>();
        List<OcrLine> devanagariLines = new ArrayList<>();
        for (int script = 0; script < 2; script++) {
            Text text = script == 0 ? latin : devanagari;
            if (text == null) continue;
            for (Text.TextBlock block : text.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    List<OcrLine> rereads = Collections.emptyList();
                    if (hasDigit(line.getText())) {
                        if (upright == null) upright = ScanMath.makeFrame(w, h, rotation, nv21);
                        try {
                            rereads = reread(reader, upright, line.getBoundingBox(), script == 0);
                        } catch (Throwable t) {
                            errors.add("digit re-read failed: " + t.getMessage());
                        }
                    }
                    (script == 0 ? latinLines : devanagariLines).add(toLine(line, rereads));
                }
            }
        }
        return new OcrResult(latin == null ? "" : latin.getText(), devanagari == null ? "" : devanagari.getText(), now,
                errors, latinLines, devanagariLines);
    }

    // Reads the line's box (with a margin of half its height) again from a copy enlarged twice; the boxes of the
    // second reads are given in the frame, as the first line's.
    private static List<OcrLine> reread(Reader reader, ScanImage image, Rect box, boolean latin) {
        int margin = Math.max(2, (box.bottom - box.top) / 2);
        int x0 = Math.max(0, box.left - margin), x1 = Math.min(image.width, box.right + margin);
        int y0 = Math.max(0, box.top - margin), y1 = Math.min(image.height, box.bottom + margin);
        int cw = (x1 - x0) * 2, ch = (y1 - y0) * 2;
        if (cw <= 0 || ch <= 0) return Collections.emptyList();
        byte[] crop = new byte[cw * ch + 2 * ((cw + 1) / 2) * ((ch + 1) / 2)];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) crop[y * cw + x] = image.luma[(y0 + y / 2) * image.width + x0 + x / 2];
        }
        java.util.Arrays.fill(crop, cw * ch, crop.length, (byte) 128);
        InputImage cropImage = InputImage.fromByteArray(crop, cw, ch, 0, InputImage.IMAGE_FORMAT_NV21);
        Text text = latin ? reader.readLatin(cropImage) : reader.readDevanagari(cropImage);
        List<OcrLine> out = new ArrayList<>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Rect r = line.getBoundingBox();
                out.add(new OcrLine(line.getText(), line.getConfidence(), y0 + r.top / 2, y0 + r.bottom / 2,
                        x0 + r.left / 2, x0 + r.right / 2, Collections.emptyList(), Collections.emptyList()));
            }
        }
        return out;
    }

    private static OcrLine toLine(Text.Line line, List<OcrLine> rereads) {
        List<OcrLine> words = new ArrayList<>();
        for (Text.Element e : line.getElements()) {
            Rect r = e.getBoundingBox();
            words.add(new OcrLine(e.getText(), e.getConfidence(), r.top, r.bottom, r.left, r.right,
                    Collections.emptyList(), Collections.emptyList()));
        }
        Rect r = line.getBoundingBox();
        return new OcrLine(line.getText(), line.getConfidence(), r.top, r.bottom, r.left, r.right, words, rereads);
    }

    private static boolean hasDigit(String text) {
        for (int i = 0; i < text.length(); i++) if (Character.isDigit(text.charAt(i))) return true;
        return false;
    }
}
