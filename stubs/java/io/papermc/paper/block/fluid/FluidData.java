// Stand-in for Paper's io.papermc.paper.block.fluid.FluidData: the fluid in a block.
package io.papermc.paper.block.fluid;

import org.bukkit.Fluid;

public interface FluidData {
    Fluid getFluidType();
}
