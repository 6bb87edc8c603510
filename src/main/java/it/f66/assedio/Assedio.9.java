package it.f66.assedio;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

public final class Assedio extends JavaPlugin implements Listener {

    private final Map<UUID, Integer> ladderMisses = new HashMap<>();

    /** Cestino: attivo o no, e numero di righe dell'inventario. */
    private boolean trashEnabled;
    private int trashRows;

    /** Limite alle torri costruite sotto i propri piedi. */
    private boolean towerEnabled;
    private int towerMaxHeight;
    private long towerResetMillis;
    /** Se vero, i giocatori in creativo non sono controllati. */
    private boolean towerIgnoreCreative;
    private boolean towerDebug;
    /** Quante celle sotto il piede si esaminano per riconoscere il vuoto. */
    private int towerVoidDepth;
    /** Se vero, il controllo vale anche nell'End. */
    private boolean towerInEnd;

    /** Gravità per i materiali scelti in configurazione. */
    private boolean gravityEnabled;
    /** Se falso cadono solo i blocchi marcati come piazzati (`marked`). */
    private boolean gravityNatural;
    /** Se vero, i piazzamenti in creativo non sono marcati. */
    private boolean gravityIgnoreCreative;
    private final Set<Material> gravityMaterials = EnumSet.noneOf(Material.class);

    /** Chiave del chunk con le chiavi locali dei blocchi piazzati. */
    private NamespacedKey placedKey;
    private Archivio archivio;
    Budget budget;
    private final Map<UUID, Hunt> hunts = new HashMap<>();
    private final Map<UUID, Integer> placedBy = new HashMap<>();
    private final Map<UUID, Tower> towers = new HashMap<>();
    private final Map<UUID, Long> placeWarned = new HashMap<>();
    private ATerra aTerra;
    Golem golem;
    Ritorno ritorno;
    Bussola bussola;
    Limbo limbo;
    Tempi tempi;

    /**
     * Il cestino: l'InventoryHolder serve a riconoscerlo alla chiusura,
     * quando viene svuotato.
     */
    private static final class Trash implements InventoryHolder {
        Inventory inventory;
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** Base e ultimo piazzamento della torre di un giocatore. */
    private static final class Tower {
        UUID world;
        int x;
        int y;
        int z;
        long time;
    }

    private boolean authMeCercato;

    /** `/assedio` passa a {@link #reloadCommand}; `/cestino` apre il cestino. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("assedio"))
            return reloadCommand(sender, args);
        if (!command.getName().equalsIgnoreCase("cestino")) return false;
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Lang.c(sender, "command.trash-console"));
            return true;
        }
        if (!trashEnabled) {
            player.sendMessage(Lang.c(player, "command.trash-off"));
            return true;
        }
        // Each opening creates a new holder and inventory, so players never share a cestino.
        Trash trash = new Trash();
        trash.inventory = Bukkit.createInventory(trash,
                trashRows * 9, Lang.c(player, "trash.title"));
        player.openInventory(trash.inventory);
        return true;
    }

    /**
     * Sottocomandi di `/assedio`: prima quelli del Limbo, poi `timings`
     * (resoconto dei tempi con i conti del budget e dell'archivio, o
     * `timings reset`) e `reload`.
     */
    private boolean reloadCommand(CommandSender sender, String[] args) {
        // Limbo subcommands are tried first and take precedence over timings and reload.
        if (args.length >= 1 && limbo != null && LimboComandi.eComando(args[0]))
            return limbo.comandi.esegui(sender, args);
        String sub = args.length >= 1 ? voce(args[0]) : null;
        if ("timings".equals(sub)) {
            if (args.length >= 2 && "reset".equals(voce(args[1]))) {
                tempi.azzera();
                sender.sendMessage(Lang.c(sender, "command.timings-reset"));
                return true;
            }
            if (!tempi.acceso())
                sender.sendMessage(Lang.c(sender, "command.timings-off"));
            // A copy is made so budget and archive lines can be added without touching the list
            // from tempi.
            var resoconto = new java.util.ArrayList<String>(tempi.resoconto());
            if (budget != null) resoconto.add(Lang.t(sender,
                    "command.budget", "waiting", budget.inAttesa(),
                    "done", budget.smaltiti()));
            if (archivio != null) resoconto.add(Lang.t(sender,
                    "command.archive", "count", archivio.inAttesa()));
            for (String riga : resoconto)
                sender.sendMessage(Lang.colori("&6" + riga));
            return true;
        }
        if (args.length == 1 && "reload".equals(sub)) {
            loadSettings();
            // The flag goes back to false so the next use searches again.
            authMeCercato = false;
            aTerra.load(getConfig());
            ritorno.load(getConfig());
            bussola.load(getConfig());
            if (limbo != null) limbo.load(getConfig());
            if (golem != null) golem.load(getConfig());
            sender.sendMessage(Lang.c(sender, "command.reloaded"));
            getLogger().info(Lang.t(null, "log.reloaded",
                    "sender", sender.getName()));
            return true;
        }
        sender.sendMessage(Lang.c(sender, "command.usage"));
        return true;
    }

