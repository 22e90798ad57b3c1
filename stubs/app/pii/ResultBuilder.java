/*
 * Stands for the completion lambdas (kotlin Function1 over a Result) that webview_flutter_android's
 * pigeon callbacks are given; kinds 15 and 17 ignore the outcome apart from keeping it in result.
 */
package app.pii;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultBuilder implements Function1<Object, Unit> {
    public final int kind;
    public volatile Object result;

    public ResultBuilder(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object outcome) {
        result = outcome;
        return Unit.INSTANCE;
    }
}
