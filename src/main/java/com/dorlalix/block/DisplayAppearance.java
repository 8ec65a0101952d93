package com.dorlalix.block;

import net.minecraft.util.StringRepresentable;

/**
 * The look of a display block, stored as a block-state property. The ordinal travels on the wire
 * (DisplayAppearanceC2S), and the first constant is a freshly placed block's look.
 */
public enum DisplayAppearance implements StringRepresentable {
    /**
     * Ordinals travel on the wire, so add new looks only at the end; reordering changes what
     * existing packets and saved defaults mean.
     */
    FRAMED("framed", "Framed"),
    FRAMELESS("frameless", "Frameless");

    private final String serializedName;
    private final String displayName;

    DisplayAppearance(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    @Override
    public String getSerializedName() { return serializedName; }
}
