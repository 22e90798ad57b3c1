/*
 * Stands for kotlin.jvm.functions.Function0 under the name StartupTask implements.
 */
package app.functions;

import kotlin.jvm.functions.Function0;

public interface NullaryFunction extends Function0 {
}
