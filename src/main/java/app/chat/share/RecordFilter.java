/*
 * Age tests on PII state, by kind: 1 accepts a call-rule entry (Map.Entry of call id and
 * CallRuleEntry) idle for longer than the store's ttl; 2 accepts a held user ask older than 60 s,
 * after which a host refusal can no longer drop it.
 */
package app.chat.share;

import app.pii.CallRuleEntry;
import app.pii.HeldAsk;
import app.rules.CallRuleStore;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class RecordFilter implements Function1<Object, Boolean> {
    private final long now;
    private final Object store;
    private final int kind;

    public RecordFilter(long now, Object store, int kind) {
        this.now = now;
        this.store = store;
        this.kind = kind;
    }

    @Override
    public Boolean invoke(Object record) {
        switch (kind) {
            case 1:
                return now - ((CallRuleEntry) ((Map.Entry) record).getValue()).lastSeenMs > ((CallRuleStore) store).ttlMs;
            case 2:
                return now - ((HeldAsk) record).timeMs > 60000L;
            default:
                throw new IllegalStateException("unknown filter kind " + kind);
        }
    }
}
