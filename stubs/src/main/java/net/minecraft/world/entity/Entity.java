// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

public class Entity {
    private static int nextId = 1;
    private final int id = nextId++;

    public int getId() { return id; }
}
