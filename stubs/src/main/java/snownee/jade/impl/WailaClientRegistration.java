// Stand-in for Jade's client registration and its per-frame work: it keeps what the plug-ins register, and on the
// host's call finds the accessor for the crosshair target, runs the ray-trace callbacks, then collects the tooltip.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import snownee.jade.api.Accessor;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.JadeIds;
import snownee.jade.api.callback.JadeItemModNameCallback;
import snownee.jade.api.callback.JadeRayTraceCallback;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;
import snownee.jade.api.ui.BoxElement;

public final class WailaClientRegistration implements IWailaClientRegistration {
    public static final WailaClientRegistration INSTANCE = new WailaClientRegistration();
    private record Entry<T>(int priority, T callback) {
    }

    private final List<Entry<JadeRayTraceCallback>> rayTrace = new ArrayList<>();
    private final List<Entry<JadeItemModNameCallback>> modNames = new ArrayList<>();
    private final List<Entry<JadeTooltipCollectedCallback>> collected = new ArrayList<>();
    /** Host side: whether the server runs Jade's server side (the stand-in servers do not). */
    public boolean serverConnected;

    private static <T> void add(List<Entry<T>> list, int priority, T callback) {
        list.add(new Entry<>(priority, callback));
        list.sort(Comparator.comparingInt(Entry::priority));
    }

    @Override public void addRayTraceCallback(int priority, JadeRayTraceCallback callback) { add(rayTrace, priority, callback); }

    @Override public void addItemModNameCallback(int priority, JadeItemModNameCallback callback) { add(modNames, priority, callback); }

    @Override public void addTooltipCollectedCallback(int priority, JadeTooltipCollectedCallback callback) { add(collected, priority, callback); }

    @Override public BlockAccessor.Builder blockAccessor() { return new BlockAccessorImpl.Builder(); }

    /**
     * Host side: one frame of Jade: the game picks the crosshair target, Jade makes its accessor (nothing is shown
     * for a miss), the ray-trace callbacks may replace it (lowest priority first), then the tooltip is collected:
     * the item's name, its mod's name, and the collected callbacks. Returns the lines shown, or none.
     */
    public List<String> show(Minecraft client) {
        client.gameRenderer.pick(1F);
        HitResult hit = client.hitResult;
        Accessor<?> accessor = null;
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK)
            accessor = new BlockAccessorImpl(client.level, client.player, block, client.level.getBlockState(block.getBlockPos()), serverConnected, null);
        else if (hit instanceof EntityHitResult entity)
            accessor = new EntityAccessorImpl(client.level, client.player, entity, serverConnected);
        if (accessor == null) return List.of();
        Accessor<?> original = accessor;
        for (Entry<JadeRayTraceCallback> entry : rayTrace) {
            accessor = entry.callback().onRayTrace(hit, accessor, original);
            if (accessor == null) return List.of();
        }
        Tooltip tooltip = new Tooltip();
        ItemStack picked = accessor.getPickedResult();
        if (!picked.isEmpty()) {
            tooltip.add(picked.getHoverName(), JadeIds.CORE_OBJECT_NAME);
            tooltip.add(Component.literal(modName(picked)), JadeIds.CORE_MOD_NAME);
        }
        BoxElement box = new BoxElement(tooltip, null);
        for (Entry<JadeTooltipCollectedCallback> entry : collected) entry.callback().onTooltipCollected(box, accessor);
        return tooltip.lines();
    }

    /** The first mod name a callback gives, else the item's namespace. */
    private String modName(ItemStack stack) {
        for (Entry<JadeItemModNameCallback> entry : modNames) {
            String name = entry.callback().gatherItemModName(stack);
            if (name != null) return name;
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
    }
}
