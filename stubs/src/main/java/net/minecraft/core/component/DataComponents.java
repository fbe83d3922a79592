// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the components the code
// reads and writes on item stacks.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");

    private DataComponents() {
    }
}
