// Stand-in for Jade's ITooltip: the tooltip's lines, each tagged with the id of the provider that added it.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public interface ITooltip {
    void add(Component line, Identifier tag);

    void remove(Identifier tag);
}
