package it.f66.assedio;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

public final class Assedio extends JavaPlugin implements Listener {

    private static final NamespacedKey NO_LEVEL = NamespacedKey.fromString("levelledmobs:nolevel");

    private long lingerTicks;
    boolean chestEnabled;
    long chestExpireMillis;
    private NamespacedKey standInKey;
    NamespacedKey chestKey;
    private Sospesi pending;
    private Archivio archivio;
    /**
     * The supplier reads archivio only when called, so it sees the archive set later rather than
     * the null held at construction.
     */
    final Registro chests = new Registro(() -> archivio, "chests");
    Budget budget;
    private final Map<UUID, StandIn> standIns = new HashMap<>();

    Bussola bussola;

    private static final class StandIn {
        UUID player;
        UUID entity;
        String name;
        ItemStack[] inventory;
        BukkitTask timeout;
    }

    static final class DeathChest {
        String world;
        int x;
        int y;
        int z;
        boolean twin;
        int x2;
        int y2;
        int z2;
        UUID owner;
        long expires;
        boolean downed;
        String backup;
        boolean reso;
        boolean grabbing;
        int tentativiChunk;
        ItemStack[] worn;
        String ownerName;

        /** True if the block is this chest or, for a double chest, its second half. */
        boolean contains(Block block) {
            return block.getWorld().getName().equals(world) && (block.getX() == x && block.getY() == y
                    && block.getZ() == z || twin && block.getX() == x2 && block.getY() == y2 && block.getZ() == z2);
        }
    }

    private final Set<UUID> ripresi = new HashSet<>();

