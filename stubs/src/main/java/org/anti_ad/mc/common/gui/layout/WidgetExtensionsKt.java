// Stand-in for Inventory Profiles Next's WidgetExtensions (Kotlin file class): widget placement.
package org.anti_ad.mc.common.gui.layout;

import org.anti_ad.mc.common.gui.widgets.Widget;

public final class WidgetExtensionsKt {
    public static void setTopRight(Widget widget, int right, int top) {
        widget.right = right;
        widget.top = top;
    }

    private WidgetExtensionsKt() {
    }
}
