/*
 * One value found in a line by ValueExtractor or by PiiDetector's joining and OCR steps: its type
 * (PHONE, NUMBER, EMAIL, UPI, PHONE_JOINED, PHONE_CONFIRMED ...) and its text. For phone and number
 * types the value is a bare digit string. text is the same string under the name the chat code reads.
 */
package app.pii;

public class PolicyValue {
    public final String type;
    public final String value;
    public final String text;

    public PolicyValue(String type, String value) {
        this.type = type;
        this.value = value;
        this.text = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PolicyValue && type.equals(((PolicyValue) other).type) && value.equals(((PolicyValue) other).value);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
