// Part of the Paper stand-in: the kinds of entities (Paper's Zombie, Villager, IronGolem, Item, Arrow, ...)
// and how each is made.
package finto;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Transformation;

public final class Specie {
    private Specie() {}

    /** The kind behind an API interface, as World.spawn is asked for it. */
    public static EntityType tipo(Class<?> c) {
        if (c == Villager.class) return EntityType.VILLAGER;
        if (c == IronGolem.class) return EntityType.IRON_GOLEM;
        if (c == Item.class) return EntityType.ITEM;
        if (c == FallingBlock.class) return EntityType.FALLING_BLOCK;
        if (c == BlockDisplay.class) return EntityType.BLOCK_DISPLAY;
        if (c == ArmorStand.class) return EntityType.ARMOR_STAND;
        if (c == Allay.class) return EntityType.ALLAY;
        if (c == ItemFrame.class) return EntityType.ITEM_FRAME;
        if (c == Trident.class) return EntityType.TRIDENT;
        if (c == AbstractArrow.class) return EntityType.ARROW;
        // Only these ten interfaces map to a kind here, so World.spawn with any other class, such
        // as Zombie or Cow, throws. Paper spawns any spawnable entity class.
        throw new IllegalArgumentException("The stand-in cannot spawn " + c.getSimpleName());
    }

