/*
 * Routes a one-argument call to one of many small functions, chosen by the integer kind fixed at
 * construction, so a single class can serve as many different callbacks. Each case casts the
 * argument to the type it expects, so an argument of the wrong type for the kind throws
 * ClassCastException. Each case returns a derived value, or Unit.INSTANCE after a side effect.
 * Cases 24 and 26 walk the same binary PII model layout and throw on any mismatch. Cases 21, 25,
 * 27 and 28 load models or masks into static fields of PiiDetector and PersonMask, which the rest
 * of the program shares.
 */
package app.tasks;

import app.lorrilio.EvidenceSettings;
import app.chat.share.EvidenceDetection;
import app.chat.share.EvidenceRecorder;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Pair;
import app.core.TranscriptLine;
import kotlin.Unit;
import app.datastore.StoreCorruptedException;
import app.evidence.IntRangeFactory;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import app.io.FileIo;
import app.mask.PersonMaskLoader;
import app.models.InstalledModel;
import app.pii.ChatNumberWords;
import app.pii.PersonMask;
import app.pii.PiiDetector;
import app.pii.PiiEntity;
import app.pii.PiiPatterns;
import app.pii.PolicyRule;
import app.pii.TextSpan;
import app.ranges.IndexRange;
import app.scan.ScanLine;
import app.sessions.SessionConfigs;
import app.strings.StringConcat;
import app.text.Charsets;
import app.text.RegexMatch;
import kotlin.text.StringsKt;

import android.util.Log;
import android.util.Size;

import com.google.android.gms.internal.mlkit_genai_speech.NumberMessages;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;

public final class DispatchFunction implements Function1 {
   /**
    * Selects the branch in invoke; any value outside 0 to 28, negative ones included, falls to the
    * default branch, which expects a RegexMatch.
    */
   public final int kind;

   public DispatchFunction(int kind) {
      this.kind = kind;
   }

   /** A logger kind (11, 22, 23) as EvidenceBundler calls it. */
   public final void write(String message) {
      invoke(message);
   }

