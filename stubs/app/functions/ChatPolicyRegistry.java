/*
 * Stands for kotlin.jvm.functions.Function1 under the name DispatchFunction implements, so a
 * DispatchFunction goes wherever kotlin code takes a one-argument function.
 */
package app.functions;

import kotlin.jvm.functions.Function1;

public interface ChatPolicyRegistry extends Function1 {
}
