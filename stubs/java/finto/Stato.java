// Part of the Paper stand-in: the state of a block with no block entity (Paper's BlockState).
package finto;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public record Stato(Block getBlock) implements BlockState {
}
