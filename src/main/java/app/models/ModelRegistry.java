/*
 * Installs the app's downloadable models and tells their users. install checks a file with the
 * model's validator (DispatchFunction 24 pii-model, 26 pii-refusal, which must have the single
 * label REFUSE, 28 segmentation-multiclass) and then hands it to every callback registered for
 * that name, or, while none is registered, to the model's installer (DispatchFunction 25, 27, 21).
 * register hands a callback the model already installed at once. A failed check or load goes to
 * the onError callbacks.
 */
package app.models;

import app.tasks.DispatchFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ModelRegistry {
    private static final HashMap<String, List<Function1[]>> callbacks = new HashMap<>();
    private static final HashMap<String, InstalledModel> installed = new HashMap<>();

    private ModelRegistry() {
    }

    public static void register(String name, Function1<? super File, Unit> onFile, Function1<? super Throwable, Unit> onError) {
        InstalledModel current;
        synchronized (callbacks) {
            callbacks.computeIfAbsent(name, k -> new ArrayList<>()).add(new Function1[]{onFile, onError});
            current = installed.get(name);
        }
        if (current != null) deliver(new Function1[]{onFile, onError}, current.file);
    }

    public static InstalledModel install(String name, String version, File file) {
        int[] kinds = "pii-model".equals(name) ? new int[]{24, 25}
                : "pii-refusal".equals(name) ? new int[]{26, 27}
                : "segmentation-multiclass".equals(name) ? new int[]{28, 21} : null;
        if (kinds == null) throw new IllegalArgumentException("unknown model " + name);
        List<Function1[]> targets;
        synchronized (callbacks) {
            targets = new ArrayList<>(callbacks.getOrDefault(name, new ArrayList<>()));
        }
        InstalledModel model = new InstalledModel(name, version, file);
        try {
            if (!Boolean.TRUE.equals(new DispatchFunction(kinds[0]).invoke(file))) {
                throw new IllegalArgumentException(file.getName() + " is not a " + name + " model");
            }
        } catch (RuntimeException e) {
            for (Function1[] target : targets) target[1].invoke(e);
            throw e;
        }
        synchronized (callbacks) {
            installed.put(name, model);
        }
        if (targets.isEmpty()) new DispatchFunction(kinds[1]).invoke(model);
        for (Function1[] target : targets) deliver(target, file);
        return model;
    }

    private static void deliver(Function1[] target, File file) {
        try {
            target[0].invoke(file);
        } catch (Throwable e) {
            target[1].invoke(e);
        }
    }
}
