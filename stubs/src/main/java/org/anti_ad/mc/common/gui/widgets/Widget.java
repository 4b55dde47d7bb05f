// Stand-in for Inventory Profiles Next's Widget: a screen widget with its position.
package org.anti_ad.mc.common.gui.widgets;

public class Widget {
    public int right;
    public int top;
}
