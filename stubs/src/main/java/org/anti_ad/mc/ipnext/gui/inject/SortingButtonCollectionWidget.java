// Stand-in for Inventory Profiles Next's SortingButtonCollectionWidget: the sort buttons beside an open menu.
package org.anti_ad.mc.ipnext.gui.inject;

import net.minecraft.world.inventory.AbstractContainerMenu;
import org.anti_ad.mc.common.gui.widgets.Widget;

public class SortingButtonCollectionWidget extends Widget {
    private final AbstractContainerMenu container;

    public SortingButtonCollectionWidget(AbstractContainerMenu container) {
        this.container = container;
    }

    public AbstractContainerMenu getContainer() { return container; }
}
