/*
 * Call-rule state of one call: when it was last seen, whether its lines are already released,
 * and the (time, Detection) pairs held until a second flagged or a strong line arrives.
 */
package app.pii;

import java.util.ArrayList;

public final class CallRuleEntry {
    public long lastSeenMs;
    public boolean released;
    public final ArrayList held = new ArrayList();
}
