/*
 * Splits a text into candidate numbers: each run of digits joined across single separators (space, '-', '.',
 * '/', brackets), and, where separators joined several pieces, each piece of 3 or more digits on its own.
 */
package app.pii;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class PhoneCandidates {
    private PhoneCandidates() {
    }

    public static Iterable<String> splitCandidates(String text) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        StringBuilder joined = new StringBuilder();
        List<String> pieces = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        int gap = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (Character.isDigit(c)) {
                joined.append(c);
                piece.append(c);
                gap = 0;
            } else if (joined.length() > 0 && gap == 0 && " -./()".indexOf(c) >= 0) {
                if (piece.length() > 0) pieces.add(piece.toString());
                piece.setLength(0);
                gap++;
            } else {
                if (piece.length() > 0) pieces.add(piece.toString());
                if (joined.length() > 0) {
                    out.add(joined.toString());
                    if (pieces.size() > 1) for (String p : pieces) if (p.length() >= 3) out.add(p);
                }
                joined.setLength(0);
                piece.setLength(0);
                pieces.clear();
                gap = 0;
            }
        }
        return out;
    }
}
