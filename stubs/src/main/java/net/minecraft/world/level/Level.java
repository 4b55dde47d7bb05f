// Stand-in for Minecraft's Level: a world of one dimension with its blocks and entities. Every position inside the
// build height is loaded; blocks not set are air.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public boolean isLoaded(BlockPos pos) { return pos.getY() >= -64 && pos.getY() < 320; }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Host side (the server's block update): flags as the game's, ignored here. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        blocks.put(pos.immutable(), state);
        return true;
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public Iterable<Entity> entitiesForRendering() { return entities.values(); }

    /** The first non-air block the ray enters (the stand-in's blocks are full cubes), else a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        // Samples every 1/64 block (10 blocks: 640 steps); the game steps cell by cell.
        int steps = (int) Math.ceil(from.distanceTo(to) * 64);
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = steps == 0 ? from : from.add(to.subtract(from).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last)) continue;
            last = pos;
            if (getBlockState(pos).isAir()) continue;
            Vec3 hit = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1).clip(from, to).orElse(at);
            // Always UP here; the game gives the face hit.
            return new BlockHitResult(hit, Direction.UP, pos, false);
        }
        return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
    }

    /** Host side: an entity appears in the world (the server spawned it). */
    public void addEntity(Entity entity) { entities.put(entity.getId(), entity); }
}
