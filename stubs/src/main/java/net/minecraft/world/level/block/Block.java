// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type and its states.
// States are interned, so equal states are the same object.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour {
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<Property<?>> stateProperties;
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.stateProperties = List.copyOf(createStateProperties());
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        stateProperties.forEach(property -> values.put(property, defaultValue(property)));
        this.defaultState = stateWith(values);
    }

    /**
     * The properties this block's states carry; none by default.
     */
    protected List<Property<?>> createStateProperties() {
        return List.of();
    }

    /**
     * The value a property takes in the default state: its first possible value.
     */
    protected Comparable<?> defaultValue(Property<?> property) {
        return property.getPossibleValues().get(0);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * The interned state with exactly these property values.
     */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, values));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
