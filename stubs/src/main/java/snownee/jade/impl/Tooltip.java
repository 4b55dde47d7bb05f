// Stand-in for Jade's tooltip: its lines in order, each with the id of the provider that added it.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import snownee.jade.api.ITooltip;

public class Tooltip implements ITooltip {
    private record Line(Component text, Identifier tag) {
    }

    private final List<Line> lines = new ArrayList<>();

    @Override public void add(Component line, Identifier tag) { lines.add(new Line(line, tag)); }

    @Override public void remove(Identifier tag) { lines.removeIf(line -> tag.equals(line.tag())); }

    /** Host side: the lines as the player reads them. */
    public List<String> lines() { return lines.stream().map(line -> line.text().getString()).toList(); }
}
