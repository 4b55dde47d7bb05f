// Stand-in for Minecraft's CommandBuildContext: the registries that argument types look things up in.
package net.minecraft.commands;

public interface CommandBuildContext {
}
