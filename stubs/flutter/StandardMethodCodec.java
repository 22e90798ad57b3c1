/*
 * Stands for Flutter's standard method codec: the binary form of values and reply envelopes
 * between the app and Dart. b encodes a success envelope, d an error envelope (the names
 * ChannelResultHandler calls); decodeEnvelope reads one back. Values: null, Boolean, Integer,
 * Long, Double (and Float), String, byte[], List (and Object[]), Map; any other value travels as
 * its String.valueOf text.
 */
package flutter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandardMethodCodec {
    /** One decoded reply envelope: the success value, or the error code, message and details. */
    public static final class Envelope {
        public final boolean isError;
        public final Object result;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;

        Envelope(boolean isError, Object result, String errorCode, String errorMessage, Object errorDetails) {
            this.isError = isError;
            this.result = result;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public String toString() {
            return isError ? "error(" + errorCode + ", " + errorMessage + ", " + errorDetails + ")" : "success(" + result + ")";
        }
    }

    /** encodeSuccessEnvelope */
    public ByteBuffer b(Object result) {
        return encode(0, result);
    }

    /** encodeErrorEnvelope */
    public ByteBuffer d(String code, String message, Object details) {
        return encode(1, code, message, details);
    }

    public Envelope decodeEnvelope(ByteBuffer envelope) {
        ByteBuffer in = envelope.duplicate();
        if (in.get() == 0) {
            return new Envelope(false, read(in), null, null, null);
        }
        // Flutter's own decodeEnvelope throws a FlutterException that carries the code, message
        // and details of an error envelope; this stub returns them in an Envelope instead.
        return new Envelope(true, null, (String) read(in), (String) read(in), read(in));
    }

    /** The value as the other side sees it after encoding and decoding. */
    public Object copy(Object value) {
        ByteBuffer in = encode(0, value);
        in.get();
        return read(in);
    }

    private ByteBuffer encode(int tag, Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian with four-byte lengths and no padding, whereas
        // Flutter's codec writes in native byte order, packs sizes into one, three or five bytes
        // and aligns doubles to eight bytes, so these bytes do not match the real wire form.
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(tag);
            for (Object value : values) {
                write(out, value);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    private void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 1 : 2);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte(3);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(4);
            out.writeLong((Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            out.writeByte(6);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            out.writeByte(8);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof List || value instanceof Object[]) {
            List<?> list = value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value);
            out.writeByte(12);
            out.writeInt(list.size());
            for (Object item : list) {
                write(out, item);
            }
        } else if (value instanceof Map) {
            out.writeByte(13);
            out.writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            // Flutter's codec throws IllegalArgumentException for a value it cannot encode, such
            // as an int[] or BigInteger; this stub sends its text as a string instead.
            byte[] text = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(7);
            out.writeInt(text.length);
            out.write(text);
        }
    }

    private Object read(ByteBuffer in) {
        int type = in.get();
        switch (type) {
            case 0:
                return null;
            case 1:
                return Boolean.TRUE;
            case 2:
                return Boolean.FALSE;
            case 3:
                return in.getInt();
            case 4:
                return in.getLong();
            case 6:
                return in.getDouble();
            case 7:
            case 8: {
                byte[] bytes = new byte[in.getInt()];
                in.get(bytes);
                return type == 7 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
            }
            case 12: {
                int size = in.getInt();
                ArrayList<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case 13: {
                int size = in.getInt();
                HashMap<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(read(in), read(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: type " + type);
        }
    }
}
