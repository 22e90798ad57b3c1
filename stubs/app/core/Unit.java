/*
 * Stands for kotlin.Unit under the name the dispatcher functions return it by.
 */
package app.core;

public final class Unit {
    public static final Object instance = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
