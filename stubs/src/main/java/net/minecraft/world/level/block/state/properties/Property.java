// Stand-in for Minecraft 26.1's net.minecraft.world.level.block.state.properties.Property: a named block-state property and its values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return valueClass; }

    /** Every value the property can take, the first being a fresh block's. */
    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    @Override
    public String toString() { return name; }
}