    private void leaveStandIn(Player player) {
        // Move cursor and crafting-grid items back into the inventory before it is copied.
        ItemStack free = player.getItemOnCursor();
        if (free != null && !free.getType().isAir()) {
            player.setItemOnCursor(null);
            for (ItemStack left : player.getInventory().addItem(free).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
        if (player.getOpenInventory().getTopInventory() instanceof CraftingInventory crafting) {
            ItemStack[] matrix = crafting.getMatrix();
            for (ItemStack item : matrix) {
                if (item != null && !item.getType().isAir()) {
                    for (ItemStack left : player.getInventory().addItem(item).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), left);
                    }
                }
            }
            // The grid is cleared after its items are moved into the inventory, so they are not
            // kept in both places.
            crafting.setMatrix(new ItemStack[matrix.length]);
        }
        player.closeInventory();

        Location spot = player.getLocation();
        // Taken after the cursor and crafting grid are emptied, so the copy includes those items.
        // Each stack is cloned so the stored array holds its own stacks.
        ItemStack[] gear = player.getInventory().getContents();
        for (int i = 0; i < gear.length; i++) {
            if (gear[i] != null) {
                gear[i] = gear[i].clone();
            }
        }
        // Health, fire, effects and chasing mobs are read before the villager is spawned.
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        double wounds = player.getHealth();
        int burning = player.getFireTicks();
        Collection<PotionEffect> buffs = player.getActivePotionEffects();
        List<Mob> attackers = new ArrayList<>();
        // Mobs within 48 blocks on each axis that target the player.
        for (Entity near : player.getNearbyEntities(48, 48, 48)) {
            if (near instanceof Mob mob && player.equals(mob.getTarget())) {
                attackers.add(mob);
            }
        }

        // Set up inside the spawn callback, before the villager enters the world.
        Villager stand = spot.getWorld().spawn(spot, Villager.class, villager -> {
            villager.setAI(false);
            villager.setSilent(true);
            villager.setPersistent(false);
            villager.setRemoveWhenFarAway(false);
            villager.setCanPickupItems(false);
            villager.setCustomName(player.getName());
            villager.setCustomNameVisible(true);
            villager.getAttribute(Attribute.MAX_HEALTH).setBaseValue(maxHealth);
            EntityEquipment worn = villager.getEquipment();
            worn.setArmorContents(player.getInventory().getArmorContents());
            worn.setItemInMainHand(player.getInventory().getItemInMainHand());
            worn.setItemInOffHand(player.getInventory().getItemInOffHand());
            // Equipment copies never drop. On death the items come from the stored inventory
            // instead.
            worn.setHelmetDropChance(0);
            worn.setChestplateDropChance(0);
            worn.setLeggingsDropChance(0);
            worn.setBootsDropChance(0);
            worn.setItemInMainHandDropChance(0);
            worn.setItemInOffHandDropChance(0);
            // The player UUID under this key is what the hit, totem and transform handlers test
            // for.
            villager.getPersistentDataContainer().set(standInKey, PersistentDataType.STRING,
                    player.getUniqueId().toString());
            // Marks the stand-in so LevelledMobs leaves it alone.
            villager.getPersistentDataContainer().set(NO_LEVEL, PersistentDataType.STRING, "assedio");
        });
        // Wounds carry over: same health, same fire, same potion effects.
        stand.setHealth(Math.min(wounds, stand.getAttribute(Attribute.MAX_HEALTH).getValue()));
        stand.setFireTicks(burning);
        stand.addPotionEffects(buffs);

        // Mobs that were chasing the player and lost their target turn on the stand-in.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            for (Mob mob : attackers) {
                if (mob.isValid() && mob.getTarget() == null && stand.isValid()) {
                    mob.setTarget(stand);
                }
            }
        }, 2);

        StandIn entry = new StandIn();
        entry.player = player.getUniqueId();
        entry.entity = stand.getUniqueId();
        entry.name = player.getName();
        entry.inventory = gear;
        standIns.put(entry.player, entry);
        // Retires with saving after lingerTicks. The log shows whole seconds, so 1200 ticks gives
        // 60.
        entry.timeout = Bukkit.getScheduler().runTaskLater(this, () -> retire(entry, true), lingerTicks);
        getLogger().info(Lang.t(null, "log.standin", "player", player.getName(),
                "seconds", lingerTicks / 20));
    }

    /**
     * Always unregisters and cancels the timeout. Health is saved only while the villager is still
     * alive, under "<uuid>.health".
     */
    private void retire(StandIn entry, boolean save) {
        standIns.remove(entry.player);
        entry.timeout.cancel();
        if (Bukkit.getEntity(entry.entity) instanceof LivingEntity villager
                && villager.isValid() && !villager.isDead()) {
            if (save) {
                pending.imposta(entry.player + ".health", villager.getHealth());
            }
            villager.remove();
        }
    }

    private StandIn standInOf(Entity entity) {
        for (StandIn entry : standIns.values()) {
            if (entry.entity.equals(entity.getUniqueId())) {
                return entry;
            }
        }
        return null;
    }

    /** A stand-in follows the world's PvP rule for damage caused by players. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStandInHit(EntityDamageByEntityEvent event) {
        if (standIns.isEmpty() || !event.getEntity().getPersistentDataContainer()
                .has(standInKey, PersistentDataType.STRING)) {
            return;
        }
        if (event.getDamageSource().getCausingEntity() instanceof Player && !event.getEntity().getWorld().getPVP()) {
            event.setCancelled(true);
        }
    }

    /** A totem never saves a stand-in. */
    @EventHandler(ignoreCancelled = true)
    public void onStandInTotem(EntityResurrectEvent event) {
        if (standIns.isEmpty() || !event.getEntity().getPersistentDataContainer()
                .has(standInKey, PersistentDataType.STRING)) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * A killed stand-in counts as the player's death: his inventory goes into a chest or onto
     * the ground, and the death is recorded for his next join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onStandInDeath(EntityDeathEvent event) {
        StandIn entry = standInOf(event.getEntity());
        if (entry == null) {
            return;
        }
        // Removed from the map before anything else, so later lookups and the cancelled timeout
        // cannot retire it again.
        standIns.remove(entry.player);
        entry.timeout.cancel();
        event.getDrops().clear();
        event.setDroppedExp(0);
        Location spot = event.getEntity().getLocation();
        List<ItemStack> stored = new ArrayList<>();
        for (ItemStack item : entry.inventory) {
            // Items recognised by the compass feature are left out.
            if (item != null && !item.getType().isAir() && !bussola.e(item)) {
                stored.add(item);
            }
        }
        // Into a chest when possible, otherwise on the ground.
        DeathChest chest = chestEnabled && !stored.isEmpty()
                ? storeInChest(spot, entry.player, entry.name, stored, Set.of(), false, null)
                : null;
        // The chest remembers what he wore.
        if (chest != null) {
            chest.worn = worn(entry.inventory);
        }
        if (chest == null) {
            for (ItemStack item : stored) {
                spot.getWorld().dropItemNaturally(spot, item);
            }
        }
        controfiguraUccisa(pending, entry.player.toString(),
                chest == null ? null : chest.world + "," + chest.x + "," + chest.y + "," + chest.z);
        getLogger().info(Lang.t(null, "log.standin-killed", "player", entry.name));
        broadcast("combat.standin-killed", "player", entry.name);
    }

    @EventHandler(ignoreCancelled = true)
    public void onStandInTransform(EntityTransformEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(standInKey, PersistentDataType.STRING)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        StandIn entry = standIns.get(player.getUniqueId());
        if (entry != null) {
            double health = Bukkit.getEntity(entry.entity) instanceof LivingEntity villager
                    && !villager.isDead() ? villager.getHealth() : player.getHealth();
            // The player takes over the stand-in's health.
            retire(entry, false);
            ripresi.add(player.getUniqueId());
            Bukkit.getScheduler().runTask(this, () -> setHealthClamped(player, health));
            return;
        }
        String key = player.getUniqueId().toString();
        if (pending.morto(key)) {
            // His stand-in was killed while he was away: the death is applied now.
            String chestInfo = pending.cassa(key);
            player.getInventory().clear();
            // The inventory is cleared at once, but the kill waits a tick. It is skipped if he
            // left or the pending death was cleared meanwhile.
            Bukkit.getScheduler().runTask(this, () -> {
                if (!player.isOnline() || !pending.morto(key)) {
                    return;
                }
                player.setHealth(0);
                player.saveData();
                contoScontato(pending, key, null);
                if (chestInfo != null) {
                    String[] parts = chestInfo.split(",");
                    player.sendMessage(chestMessage(player, parts[0], Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
                }
            });
            return;
        }
        if (!pending.haVita(key)) {
            return;
        }
        // Health saved from a retired stand-in is restored.
        double saved = pending.vita(key);
        UUID uuid = player.getUniqueId();
        pending.impostaPoi(key, null, () -> {
            // Online: apply it now. Offline with no stand-in and nothing else pending: save it again.
            Player again = Bukkit.getPlayer(uuid);
            if (again != null) {
                setHealthClamped(again, saved);
            }
            else if (!standIns.containsKey(uuid) && !pending.haVita(key) && !pending.morto(key)) {
                pending.imposta(key + ".health", saved);
            }
        }, true);
    }

    private static void setHealthClamped(Player player, double health) {
        if (player.isDead()) {
            return;
        }
        // Health is clamped to between 0.5 and max health, so a restore never kills. With a max of
        // 20, a saved 30 becomes 20 and a saved 0 becomes 0.5.
        player.setHealth(Math.max(0.5, Math.min(health, player.getAttribute(Attribute.MAX_HEALTH).getValue())));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChest(PlayerDeathEvent event) {
        // With drops already empty there is nothing to store, and no chest is placed.
        if (!chestEnabled || event.getDrops().isEmpty()) {
            return;
        }
        Player player = event.getEntity();
        if (LimboRegole.mondoBackrooms(player.getWorld().getName())) {
            return;
        }
        DeathChest chest = storeInChest(player.getLocation(), player.getUniqueId(), player.getName(),
                new ArrayList<>(event.getDrops()), Set.of(), false, null);
        if (chest == null) {
            player.sendMessage(Lang.c(player,
                    senzaCassa(player.getLocation()) ? "chest.protected-area" : "chest.no-room"));
            return;
        }
        // Remember what he was wearing.
        chest.worn = worn(player.getInventory().getContents());
        event.getDrops().clear();
        player.sendMessage(chestMessage(player, chest.world, chest.x, chest.y, chest.z));
    }

    /** What a body wore: the armour slots and the off hand (inventory slots 36 to 40). */
    static ItemStack[] worn(ItemStack[] gear) {
        // A player's contents hold 41 slots: 36 storage, 4 armour and the off hand at 40. A
        // shorter array gives null. Empty slots stay null in the result.
        if (gear.length < 41) {
            return null;
        }
        ItemStack[] worn = new ItemStack[5];
        for (int slot = 0; slot < 5; slot++) {
            ItemStack item = gear[36 + slot];
            if (item != null && !item.getType().isAir()) {
                worn[slot] = item.clone();
            }
        }
        return worn;
    }

    /** Sides checked for the second half of a double chest. */
    private static final BlockFace[] AROUND =
            {BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH};

    /** Places a chest, keeps what fits, collects the rest in the overflow list — or drops it. */
    DeathChest storeInChest(Location death, UUID owner, String ownerName, List<ItemStack> loot,
                            Set<Block> reserved, boolean buried, List<ItemStack> overflow) {
        Block base = null;
        // A downed player's chest goes beside him.
        if (buried) {
            if (loot.size() > 27) {
                // More than a single chest holds: look for a spot with room for a double chest.
                base = besideSpot(death, reserved, true);
            }
            if (base == null) {
                base = besideSpot(death, reserved, false);
            }
        }
        if (base == null) {
            base = chestSpot(death, reserved);
        }
        if (base == null) {
            return null;
        }
        // No chest where chests aren't allowed.
        if (senzaCassa(base.getLocation())) {
            return null;
        }
        Block mate = null;
        BlockFace side = null;
        // A single chest holds 27 stacks. Only beyond that is a second half looked for. If no side
        // is free, the single chest is used and the rest overflows.
        if (loot.size() > 27) {
            for (BlockFace face : AROUND) {
                Block near = base.getRelative(face);
                if (near.isReplaceable() && !reserved.contains(near)
                        && !senzaCassa(near.getLocation())) {
                    mate = near;
                    side = face;
                    break;
                }
            }
        }
        if (mate == null) {
            setChest(base, BlockFace.NORTH, Chest.Type.SINGLE);
        }
        else {
            // Both halves face the same way; which one is LEFT depends on the side of the second half.
            BlockFace facing = (side == BlockFace.EAST || side == BlockFace.WEST)
                    ? BlockFace.NORTH : BlockFace.EAST;
            boolean rightOfBase = side == BlockFace.EAST || side == BlockFace.SOUTH;
            setChest(base, facing, rightOfBase ? Chest.Type.LEFT : Chest.Type.RIGHT);
            setChest(mate, facing, rightOfBase ? Chest.Type.RIGHT : Chest.Type.LEFT);
        }

        org.bukkit.block.Chest state = (org.bukkit.block.Chest) base.getState();
        state.setCustomName(Lang.t(null, "chest.name", "player", ownerName));
        state.getPersistentDataContainer().set(chestKey, PersistentDataType.STRING, owner.toString());
        state.update(true);
        if (mate != null) {
            org.bukkit.block.Chest other = (org.bukkit.block.Chest) mate.getState();
            other.getPersistentDataContainer().set(chestKey, PersistentDataType.STRING, owner.toString());
            other.update(true);
        }

        DeathChest record = new DeathChest();
        record.world = death.getWorld().getName();
        record.x = base.getX();
        record.y = base.getY();
        record.z = base.getZ();
        record.twin = mate != null;
        if (mate != null) {
            record.x2 = mate.getX();
            record.y2 = mate.getY();
            record.z2 = mate.getZ();
        }
        record.owner = owner;
        record.ownerName = ownerName;
        // Chests of downed players never expire.
        record.downed = buried;
        // Chests of downed players never expire. With expiry off (zero or less), other chests are
        // placed but never registered.
        record.expires = buried ? Long.MAX_VALUE : System.currentTimeMillis() + chestExpireMillis;
        if (buried || chestExpireMillis > 0) {
            chests.aggiungi(record);
        }

        // The non-snapshot state writes items straight into the placed chest. A snapshot would
        // need its own update call before the items appeared.
        Inventory inventory = ((org.bukkit.block.Chest) base.getState(false)).getInventory();
        for (ItemStack item : loot) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Leftovers go to the overflow list when one is given. Otherwise they drop on top of
            // the chest's centre.
            for (ItemStack left : inventory.addItem(item).values()) {
                if (overflow != null) {
                    overflow.add(left);
                }
                else {
                    death.getWorld().dropItemNaturally(base.getLocation().add(0.5, 1, 0.5), left);
                }
            }
        }
        // The copy is taken after filling, so it holds exactly what the chest contains, not the
        // whole loot list.
        if (buried) {
            // Keep a serialized copy of what went into the chest.
            chests.copiaRoba(record, Base64.getEncoder()
                    .encodeToString(ItemStack.serializeItemsAsBytes(inventory.getContents())));
        }
        return record;
    }

    private static void setChest(Block block, BlockFace facing, Chest.Type type) {
        Chest data = (Chest) Material.CHEST.createBlockData();
        data.setFacing(facing);
        data.setType(type);
        block.setBlockData(data, true);
    }

    /** Horizontal offsets around the death spot: the four sides first, then the diagonals. */
    private static final int[][] BESIDE = {{1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * Finds a free block beside the death spot, on the same level, then one below, then one
     * above. When {@code large} is set the spot also needs a free neighbour for a double chest.
     */
    private static Block besideSpot(Location death, Set<Block> reserved, boolean large) {
        Block center = death.getBlock();
        // Same level first, then one below, then one above. Within each level, sides come before
        // diagonals.
        for (int dy : new int[]{0, -1, 1}) {
            for (int[] offset : BESIDE) {
                Block spot = center.getRelative(offset[0], dy, offset[1]);
                if (spot.isReplaceable() && !reserved.contains(spot)) {
                    if (!large) {
                        return spot;
                    }
                    // Only checks that a neighbour is free for the second half. The neighbour is
                    // not reserved here, and storeInChest looks for it again.
                    for (BlockFace side : AROUND) {
                        Block mate = spot.getRelative(side);
                        if (mate.isReplaceable() && !reserved.contains(mate)) {
                            return spot;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the death column up and down, alternating, up to 8 blocks away, then a 5x5
     * square at the death height.
     */
    private static Block chestSpot(Location death, Set<Block> reserved) {
        World world = death.getWorld();
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;
        int x = death.getBlockX();
        int z = death.getBlockZ();
        int y0 = Math.max(minY, Math.min(maxY, death.getBlockY()));
        // Step 0 checks the clamped death height once. The break keeps it from being checked
        // twice. With y0 = 64 the order is 64, 65, 63, 66, 62, and so on up to 72 and 56.
        for (int step = 0; step <= 8; step++) {
            for (int y : new int[]{y0 + step, y0 - step}) {
                if (y < minY || y > maxY) {
                    continue;
                }
                Block candidate = world.getBlockAt(x, y, z);
                if (candidate.isReplaceable() && !reserved.contains(candidate)) {
                    return candidate;
                }
                if (step == 0) {
                    break;
                }
            }
        }
        // The 5x5 square at y0 is tried only when the whole column is full. Its centre was already
        // checked at step 0.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Block candidate = world.getBlockAt(x + dx, y0, z + dz);
                if (candidate.isReplaceable() && !reserved.contains(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    Component chestMessage(CommandSender to, String world, int x, int y, int z) {
        String text = Lang.t(to, "chest.message", "x", x, "y", y, "z", z, "world", world);
        // Whole minutes only: 90000 ms shows as 1.
        if (chestExpireMillis > 0) {
            text += " " + Lang.t(to, "chest.expire", "minutes", chestExpireMillis / 60000);
        }
        return Lang.colori(text);
    }

    /** Queues expired chests for removal and requests the chunks of the chests returned. */
    private void expireChests() {
        long now = System.currentTimeMillis();
        for (DeathChest chest : scadute(chests, now, this::statoChunk, 4, inCoda(budget, this::scaduta))) {
            chiediChunk(chest);
        }
    }

    /** Postpones the chests, except those of downed players, whose owner passes the test. */
    static void trattieni(Registro chests, long expires, Predicate<UUID> reclama) {
        // Works on a copy of the registry, since rinvia changes it.
        for (DeathChest chest : chests.copia()) {
            if (!chest.downed && reclama.test(chest.owner)) {
                chests.rinvia(chest, expires);
            }
        }
    }

    /** After the limbo the player's chests expire one full expiry time from now. */
    void dopoLimbo(UUID player) {
        if (chestExpireMillis <= 0 || player == null) {
            return;
        }
        fissaCasse(player, System.currentTimeMillis() + chestExpireMillis);
    }

    /** Sets the expiry of the player's chests and, if any changed, saves the registry at once. */
    void casseNelLimbo(UUID player, long finisceNelLimbo) {
        if (chestExpireMillis <= 0 || player == null) {
            return;
        }
        if (fissaCasse(player, finisceNelLimbo)) {
            casseSubito(null);
        }
    }

    /** Same as above for a group of players, with a single save for all of them. */
    void casseNelLimbo(java.util.Collection<UUID> players, long finisceNelLimbo) {
        if (chestExpireMillis <= 0) {
            return;
        }
        boolean toccate = false;
        for (UUID player : players) {
            // The |= does not short-circuit, so every player's chests are updated even after one
            // has already changed; a single save then covers them all.
            if (player != null) toccate |= fissaCasse(player, finisceNelLimbo);
        }
        if (toccate) {
            casseSubito(null);
        }
    }

    /**
     * Brings the player's chests that expire later than one expiry time from now back to that
     * time. Returns whether any chest changed.
     */
    boolean casseFuoriLimbo(UUID player) {
        if (chestExpireMillis <= 0 || player == null) {
            return false;
        }
        long scade = System.currentTimeMillis() + chestExpireMillis;
        boolean trovate = false;
        for (DeathChest chest : chests.copia()) {
            // Only shortens an expiry, never extends it. Downed and returned chests are left
            // alone.
            if (!chest.downed && !chest.reso && player.equals(chest.owner) && chest.expires > scade) {
                chests.fissa(chest, scade);
                trovate = true;
            }
        }
        return trovate;
    }

    /** Touches only this player's chests, skipping downed and returned ones. */
    private boolean fissaCasse(UUID player, long finisceNelLimbo) {
        boolean trovate = false;
        for (DeathChest chest : chests.copia()) {
            if (!chest.downed && !chest.reso && player.equals(chest.owner)) {
                chests.fissa(chest, finisceNelLimbo);
                trovate = true;
            }
        }
        return trovate;
    }

    /** Saves the chest registry right away, then runs the callback. */
    void casseSubito(Runnable dopo) {
        // Without an archive nothing is saved and the callback does not run either.
        if (archivio != null) {
            archivio.salvaOraPoi("chests", dopo);
        }
    }

    /** Wraps an action so that it runs through the budget queue. */
    static Consumer<DeathChest> inCoda(Budget budget, Consumer<DeathChest> azione) {
        return chest -> budget.accoda(chiaveScaduta(chest), () -> azione.accept(chest));
    }

    /** Queue key for an expired chest. */
    static String chiaveScaduta(DeathChest chest) {
        // Built from the base block, so one chest always maps to the same key.
        return "cassa scaduta " + chest.world + " " + chest.x + "," + chest.y + "," + chest.z;
    }

}
