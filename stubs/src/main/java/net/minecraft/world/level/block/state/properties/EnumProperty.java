// Stand-in for Minecraft 26.1's net.minecraft.world.level.block.state.properties.EnumProperty: a property over a StringRepresentable enum.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.util.StringRepresentable;

public final class EnumProperty<E extends Enum<E> & StringRepresentable> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, Class<E> type) {
        super(name, type);
        this.values = List.of(type.getEnumConstants());
    }

    public static <E extends Enum<E> & StringRepresentable> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, type);
    }

    @Override
    public List<E> getPossibleValues() { return values; }

    @Override
    public String getName(E value) { return value.getSerializedName(); }
}
