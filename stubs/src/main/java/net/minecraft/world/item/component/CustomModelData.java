// Stand-in for Minecraft's CustomModelData component: the model selector strings a server sets on an item.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<String> strings) {
}
