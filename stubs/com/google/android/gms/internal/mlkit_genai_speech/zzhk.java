/*
 * Stand-in for an ML Kit GenAI speech-recognition internal (protobuf-lite look-alike, see
 * StartRecognitionCoroutine): an immutable set of Integer feature ids (SpeechOptions.features).
 */
package com.google.android.gms.internal.mlkit_genai_speech;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class zzhk extends AbstractSet<Integer> {
    private final Set<Integer> values;

    public zzhk(Integer... values) {
        this.values = new LinkedHashSet<>(Arrays.asList(values));
    }

    @Override
    public Iterator<Integer> iterator() {
        return java.util.Collections.unmodifiableSet(values).iterator();
    }

    @Override
    public int size() {
        return values.size();
    }
}
