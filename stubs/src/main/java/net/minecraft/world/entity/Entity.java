// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

public class Entity {
    private static int nextId = 1;
    private final int id = nextId++;
    private final java.util.UUID uuid = java.util.UUID.randomUUID();

    public int getId() { return id; }

    public java.util.UUID getUUID() { return uuid; }
}
