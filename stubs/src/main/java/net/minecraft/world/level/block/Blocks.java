// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the game blocks the jobs and
// the host's /setblock use. Values are (destroy time, blast resistance).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3_600_000.0F)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(5.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    /**
     * A plain Block here, so TNT has none of Minecraft's TntBlock behaviour, such as priming.
     */
    public static final Block TNT = register("tnt", new Block(Properties.of().instabreak()));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(Properties.of().strength(3.5F)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(() -> Fluids.WATER, Properties.of().strength(100.0F)));
    public static final Block LAVA = register("lava", new LiquidBlock(() -> Fluids.LAVA, Properties.of().strength(100.0F)));
    /**
     * Minecraft registers a FireBlock here; this stub uses BaseFireBlock, which is abstract in
     * Minecraft.
     */
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of()));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