   @Override
   public final Object invoke(Object arg) {
      switch (this.kind) {
         case 0: {
            StoreCorruptedException exception = (StoreCorruptedException)arg;
            // The corruption is only logged, and the caller receives SessionConfigs.fallback in
            // place of a thrown error.
            Log.w("FirebaseSessions", "CorruptionException in session configs DataStore", exception);
            return SessionConfigs.fallback;
         }
         case 1: {
            Size size = (Size)arg;
            // Formats as width, then x, then height, so a 1280 by 720 size gives "1280x720".
            return size.getWidth() + "x" + size.getHeight();
         }
         case 2: {
            Pair pair = (Pair)arg;
            // The second element is printed first and the first one is quoted, so a pair ("abc",
            // 3) gives 3: "abc".
            return pair.getSecond() + ": \"" + pair.getFirst() + "\"";
         }
         case 3: {
            Byte value = (Byte)arg;
            Object[] values = new Object[]{value};
            value.byteValue();
            // %02x prints a Byte as its unsigned low byte padded to two digits, so 10 gives "0a"
            // and -1 gives "ff".
            return String.format("%02x", Arrays.copyOf(values, 1));
         }
         case 4: {
            String callId = (String)arg;
            Object result;
            try {
               EvidenceSettings settings = EvidenceRecorder.instance;
               if (settings != null) {
                  // With no recorder instance the lookup is skipped and the result is null.
                  result = settings.lookup(callId);
               } else {
                  result = null;
               }
            } catch (Throwable error) {
               // Anything thrown by the lookup is caught here, so a failed lookup never escapes
               // this case as an exception.
               result = ResultKt.createFailure(error);
            }

            // A failed lookup yields no value.
            return (Long)(result instanceof Result.Failure ? null : result);
         }
         case 5: {
            File file = (File)arg;
            // Gives false both for directories and for paths that do not exist.
            return file.isFile();
         }
         case 6: {
            EvidenceDetection detection = (EvidenceDetection)arg;
            return detection.text;
         }
         case 7: {
            ScanLine line = (ScanLine)arg;
            String text = line.text;
            int digits = 0;

            // Counts every character that Character.isDigit accepts, including non-ASCII digits,
            // so "a1b22" gives 3.
            for(int index = 0; index < text.length(); ++index) {
               if (Character.isDigit(text.charAt(index))) {
                  ++digits;
               }
            }

            return digits;
         }
         case 8: {
            ScanLine line = (ScanLine)arg;
            return line.value;
         }
         case 9: {
            InstalledModel model = (InstalledModel)arg;
            return model.describe();
         }
         case 10: {
            Byte value = (Byte)arg;
            Object[] values = new Object[]{value};
            value.byteValue();
            return String.format("%02x", Arrays.copyOf(values, 1));
         }
         case 11: {
            String message = (String)arg;
            Log.w("MODERATION", message);
            return Unit.INSTANCE;
         }
         case 12: {
            TranscriptLine line = (TranscriptLine)arg;
            return ((PiiEntity)line.text).label;
         }
         case 13: {
            Map.Entry entry = (Map.Entry)arg;
            // The cast lets callers compare entries by value; a value that is not Comparable
            // throws ClassCastException here.
            return (Comparable)entry.getValue();
         }
         case 14: {
            Map.Entry entry = (Map.Entry)arg;
            // Same as the previous case but on the key, so entries can be compared by key.
            return (Comparable)entry.getKey();
         }
         case 15: {
            TranscriptLine line = (TranscriptLine)arg;
            return ((PiiEntity)line.text).label;
         }
         case 16: {
            RegexMatch match = (RegexMatch)arg;
            return match.value();
         }
         case 17: {
            Pair pair = (Pair)arg;
            Object key = pair.getFirst();
            Object[] values = new Object[]{pair.getSecond()};
            // %.2f rounds to two decimals using the default locale, so a pair ("score", 0.456)
            // gives "score:0.46", and some locales print a comma as the decimal separator.
            String formatted = String.format("%.2f", Arrays.copyOf(values, 1));
            return key + ":" + formatted;
         }
         case 18: {
            String text = (String)arg;
            String normalized = ChatNumberWords.normalize(text);
            // The text is first normalized by ChatNumberWords, then every match of the separators
            // pattern becomes a single space.
            return PiiPatterns.separators.replace(normalized, " ");
         }
         case 19: {
            String text = (String)arg;
            return text;
         }
         case 20: {
            RegexMatch match = (RegexMatch)arg;
            Matcher matcher = match.matcher;
            // end starts at the full match length and start at 0; the two loops move them inward
            // while the edge character is one of the listed punctuation marks.
            int end = match.value().length();
            int start;

            // Strip leading and trailing punctuation from the matched text.
            for(start = 0; start < end && StringsKt.contains(".,!?;:()[]{}\"'", match.value().charAt(start), false); ++start) {
            }

            // The end > start guard stops this loop from passing start when the whole match is
            // punctuation.
            while(end > start && StringsKt.contains(".,!?;:()[]{}\"'", match.value().charAt(end - 1), false)) {
               --end;
            }

            TextSpan span = null;
            // A match made only of punctuation, such as "?!", leaves start equal to end and
            // returns null.
            if (start != end) {
               String trimmed = match.value().substring(start, end);
               // The trimmed offsets are shifted by matcher.start(), so the range points into the
               // whole input: a match "(Bob)" at 10 to 15 becomes "Bob" with range 11 to 14.
               IndexRange range = IntRangeFactory.range(IntRangeFactory.range(matcher.start(), matcher.end()).start + start, IntRangeFactory.range(matcher.start(), matcher.end()).start + end);
               span = new TextSpan(trimmed, range);
            }

            return span;
         }
         case 21: {
            InstalledModel model = (InstalledModel)arg;
            File file = model.file;
            // The file is stored before the check, so it is kept even while no mask is loaded.
            PersonMask.maskFile = file;
            // Reload only when a mask is already loaded; otherwise it loads lazily.
            if (PersonMask.current != null) {
               PersonMask loaded = PersonMaskLoader.load(file);
               // If the reload returns null, the current mask stays in place and keeps its open
               // stream.
               if (loaded != null) {
                  PersonMask previous = PersonMask.current;
                  PersonMask.current = loaded;
                  if (previous != null) {
                     // The replaced mask's stream is closed only after the new mask has been
                     // installed.
                     previous.interpreter.close();
                  }
               }
            }

            Log.i("PII", "[PII] person mask " + model.describe() + " (loads at the first call)");
            return Unit.INSTANCE;
         }
         case 22: {
            String message = (String)arg;
            Log.e("EVIDENCE", message);
            return Unit.INSTANCE;
         }
         case 23: {
            String message = (String)arg;
            Log.w("PII", message);
            return Unit.INSTANCE;
         }
         case 24: {
            // Validates the layout of a PII model file.
            File file = (File)arg;
            // The whole file is read into memory and parsed little-endian; a file too short for
            // any field throws BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.wrap(FileIo.readBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[4];
            buffer.get(magic);
            Charset headerCharset = Charsets.headerCharset;
            if (!(new String(magic, headerCharset)).equals("PIIM")) {
               throw new IllegalArgumentException("not a PII model file");
            }

            // Versions 1 and 2 are both accepted and parsed with the same layout.
            int version = buffer.getInt();
            if (version != 1 && version != 2) {
               String message = NumberMessages.prefixed(version, "unsupported PII model version ").toString();
               throw new IllegalArgumentException(message);
            }

            int buckets = buffer.getInt();
            int dimensions = buffer.getInt();
            int hiddenSize = buffer.getInt();
            int labelCount = buffer.getInt();
            // This float is read only to move past it.
            buffer.getFloat();
            // The bucket count must be exactly 65536, which fixes the size of the weight block and
            // the byte block that follow.
            if (buckets != 65536) {
               String message = StringConcat.surround(buckets, "model buckets ", " != features 65536").toString();
               throw new IllegalArgumentException(message);
            }

            ArrayList<String> labels = new ArrayList<>(labelCount);

            for(int index = 0; index < labelCount; ++index) {
               // Each label is a little-endian short length followed by that many bytes; a length
               // above 32767 reads as negative and throws NegativeArraySizeException.
               byte[] labelBytes = new byte[buffer.getShort()];
               buffer.get(labelBytes);
               Charset labelCharset = Charsets.labelCharset;
               labels.add(new String(labelBytes, labelCharset));
            }

            float[] weights = new float[buckets];
            // asFloatBuffer reads from the current position without moving the parent buffer, so
            // the position is advanced by buckets * 4 bytes by hand.
            buffer.asFloatBuffer().get(weights);
            ((Buffer)buffer).position(buckets * 4 + buffer.position());
            // Skips buckets * dimensions bytes by reading them into a scratch array.
            buffer.get(new byte[buckets * dimensions]);
            // The four blocks that follow have sizes dimensions * hiddenSize, hiddenSize,
            // hiddenSize * labelCount and labelCount, in that order.
            PolicyRule.consume(dimensions * hiddenSize, buffer);
            PolicyRule.consume(hiddenSize, buffer);
            PolicyRule.consume(hiddenSize * labelCount, buffer);
            PolicyRule.consume(labelCount, buffer);
            // The file must end exactly after the last block; any trailing byte is an error.
            if (buffer.hasRemaining()) {
               String message = StringConcat.surround(buffer.remaining(), "PII model file has ", " extra bytes").toString();
               throw new IllegalArgumentException(message);
            }

            // A mismatch is reported only by an exception, so this case never returns false.
            return Boolean.TRUE;
         }
         case 25: {
            InstalledModel model = (InstalledModel)arg;
            byte[] bytes = FileIo.readBytes(model.file);
            // The model is registered under its name and version joined by a space.
            PiiDetector.installModel(model.name + " " + model.version, bytes);
            // isReady is set only after loadModel returns, so a failure while reading or loading
            // leaves it unchanged.
            PiiDetector.isReady = true;
            return Unit.INSTANCE;
         }
         case 26: {
            // Same validation as above; tells whether the model's only label is REFUSE.
            File file = (File)arg;
            ByteBuffer buffer = ByteBuffer.wrap(FileIo.readBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[4];
            buffer.get(magic);
            Charset headerCharset = Charsets.headerCharset;
            if (!(new String(magic, headerCharset)).equals("PIIM")) {
               throw new IllegalArgumentException("not a PII model file");
            }

            int version = buffer.getInt();
            if (version != 1 && version != 2) {
               String message = NumberMessages.prefixed(version, "unsupported PII model version ").toString();
               throw new IllegalArgumentException(message);
            }

            int buckets = buffer.getInt();
            int dimensions = buffer.getInt();
            int hiddenSize = buffer.getInt();
            int labelCount = buffer.getInt();
            buffer.getFloat();
            if (buckets != 65536) {
               String message = StringConcat.surround(buckets, "model buckets ", " != features 65536").toString();
               throw new IllegalArgumentException(message);
            }

            ArrayList<String> labels = new ArrayList<>(labelCount);

            for(int index = 0; index < labelCount; ++index) {
               byte[] labelBytes = new byte[buffer.getShort()];
               buffer.get(labelBytes);
               Charset labelCharset = Charsets.labelCharset;
               labels.add(new String(labelBytes, labelCharset));
            }

            float[] weights = new float[buckets];
            buffer.asFloatBuffer().get(weights);
            ((Buffer)buffer).position(buckets * 4 + buffer.position());
            buffer.get(new byte[buckets * dimensions]);
            PolicyRule.consume(dimensions * hiddenSize, buffer);
            PolicyRule.consume(hiddenSize, buffer);
            PolicyRule.consume(hiddenSize * labelCount, buffer);
            PolicyRule.consume(labelCount, buffer);
            if (buffer.hasRemaining()) {
               String message = StringConcat.surround(buffer.remaining(), "PII model file has ", " extra bytes").toString();
               throw new IllegalArgumentException(message);
            }

            // The whole label list is compared, so labels ["REFUSE", "OTHER"] give false, and only
            // a single REFUSE label gives true.
            return labels.equals(CollectionsKt.listOf("REFUSE"));
         }
         case 27: {
            InstalledModel model = (InstalledModel)arg;
            byte[] bytes = FileIo.readBytes(model.file);
            // If reading the file throws, hostModel keeps its previous value.
            PiiDetector.hostModel = new PolicyRule(bytes);
            return Unit.INSTANCE;
         }
         case 28: {
            File file = (File)arg;
            PersonMask mask = PersonMaskLoader.load(file);
            PersonMask loaded = null;
            if (mask != null) {
               // The probe mask's stream is closed at once; this case only reports whether the
               // file loads.
               mask.interpreter.close();
               loaded = mask;
            }

            return loaded != null;
         }
         default: {
            RegexMatch match = (RegexMatch)arg;
            String value = match.value();
            String sliced = StringsKt.trim(value, new char[]{'.', '-'});
            // When slicing between '.' and '-' gives an empty string, the whole match is returned
            // instead.
            if (sliced.length() == 0) {
               sliced = value;
            }

            return sliced;
         }
      }
   }
}
