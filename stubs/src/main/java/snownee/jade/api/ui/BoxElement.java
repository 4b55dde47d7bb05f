// Stand-in for Jade's tooltip box: the tooltip's lines, its progress bar and its size.
package snownee.jade.api.ui;

import snownee.jade.api.ITooltip;

public class BoxElement {
    private final ITooltip tooltip;
    private Float progress;

    public BoxElement(ITooltip tooltip, Float progress) {
        this.tooltip = tooltip;
        this.progress = progress;
    }

    public ITooltip getTooltip() { return tooltip; }

    public void clearBoxProgress() { progress = null; }

    /** The stand-in draws nothing, so there is no size to lay out again. */
    public void updateSize() {
    }
}
