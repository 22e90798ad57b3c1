/*
 * A personal-data entity named in a transcript line, by its label (PHONE, EMAIL, ...).
 */
package app.pii;

public final class PiiEntity {
    public final String label;

    public PiiEntity(String label) {
        this.label = label;
    }
}