    /** Le forme accettate per ogni sottocomando. */
    private static final Map<String, List<String>> PAROLE = Map.of(
            "reload", List.of("reload", "ricarica"),
            "timings", List.of("timings", "tempi"),
            "reset", List.of("reset", "azzera"));
    private static final float FALL_LIMIT = 2.0F;
    private static final int TOWER_RADIUS = 3;
    static final int PLACE_FREE = 0;
    static final int PLACE_PILLAR = 1;
    static final int PLACE_AIRBORNE = 2;
    static final int PLACE_EDGE = 3;
    static final int EMPTY = 0;
    static final int SOLID = 1;
    static final int LIQUID = 2;

    /** Riporta una parola scritta al sottocomando, anche nella forma tradotta. */
    static String voce(String word) {
        String w = word.toLowerCase(java.util.Locale.ROOT);
        // The fixed forms and the word translated through Lang are both accepted, in lower case.
        for (var e : PAROLE.entrySet())
            if (e.getValue().contains(w)
                    || w.equals(Lang.t(null, "words." + e.getKey())
                            .toLowerCase(java.util.Locale.ROOT)))
                return e.getKey();
        return null;
    }

    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("assedio")) return null;
        List<String> out = new java.util.ArrayList<>();
        if (args.length == 1) {
            for (String w : List.of("reload", "timings"))
                if (Lang.t(sender, "words." + w).startsWith(
                        args[0].toLowerCase(java.util.Locale.ROOT)))
                    out.add(Lang.t(sender, "words." + w));
            if ("br".startsWith(args[0].toLowerCase(java.util.Locale.ROOT)))
                out.add("br");
        } else if (args.length == 2 && "timings".equals(voce(args[0])))
            out.add(Lang.t(sender, "words.reset"));
        else if (args.length >= 2 && limbo != null
                && LimboComandi.eComando(args[0]))
            return limbo.comandi.tab(sender, args);
        else return out;
        return out;
    }

    /**
     * Il cestino si svuota alla chiusura; da una cassa chiusa dall'ultimo
     * che la guardava si tolgono gli oggetti riconosciuti da {@link #isGrab}.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        var inventory = event.getInventory();
        // The Trash holder marks the cestino. Its contents are discarded on every close.
        if (inventory.getHolder(false) instanceof Trash) {
            inventory.clear();
            return;
        }
        // Una cassa doppia conta chi guarda una qualsiasi delle due metà.
        int viewers = inventory.getViewers().size();
        if (inventory instanceof DoubleChestInventory chest) {
            viewers = Math.max(viewers,
                    Math.max(chest.getLeftSide().getViewers().size(),
                            chest.getRightSide().getViewers().size()));
        }
        // At most one viewer is tolerated, so the player who is closing does not prevent the
        // cleanup.
        if (inventory.getType() == InventoryType.CHEST && viewers <= 1) {
            ItemStack[] contents = inventory.getContents();
            for (int i = 0; i < contents.length; i++)
                if (isGrab(contents[i])) inventory.setItem(i, null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTower(BlockPlaceEvent event) {
        if (!towerEnabled) return;
        Player player = event.getPlayer();
        if (towerIgnoreCreative
                && player.getGameMode() == GameMode.CREATIVE) return;
        Block block = event.getBlockPlaced();
        if (!towerInEnd && block.getWorld().getEnvironment()
                == World.Environment.THE_END) return;
        if (limbo != null && limbo.costruzioneLibera(block.getWorld()))
            return;
        // Sulla scala non costruiamo: si sale.
        if (Tag.CLIMBABLE.isTagged(block.getType()) || player.isClimbing()
                || player.isInWater()) return;
        int verdict = placeVerdict(
                player.getBoundingBox(), block, towerVoidDepth);
        if (verdict == PLACE_FREE) return;
        if (protetta(block.getLocation())) return;
        switch (verdict) {
            case PLACE_PILLAR -> pillar(event, player, block);
            case PLACE_AIRBORNE ->
                    deny(event, player, "tower.message", "log.why-airborne");
            case PLACE_EDGE ->
                    deny(event, player, "tower.edge-message", "log.why-edge");
            default -> { }
        }
    }

    /** Classifica un piazzamento rispetto ai piedi del giocatore (PLACE_*). */
    public static int placeVerdict(BoundingBox feet, Block block,
            int voidDepth) {
        // Un blocco senza collisione non conta.
        if (collisionTop(block) <= 0.0) return PLACE_FREE;
        double y = feet.getMinY();
        double px = feet.getCenterX(), pz = feet.getCenterZ();
        // Blocco sotto il giocatore, poggiato su qualcosa di solido, mentre
        // il giocatore non poggia o lo attraversa: è un pilastro.
        boolean unsettled = !resting(feet, block);
        boolean clipping = overlaps(block, feet);
        // The block must lie within 0.8 of the player's centre on each axis, reach no higher than
        // the feet plus 1.01, sit no more than about 2.5 below them, and stand on something not
        // passable.
        boolean pillar = Math.abs(px - (block.getX() + 0.5)) <= 0.8
                && Math.abs(pz - (block.getZ() + 0.5)) <= 0.8
                && block.getY() + collisionTop(block) <= y + 1.01
                && block.getY() + 1 >= y - 1.5
                && !block.getRelative(BlockFace.DOWN).isPassable();
        // A pillar is refused only when the player is not resting on other ground or the block
        // overlaps their box.
        if (pillar && (unsettled || clipping)) return PLACE_PILLAR;
        // Sopra il livello dei piedi: libero.
        if (block.getY() > Math.floor(y + 0.01)) return PLACE_FREE;
        // Giocatore appoggiato: si nega solo se sotto i piedi c'è il vuoto.
        if (!unsettled && !clipping)
            return overVoid(px, y, pz, block, voidDepth)
                    ? PLACE_EDGE : PLACE_FREE;
        return PLACE_AIRBORNE;
    }

    /** Segue l'altezza della torre e la nega oltre il massimo o in caduta. */
    private void pillar(BlockPlaceEvent event, Player player, Block block) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Tower tower = towers.get(id);
        boolean same = tower != null
                && block.getWorld().getUID().equals(tower.world)
                && towerContinues(now - tower.time, towerResetMillis,
                        tower.x, tower.y, tower.z,
                        block.getX(), block.getY(), block.getZ());
        // Example: base at y = 64 and a new block at y = 68 give height 5.
        int height = same ? block.getY() - tower.y + 1 : 1;
        // Falling more than FALL_LIMIT blocks is refused whatever the height.
        boolean falling = player.getFallDistance() > FALL_LIMIT;
        if (falling || height > towerMaxHeight) {
            // A refused attempt also refreshes the time, so repeated tries keep the same tower
            // from expiring.
            if (same) tower.time = now;
            String why = falling ? "log.why-falling" : "log.why-height";
            deny(event, player, "tower.message", why,
                    "height", height, "max", towerMaxHeight);
            return;
        }
        if (!same) {
            tower = new Tower();
            tower.world = block.getWorld().getUID();
            tower.x = block.getX();
            tower.y = block.getY();
            tower.z = block.getZ();
            towers.put(id, tower);
        }
        tower.time = now;
        if (towerDebug)
            getLogger().info(Lang.t(null, "log.tower-pillar",
                    "player", player.getName(), "x", block.getX(),
                    "y", block.getY(), "z", block.getZ(),
                    "height", height, "max", towerMaxHeight));
    }

    /** Annulla il piazzamento e avvisa il giocatore al più ogni 2 secondi. */
    private void deny(BlockPlaceEvent event, Player player,
            String messageKey, String whyKey, Object... vars) {
        event.setCancelled(true);
        // After the cancel, the player's inventory is sent again so the client shows the item
        // still in hand.
        player.updateInventory();
        Block block = event.getBlockPlaced();
        if (towerDebug)
            getLogger().info(Lang.t(null, "log.tower-blocked",
                    "player", player.getName(),
                    "why", Lang.t(null, whyKey, vars),
                    "x", block.getX(), "y", block.getY(), "z", block.getZ(),
                    "feet", String.format(java.util.Locale.ROOT,
                            "%.2f", player.getLocation().getY())));
        long now = System.currentTimeMillis();
        String message = Lang.t(player, messageKey);
        // An empty translation turns the message off. Otherwise it is repeated no more than once
        // every 2000 ms per player.
        if (!message.isEmpty() && now - placeWarned.getOrDefault(
                player.getUniqueId(), 0L) > 2000) {
            placeWarned.put(player.getUniqueId(), now);
            player.sendMessage(Lang.colori(message));
        }
    }

    /** La torre continua se è recente, non scende e resta vicina alla base. */
    static boolean towerContinues(long elapsed, long resetMillis,
            int baseX, int baseY, int baseZ, int x, int y, int z) {
        // The tower continues only within the reset time, at or above the base, and within
        // TOWER_RADIUS on x and z. That is a 7 by 7 column around the base.
        return elapsed <= resetMillis
                && y >= baseY
                && Math.abs(x - baseX) <= TOWER_RADIUS
                && Math.abs(z - baseZ) <= TOWER_RADIUS;
    }

    /** L'altezza massima della forma di collisione (0 se non ne ha). */
    static double collisionTop(Block block) {
        double top = 0.0;
        // The maximum of all the shape's boxes is taken, so slabs and fences give their real
        // height.
        for (BoundingBox c : block.getCollisionShape().getBoundingBoxes())
            top = Math.max(top, c.getMaxY());
        return top;
    }

    private static boolean overlaps(Block block, BoundingBox feet) {
        for (BoundingBox c : block.getCollisionShape().getBoundingBoxes())
            if (c.clone().shift(block.getX(), block.getY(), block.getZ())
                    .overlaps(feet)) return true;
        return false;
    }

    /** Il giocatore poggia su un blocco diverso da quello piazzato? */
    private static boolean resting(BoundingBox feet, Block block) {
        double top = feet.getMinY();
        World world = block.getWorld();
        int x0 = (int) Math.floor(feet.getMinX());
        // The 1e-7 keeps a box ending exactly on a block edge from reaching into the next column.
        int x1 = (int) Math.floor(feet.getMaxX() - 1.0e-7);
        int z0 = (int) Math.floor(feet.getMinZ());
        int z1 = (int) Math.floor(feet.getMaxZ() - 1.0e-7);
        // The scan starts 0.6 below the feet so supports taller than one block count. Example:
        // feet at 65.5 on a fence at 64, whose top is 1.5, scans from 64.
        for (int y = (int) Math.floor(top - 0.6);
                y <= (int) Math.floor(top); ++y)
            for (int x = x0; x <= x1; ++x)
                for (int z = z0; z <= z1; ++z) {
                    Block under = world.getBlockAt(x, y, z);
                    // The block just placed never counts as ground, so a player standing only on
                    // it stays unsettled.
                    if (under.equals(block)) continue;
                    for (BoundingBox b : under.getCollisionShape().getBoundingBoxes())
                        if (restsOn(y + b.getMaxY(), top)
                                && x + b.getMinX() < feet.getMaxX()
                                && x + b.getMaxX() > feet.getMinX()
                                && z + b.getMinZ() < feet.getMaxZ()
                                && z + b.getMaxZ() > feet.getMinZ())
                            return true;
                }
        return false;
    }

    /** La cima del supporto coincide con i piedi, a meno di 0.06. */
    static boolean restsOn(double supportTop, double footY) {
        // A tolerance of 0.06 accepts small errors in the player's position.
        return Math.abs(supportTop - footY) <= 0.06;
    }

    /** Esamina la colonna sotto i piedi, escluso il blocco piazzato. */
    private static boolean overVoid(double x, double y, double z, Block block, int depth) {
        Block below = block.getWorld().getBlockAt((int) Math.floor(x),
                (int) Math.floor(y - 0.001), (int) Math.floor(z));
        int[] column = new int[depth];
        for (int i = 0; i < depth; ++i) {
            Block b = below.getRelative(0, -i, 0);
            // Cells below the world floor and the placed block itself count as empty.
            column[i] = b.equals(block) || b.getY() < b.getWorld().getMinHeight()
                    ? EMPTY
                    : b.isLiquid() ? LIQUID : b.isPassable() ? EMPTY : SOLID;
        }
        return voidColumn(column);
    }

    /** Vuoto se il primo blocco pieno è un liquido o se non ce n'è nessuno. */
    static boolean voidColumn(int[] column) {
        for (int cell : column) {
            if (cell == LIQUID) return true;
            if (cell == SOLID) return false;
        }
        // An all-empty column is void. With a depth of 0 the column has no cells, so every settled
        // placement counts as over the void.
        return true;
    }

    /** Marca il blocco piazzato e, al tick dopo, lo fa cadere se non ha appoggio. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGravityPlace(BlockPlaceEvent event) {
        if (!gravityEnabled) return;
        if (gravityIgnoreCreative
                && event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
        Block block = event.getBlockPlaced();
        if (!gravityMaterials.contains(block.getType())) return;
        if (protetta(block.getLocation())) return;
        if (limbo != null && limbo.costruzioneLibera(block.getWorld()))
            return;
        mark(block, true);
        // The check waits one tick so it sees the world after the placement.
        Bukkit.getScheduler().runTask(this,
                () -> fallIfUnsupported(block));
    }

    /** Toglie la marca al blocco rotto e controlla quello sopra. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityBreak(BlockBreakEvent event) {
        if (!gravityEnabled) return;
        Block block = event.getBlock();
        if (gravityMaterials.contains(block.getType()))
            mark(block, false);
        Block above = block.getRelative(BlockFace.UP);
        if (gravityMaterials.contains(above.getType()))
            Bukkit.getScheduler().runTask(this,
                    () -> fallIfUnsupported(above));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityExplode(EntityExplodeEvent event) {
        afterExplosion(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityExplode(BlockExplodeEvent event) {
        afterExplosion(event.blockList());
    }

    private void afterExplosion(java.util.List<Block> blocks) {
        if (!gravityEnabled || blocks.isEmpty()) return;
        // I blocchi sopra quelli esplosi si controllano al tick dopo.
        var above = new java.util.ArrayList<Block>();
        for (Block block : blocks) {
            Block up = block.getRelative(BlockFace.UP);
            if (gravityMaterials.contains(up.getType())) above.add(up);
        }
        if (above.isEmpty()) return;
        Bukkit.getScheduler().runTask(this, () -> {
            for (Block block : above) fallIfUnsupported(block);
        });
    }

    /** Un blocco caduto che atterra resta marcato. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityLand(EntityChangeBlockEvent event) {
        if (!gravityEnabled) return;
        if (!(event.getEntity() instanceof FallingBlock)) return;
        // The landing cell is marked, so with gravityNatural false the block can fall again.
        if (gravityMaterials.contains(event.getTo()))
            mark(event.getBlock(), true);
    }

    /** Fa cadere il blocco se sotto non ha appoggio, poi controlla quello sopra. */
    private void fallIfUnsupported(Block block) {
        if (!gravityEnabled) return;
        if (!gravityMaterials.contains(block.getType())) return;
        // With gravityNatural false, only marked blocks fall.
        if (!gravityNatural && !marked(block)) return;
        Block below = block.getRelative(BlockFace.DOWN);
        // Air, liquid or a replaceable block below gives no support.
        if (!below.getType().isAir() && !below.isLiquid()
                && !below.isReplaceable()) return;
        if (protetta(block.getLocation())) return;
        BlockData data = block.getBlockData();
        // The mark is removed before the block turns to air. onGravityLand marks it again at the
        // cell where it lands.
        mark(block, false);
        block.setType(Material.AIR);
        block.getWorld().spawnFallingBlock(
                block.getLocation().add(0.5, 0.0, 0.5), data);
        // Once this block is air, the one above loses its support. A whole column falls through
        // recursion, one call per block.
        fallIfUnsupported(block.getRelative(BlockFace.UP));
    }

    /** Il blocco è registrato come piazzato nel suo chunk? */
    private boolean marked(Block block) {
        int[] placed = block.getChunk().getPersistentDataContainer()
                .get(placedKey, PersistentDataType.INTEGER_ARRAY);
        if (placed == null) return false;
        int key = localKey(block.getX(), block.getY(), block.getZ());
        for (int k : placed) if (k == key) return true;
        return false;
    }

    /** Aggiunge o toglie la marca, scrivendo solo se cambia qualcosa. */
    private void mark(Block block, boolean placed) {
        var container = block.getChunk().getPersistentDataContainer();
        int[] marks = container.getOrDefault(placedKey,
                PersistentDataType.INTEGER_ARRAY, new int[0]);
        int[] updated = toggle(marks,
                localKey(block.getX(), block.getY(), block.getZ()), placed);
        // Same array means nothing changed, so the chunk is left untouched.
        if (updated == marks) return;
        // An emptied list removes the key instead of storing an empty array.
        if (updated.length == 0)
            container.remove(placedKey);
        else
            container.set(placedKey, PersistentDataType.INTEGER_ARRAY, updated);
    }

    /** Aggiunge o toglie una chiave; se nulla cambia restituisce lo stesso array. */
    static int[] toggle(int[] marks, int local, boolean placed) {
        int at = -1;
        for (int i = 0; i < marks.length && at < 0; ++i)
            if (marks[i] == local) at = i;
        // No change returns the same array object, and mark() relies on that identity to skip the
        // write. Removing a key that is absent never gets here, so the shrunk array never has a
        // negative length.
        if (placed == (at >= 0)) return marks;
        if (placed) {
            int[] grown = java.util.Arrays.copyOf(marks, marks.length + 1);
            grown[marks.length] = local;
            return grown;
        }
        int[] shrunk = new int[marks.length - 1];
        System.arraycopy(marks, 0, shrunk, 0, at);
        System.arraycopy(marks, at + 1, shrunk, at, marks.length - at - 1);
        return shrunk;
    }

    /** Chiave del blocco entro il chunk: y spostata di 2048, poi x e z locali. */
    static int localKey(int x, int y, int z) {
        // Example: x = -1, y = -64, z = 17 gives (1984 << 8) | (15 << 4) | 1 = 508145. The 2048
        // shift keeps negative y positive, and x and z keep only their position inside the chunk.
        return ((y + 2048) << 8) | ((x & 15) << 4) | (z & 15);
    }

    /** Toglie le voci delle entità che non esistono più. */
    private void pruneDeadEntries() {
        pruneMap(hunts);
        pruneMap(placedBy);
        pruneMap(ladderMisses);
    }

    private void pruneMap(Map<UUID, ?> map) {
        // Entries are removed when the entity is not found or is dead.
        map.keySet().removeIf(id -> {
            var entity = Bukkit.getEntity(id);
            return entity == null || entity.isDead();
        });
    }

    /** Segno di una componente, con una zona morta di 0.3. */
    static int sign(double axis) {
        // Example: 0.25 gives 0, -0.4 gives -1.
        return axis > 0.3 ? 1 : axis < -0.3 ? -1 : 0;
    }

    private static long blockKey(Block block) {
        return cellKey(block.getX(), block.getY(), block.getZ());
    }

    /** x e z in 26 bit ciascuna, y spostata di 2048 nei 12 bit bassi. */
    private static long cellKey(int x, int y, int z) {
        // Example: y = -64 is stored as 1984 in the low 12 bits. x takes bits 38 to 63 and z bits
        // 12 to 37, so the three fields never overlap.
        return (x & 0x3ffffffL) << 38
                | (z & 0x3ffffffL) << 12
                | (y + 2048) & 0xfffL;
    }
}
