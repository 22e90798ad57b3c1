/*
 * A bound function reference as Kotlin compiles it (arity, receiver, owner, name, signature).
 * Kind 1 is PiiDetector::rotateJpeg, which the evidence bundler calls to turn a JPEG frame.
 */
package app.pii;

import kotlin.jvm.functions.Function2;

public final class BoundFunctionReference implements Function2 {
    public final int arity;
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final int kind;

    public BoundFunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int kind) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        switch (kind) {
            case 1:
                return ((PiiDetector) receiver).rotateJpeg((byte[]) first, ((Number) second).intValue());
            default:
                throw new IllegalStateException("unknown function reference " + name);
        }
    }
}