    public static Entity crea(EntityType t, Location l) {
        UUID id = UUID.randomUUID();
        return switch (t) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> new Zombie(t, id, l);
            // All of these share the 0.6 by 1.95 box and 20 health set in Mostro, unlike Paper,
            // where a spider is 1.4 wide and 0.9 high and a warden has 500 health.
            case SKELETON, STRAY, CREEPER, SPIDER, ENDERMAN, RAVAGER, WARDEN, VEX -> new Mostro(t, id, l);
            // These four share a 0.9 by 1.4 box and 10 health, though in Paper a chicken has 4
            // health and a sheep 8.
            case COW, PIG, SHEEP, CHICKEN -> new Animale(t, id, l);
            case WOLF, CAT -> new Domabile(t, id, l);
            case VILLAGER -> new Abitante(id, l);
            case IRON_GOLEM -> new Golem(id, l);
            case ALLAY -> new Folletto(id, l);
            case ARMOR_STAND -> new Manichino(id, l);
            case ITEM -> new Oggetto(id, l);
            case ARROW -> new Freccia(t, id, l);
            case TRIDENT -> new Tridente(id, l);
            case FALLING_BLOCK -> new Cadente(id, l);
            case BLOCK_DISPLAY -> new Mostra(id, l);
            case ITEM_FRAME -> new Cornice(id, l);
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
        };
    }

    static class Mostro extends Creatura implements Monster {
        Mostro(EntityType t, UUID id, Location l) { super(t, id, l, 0.6, 1.95, 20); }
    }

    static final class Zombie extends Mostro implements org.bukkit.entity.Ageable {
        private boolean piccolo;

        Zombie(EntityType t, UUID id, Location l) { super(t, id, l); }

        @Override public boolean isAdult() { return !piccolo; }
        @Override public void setBaby() { piccolo = true; }
    }

    static class Animale extends Creatura implements Animals {
        private boolean piccolo;

        Animale(EntityType t, UUID id, Location l) { super(t, id, l, 0.9, 1.4, 10); }

        @Override public boolean isAdult() { return !piccolo; }
        @Override public void setBaby() { piccolo = true; }
    }

    static final class Domabile extends Animale implements Tameable {
        private boolean domato;

        Domabile(EntityType t, UUID id, Location l) { super(t, id, l); }

        @Override public boolean isTamed() { return domato; }
        @Override public void setTamed(boolean d) { domato = d; }
    }

    static final class Abitante extends Creatura implements Villager {
        private boolean piccolo;

        Abitante(UUID id, Location l) { super(EntityType.VILLAGER, id, l, 0.6, 1.95, 20); }

        @Override public boolean isAdult() { return !piccolo; }
        @Override public void setBaby() { piccolo = true; }
    }

    static final class Golem extends Creatura implements IronGolem {
        private boolean costruito;
        private UUID costruttore;

        Golem(UUID id, Location l) {
            super(EntityType.IRON_GOLEM, id, l, 1.4, 2.7, 100);
            getAttribute(org.bukkit.attribute.Attribute.ATTACK_DAMAGE).setBaseValue(15);
        }

        /**
         * Always false here, since nothing sets it, while in Paper a golem built by a player
         * reports true.
         */
        @Override public boolean isPlayerCreated() { return costruito; }
        @Override public UUID getSummoner() { return costruttore; }
        @Override public void setSummoner(UUID u) { costruttore = u; }
    }

    static final class Folletto extends Creatura implements Allay {
        Folletto(UUID id, Location l) { super(EntityType.ALLAY, id, l, 0.35, 0.6, 20); }
    }

    static final class Manichino extends Vivente implements ArmorStand {
        Manichino(UUID id, Location l) { super(EntityType.ARMOR_STAND, id, l, 0.5, 1.975, 20); }
    }

    static final class Oggetto extends Entita implements Item {
        private ItemStack roba = new ItemStack(Material.STONE);
        private int attesa = 10;

        Oggetto(UUID id, Location l) { super(EntityType.ITEM, id, l, 0.25, 0.25); }

        @Override
        public void tick() {
            super.tick();
            if (attesa > 0) attesa--;
        }

        @Override public ItemStack getItemStack() { return roba.clone(); }
        @Override public void setItemStack(ItemStack i) { roba = i.clone(); }
        @Override public int getPickupDelay() { return attesa; }
        @Override public boolean isUnlimitedLifetime() { return false; }
    }

    static class Freccia extends Entita implements AbstractArrow {
        private ProjectileSource tiratore;
        private boolean piantata;

        Freccia(EntityType t, UUID id, Location l) { super(t, id, l, 0.5, 0.5); }

        @Override
        protected void atterra() {
            super.atterra();
            piantata = true;
        }

        @Override public ProjectileSource getShooter() { return tiratore; }
        @Override public void setShooter(ProjectileSource s) { tiratore = s; }
        @Override public boolean isInBlock() { return piantata; }
    }

    static final class Tridente extends Freccia implements Trident {
        Tridente(UUID id, Location l) { super(EntityType.TRIDENT, id, l); }
    }

    /** A falling block: it lands as a block, through EntityChangeBlockEvent. */
    public static final class Cadente extends Entita implements FallingBlock {
        public BlockData dati = Material.SAND.createBlockData();

        Cadente(UUID id, Location l) { super(EntityType.FALLING_BLOCK, id, l, 0.98, 0.98); }

        @Override
        protected void atterra() {
            super.atterra();
            Block b = getLocation().getBlock();
            // Here a landing spot that cannot be replaced pushes the block one higher, where Paper
            // breaks the falling block instead.
            if (!b.isReplaceable()) b = b.getRelative(org.bukkit.block.BlockFace.UP);
            EntityChangeBlockEvent e = new EntityChangeBlockEvent(this, b, dati.clone());
            Server.di().getPluginManager().callEvent(e);
            if (!e.isCancelled()) b.setBlockData(dati);
            remove();
        }
    }

    static final class Mostra extends Entita implements BlockDisplay {
        Mostra(UUID id, Location l) {
            super(EntityType.BLOCK_DISPLAY, id, l, 0, 0);
            fisica = false;
        }

        /**
         * These setters ignore their arguments, while Paper stores them on the display.
         */
        @Override public void setBlock(BlockData d) {}
        @Override public void setTransformation(Transformation t) {}
        @Override public void setTeleportDuration(int t) {}
    }

    static final class Cornice extends Entita implements ItemFrame {
        Cornice(UUID id, Location l) {
            super(EntityType.ITEM_FRAME, id, l, 0.75, 0.75);
            fisica = false;
        }
    }
}
