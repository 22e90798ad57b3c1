/*
 * An open engine client of the frame scanner: either the text recognizers (Latin and Devanagari, ML Kit) or the
 * QR code reader (ZXing). close frees the engine; a closed reader refuses to read.
 */
package app.vision;

import app.reader.ReaderHandle;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class Reader implements ReaderHandle {
    public static final int TEXT = 0;
    public static final int QR = 1;

    public final int kind;
    private final TextRecognizer latin;
    private final TextRecognizer devanagari;
    private final QRCodeMultiReader qr;
    private volatile boolean closed;

    public Reader(int kind) {
        this.kind = kind;
        latin = kind == TEXT ? TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) : null;
        devanagari = kind == TEXT ? TextRecognition.getClient(DevanagariTextRecognizerOptions.DEFAULT_OPTIONS) : null;
        qr = kind == QR ? new QRCodeMultiReader() : null;
    }

    public Text readLatin(InputImage image) {
        check(TEXT);
        return latin.process(image);
    }

    public Text readDevanagari(InputImage image) {
        check(TEXT);
        return devanagari.process(image);
    }

    /** The texts of every QR code in the luma plane of an NV21 frame; empty when there is none. */
    public List<String> readQr(byte[] nv21, int w, int h) throws Exception {
        check(QR);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(nv21, w, h, 0, 0, w, h, false)));
        List<String> codes = new ArrayList<>();
        try {
            for (Result result : qr.decodeMultiple(bitmap, hints)) {
                if (!codes.contains(result.getText())) codes.add(result.getText());
            }
        } catch (NotFoundException none) {
            // no QR code in this frame
        } finally {
            qr.reset();
        }
        return codes;
    }

    private void check(int wanted) {
        if (closed) throw new IllegalStateException("reader is closed");
        if (kind != wanted) throw new IllegalStateException("reader of kind " + kind + " asked for kind " + wanted);
    }

    @Override
    public void close() {
        closed = true;
        if (latin != null) latin.close();
        if (devanagari != null) devanagari.close();
    }
}
