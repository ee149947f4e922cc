// Stand-in for the host (Minecraft): collects the fields its selectors name while a tag is read.
package net.minecraft;

public class class_6841 {
    private final class_6843[] selectors;
    private Object result;

    public class_6841(class_6843[] selectors) {
        this.selectors = selectors;
    }

    /** Copies the selected fields of {@code root} into the result, keeping their compound path. */
    void select(class_2487 root) {
        class_2487 selected = null;
        for (class_6843 selector : selectors) {
            class_2487 source = root;
            for (String step : selector.path()) {
                source = source.method_10573(step, 10) ? source.method_10562(step) : null;
                if (source == null) break;
            }
            if (source == null || !source.method_10573(selector.name(), selector.type())) continue;
            if (selected == null) selected = new class_2487();
            class_2487 target = selected;
            for (String step : selector.path()) {
                if (!target.method_10573(step, 10)) target.method_10566(step, new class_2487());
                target = target.method_10562(step);
            }
            target.method_10566(selector.name(), class_2487.copy(source.get(selector.name())));
        }
        result = selected;
    }

    public Object method_39887() {
        return result;
    }
}
