// Stand-in for Jade's JadeTooltipCollectedCallback: called with the finished tooltip box before it is shown.
package snownee.jade.api.callback;

import snownee.jade.api.Accessor;
import snownee.jade.api.ui.BoxElement;

@FunctionalInterface
public interface JadeTooltipCollectedCallback {
    void onTooltipCollected(BoxElement tooltip, Accessor<?> accessor);
}
