// Stand-in for Minecraft's RegistryAccess: the registries a connection knows (the stand-in host has one set).
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
