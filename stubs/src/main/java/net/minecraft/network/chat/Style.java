// Stand-in for Minecraft's Style: colour, decorations and events of chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean bold, Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public TextColor getColor() { return color; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(int rgb) { return new Style(TextColor.fromRgb(rgb), bold, italic, clickEvent, hoverEvent); }

    public Style withColor(ChatFormatting format) { return format != null && format.isColor() ? withColor(format.getColor()) : this; }

    public Style withBold(Boolean value) { return new Style(color, value, italic, clickEvent, hoverEvent); }

    public Style withItalic(Boolean value) { return new Style(color, bold, value, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent event) { return new Style(color, bold, italic, event, hoverEvent); }

    public Style withHoverEvent(HoverEvent event) { return new Style(color, bold, italic, clickEvent, event); }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }
}
