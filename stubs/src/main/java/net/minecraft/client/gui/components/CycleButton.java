// Stand-in for Minecraft 26.1's net.minecraft.client.gui.components.CycleButton: a button that steps through a list of values on each click.
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final boolean displayOnlyValue;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                        Function<T, Component> valueStringifier, boolean displayOnlyValue,
                        OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.literal(""));
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.displayOnlyValue = displayOnlyValue;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    /** A toggle between ON (true) and OFF (false). */
    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        // Literal labels here; Minecraft uses the translated option texts for on and off.
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), initialValue).withValues(true, false);
    }

    @Override
    protected void onClick(MouseButtonEvent event) {
        // Always steps forward here; Minecraft steps back when Shift is held.
        index = (index + 1) % values.size();
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    private void updateMessage() {
        Component valueText = valueStringifier.apply(value);
        setMessage(displayOnlyValue ? valueText
                : Component.literal("").append(name).append(": ").append(valueText));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();
        private boolean displayOnlyValue;

        Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        /** The label shows the value alone, without "name: ". */
        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            // A start value outside the list is shown as is; the first click moves on from index 0.
            int index = Math.max(0, values.indexOf(initialValue));
            return new CycleButton<>(x, y, width, height, name, values, index, initialValue,
                    valueStringifier, displayOnlyValue, onValueChange);
        }
    }
}
