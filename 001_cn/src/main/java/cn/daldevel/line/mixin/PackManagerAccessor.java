/*
 * Mixin-generated getter for the private packs list of ServerPackManager, typed with a wildcard
 * element.
 */
package cn.daldevel.line.mixin;

import java.util.List;

import net.minecraft.client.resources.server.ServerPackManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPackManager.class)
public interface PackManagerAccessor {
    @Accessor("packs")
    List<?> meowline$packs();
}
