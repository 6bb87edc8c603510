package it.f66.assedio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.DoubleChest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class Assedio extends JavaPlugin implements Listener {

    final Registro chests = new Registro(() -> archivio, "chests");
    boolean chestEnabled;
    private boolean grabAllEnabled;

    static final class DeathChest {
        String world; int x, y, z; boolean twin; int x2, y2, z2;
        UUID owner; long expires; boolean downed; String backup;
        boolean reso; boolean grabbing;
        int tentativiChunk;
        ItemStack[] worn;
        String ownerName;

        boolean contains(Block b) {
            if (!b.getWorld().getName().equals(world)) return false;
            return (b.getX() == x && b.getY() == y && b.getZ() == z)
                    || (twin && b.getX() == x2 && b.getY() == y2 && b.getZ() == z2);
        }
    }

    record CassaSalvata(String world, int x, int y, int z, boolean twin,
                        int x2, int y2, int z2,
                        String owner, long expires, boolean downed, String backup,
                        boolean reso) {}

    record CasseSalvate(java.util.List<CassaSalvata> casse, long battito) {}
    org.bukkit.NamespacedKey chestKey;
    private org.bukkit.NamespacedKey grabKey;
    private File chestsFile;

    interface Chunks { int stato(String world, int x, int z); }

    interface Caricatore { void chiedi(String world, int x, int z, Consumer<Boolean> risposta); }

    static java.util.List<DeathChest> scadute(Registro registro, long ora, Chunks chunks,
                                        int limite, Consumer<DeathChest> caricare) {
        java.util.List<DeathChest> pronte = new java.util.ArrayList<>();
        for (DeathChest chest : registro.copia()) {
            if (chest.expires > ora) continue;
            int stato = chunks.stato(chest.world, chest.x, chest.z);
            int statoDoppia = chest.twin ? chunks.stato(chest.world, chest.x2, chest.z2) : stato;
            // world known but a chunk is not loaded: the chest still has to be loaded first
            if (stato >= 0 && statoDoppia >= 0
                    && (stato <= 0 || statoDoppia <= 0)) {
                // Chests over the limit stay registered and are picked up again on a later round,
                // since only the ones handed to caricare are removed.
                if (pronte.size() < limite) pronte.add(chest);
            } else {
                registro.togli(chest);
                caricare.accept(chest);
            }
        }
        // Runs on every round, even when nothing has expired, so the heartbeat keeps moving while
        // the server is up.
        registro.battito();
        return pronte;
    }

    static void portaVia(Registro registro, DeathChest chest, Chunks chunks,
                         Caricatore caricatore, int chunkPerVolta,
                         Consumer<DeathChest> caricata, Consumer<DeathChest> consegnata) {
        // With chunkPerVolta 5, calls one to five ask for a chunk and the sixth unregisters the
        // chest and gives up.
        if (++chest.tentativiChunk > chunkPerVolta) {
            registro.togli(chest);
            consegnata.accept(chest);
            return;
        }
        // If the first half's chunk is already loaded, the twin's chunk is the one still missing,
        // so that one is requested.
        boolean daDoppia = chest.twin && chunks.stato(chest.world, chest.x, chest.z) > 0;
        chiediMeta(registro, chest, chunks, caricatore, caricata, daDoppia);
    }

    private static void chiediMeta(Registro registro, DeathChest chest, Chunks chunks,
                                   Caricatore caricatore, Consumer<DeathChest> caricata,
                                   boolean vediDoppia) {
        int x = vediDoppia ? chest.x2 : chest.x;
        int z = vediDoppia ? chest.z2 : chest.z;
        caricatore.chiedi(chest.world, x, z, caricato -> {
            // The answer comes later, so everything is checked again: the chest may have been
            // taken out of the registry, had its expiry moved, or had a chunk unloaded meanwhile.
            if (!Boolean.TRUE.equals(caricato) || !registro.contiene(chest)) return;
            if (chest.expires > System.currentTimeMillis()) return;
            if (chunks.stato(chest.world, chest.x, chest.z) <= 0) return;
            if (chest.twin && chunks.stato(chest.world, chest.x2, chest.z2) <= 0) {
                // The twin's chunk is requested only once per call; if it is still unloaded after
                // that, the chest stays registered for the next round.
                if (!vediDoppia) {
                    chiediMeta(registro, chest, chunks, caricatore, caricata, true);
                }
                return;
            }
            registro.togli(chest);
            caricata.accept(chest);
        });
    }

    // -1: unknown world, 0: chunk not loaded, 1: chunk loaded
    private int statoChunk(String mondo, int x, int z) {
        World w = Bukkit.getWorld(mondo);
        if (w == null) return -1;
        // Block to chunk coordinates by arithmetic shift, which floors negatives: 17 >> 4 = 1, -1
        // >> 4 = -1.
        return w.isChunkLoaded(x >> 4, z >> 4) ? 1 : 0;
    }

    private void scaduta(DeathChest chest) {
        World w = Bukkit.getWorld(chest.world);
        // Blocks are removed only when both halves' chunks are loaded, but the owner is told in
        // every case.
        if (w != null && toccabile(chest, this::statoChunk)) {
            removeMarkedChest(chest, w.getBlockAt(chest.x, chest.y, chest.z));
            if (chest.twin) {
                removeMarkedChest(chest, w.getBlockAt(chest.x2, chest.y2, chest.z2));
            }
        }
        avvisaScadenza(chest);
    }

    static boolean toccabile(DeathChest chest, Chunks chunks) {
        return chunks.stato(chest.world, chest.x, chest.z) > 0
                && (!chest.twin || chunks.stato(chest.world, chest.x2, chest.z2) > 0);
    }

    private void avvisaScadenza(DeathChest chest) {
        Player p = Bukkit.getPlayer(chest.owner);
        if (p != null) {
            p.sendMessage(it.f66.assedio.Lang.c(p, "chest.expired", "x", chest.x, "y", chest.y,
                    "z", chest.z, "world", chest.world));
        }
    }


    private void chiediChunk(DeathChest chest) {
        World w = Bukkit.getWorld(chest.world);
        if (w == null) return;
        portaVia(chests, chest, this::statoChunk, this::caricaChunk, 5, this::scaduta, this::arresa);
    }

    private void caricaChunk(String mondo, int x, int z, Consumer<Boolean> risposta) {
        World w = Bukkit.getWorld(mondo);
        if (w == null) { risposta.accept(false); return; }
        // The false argument asks for an existing chunk without generating one, so a chunk that
        // was never generated answers false.
        w.getChunkAtAsync(x >> 4, z >> 4, false, c -> risposta.accept(c != null));
    }

    private void arresa(DeathChest chest) {
        avvisaScadenza(chest);
        getLogger().warning(Lang.t(null, "log.chest-unloaded", "world", chest.world,
                "x", chest.x, "y", chest.y, "z", chest.z));
    }

    private void removeMarkedChest(DeathChest chest, Block b) {
        DeathChest altra = chests.trova(b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
        // Another registered chest may now sit at these coordinates; its block is left alone.
        if (altra == null || altra == chest) removeMarkedChest(b);
    }

    private void removeMarkedChest(Block b) {
        if (!(b.getState(false) instanceof org.bukkit.block.Chest chest)) return;
        // Only chests carrying the plugin's marker are removed, so a player's own chest placed at
        // the same spot survives.
        if (!chest.getPersistentDataContainer().has(chestKey, PersistentDataType.STRING)) return;
        // Must run before the inventory is cleared, because it reads the backpack ids from the
        // contents.
        zaini(chest.getBlockInventory());
        chest.getBlockInventory().clear();
        b.setType(Material.AIR);
    }

    private void zaini(Inventory inv) {
        Plugin zaino = getServer().getPluginManager().getPlugin("Zaino");
        if (zaino == null) return;
        if (zaino.isEnabled()) {
            try {
                zaino.getClass().getMethod("scadutiInCassa", Inventory.class).invoke(zaino, inv);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                getLogger().warning("Zaino: scadutiInCassa " + e);
            }
        }
        // plugin disabled or call failed: append the backpack ids to its file instead
        org.bukkit.NamespacedKey chiave = org.bukkit.NamespacedKey.fromString("zaino:id");
        StringBuilder ids = new StringBuilder();
        for (ItemStack it : inv.getContents()) {
            String id = it == null ? null
                    : it.getPersistentDataContainer().get(chiave, PersistentDataType.STRING);
            if (id != null) ids.append(id).append(System.lineSeparator());
        }
        // No backpacks found: nothing is written and no file is created.
        if (ids.isEmpty()) return;
        try {
            File file = new File(zaino.getDataFolder(), "zaini-scaduti.txt");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), ids, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().warning("Zaino: zaini-scaduti.txt " + e);
        }
    }

    private void loadChests() {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(chestsFile);
        java.util.List<DeathChest> caricate = leggiCasse(cfg);
        chests.carica(caricate);
        long battito = cfg.getLong("battito",
                chestsFile.exists() ? chestsFile.lastModified() : 0L);
        // Saved 30 minutes before this start: durata is 1_800_000 ms and the log reports 30
        // minutes.
        long durata = System.currentTimeMillis() - battito;
        // shift expiry times by the time the server was off
        if (battito > 0 && durata > 0 && !chests.vuoto()) {
            chests.slitta(durata);
            getLogger().info(Lang.t(null, "log.server-off", "minutes", durata / 60_000));
        }
    }

    static java.util.List<DeathChest> leggiCasse(YamlConfiguration cfg) {
        java.util.List<DeathChest> lette = new java.util.ArrayList<>();
        for (String key : cfg.getKeys(false)) {
            if (key.equals("battito")) continue;
            DeathChest c = new DeathChest();
            c.world = cfg.getString(key + ".world", "world");
            c.x = cfg.getInt(key + ".x"); c.y = cfg.getInt(key + ".y"); c.z = cfg.getInt(key + ".z");
            // A twin is recognised only by the presence of x2, which testoCasse writes only for
            // twins.
            c.twin = cfg.contains(key + ".x2");
            c.x2 = cfg.getInt(key + ".x2"); c.y2 = cfg.getInt(key + ".y2"); c.z2 = cfg.getInt(key + ".z2");
            c.owner = UUID.fromString(cfg.getString(key + ".owner",
                    new UUID(0, 0).toString()));
            c.expires = cfg.getLong(key + ".expires");
            c.downed = cfg.getBoolean(key + ".downed");
            c.backup = cfg.getString(key + ".backup");
            // reso is only honoured on a downed chest.
            c.reso = c.downed && cfg.getBoolean(key + ".reso");
            lette.add(c);
        }
        return lette;
    }

    static long shifted(long scadenza, long assenza) {
        // Values of zero or below mean no expiry and are kept; a sum that would exceed
        // Long.MAX_VALUE also leaves the expiry unchanged. shifted(1000, 500) = 1500.
        if (scadenza <= 0 || assenza <= 0 || scadenza > Long.MAX_VALUE - assenza) return scadenza;
        return scadenza + assenza;
    }

    /**
     * Copies the saved fields into records, so later changes to a DeathChest do not reach the
     * text. worn, ownerName, grabbing and tentativiChunk are not saved.
     */
    static CasseSalvate istantanea(java.lang.Iterable<DeathChest> casse, long ora) {
        java.util.List<CassaSalvata> snap = new java.util.ArrayList<>();
        for (DeathChest c : casse) {
            snap.add(new CassaSalvata(c.world, c.x, c.y, c.z, c.twin, c.x2, c.y2, c.z2,
                    c.owner.toString(), c.expires, c.downed, c.backup, c.reso));
        }
        return new CasseSalvate(snap, ora);
    }

    static String testoCasse(CasseSalvate dati) {
        YamlConfiguration cfg = new YamlConfiguration();
        int n = 0;
        for (CassaSalvata c : dati.casse()) {
            // Keys are renumbered c0, c1, … on every save; they carry no identity between saves.
            String key = "c" + n++;
            cfg.set(key + ".world", c.world()); cfg.set(key + ".x", c.x()); cfg.set(key + ".y", c.y()); cfg.set(key + ".z", c.z());
            if (c.twin()) { cfg.set(key + ".x2", c.x2()); cfg.set(key + ".y2", c.y2()); cfg.set(key + ".z2", c.z2()); }
            cfg.set(key + ".owner", c.owner()); cfg.set(key + ".expires", c.expires());
            if (c.downed()) { cfg.set(key + ".downed", true); cfg.set(key + ".backup", c.backup());
                if (c.reso()) cfg.set(key + ".reso", true); }
        }
        cfg.set("battito", dati.battito());
        return cfg.saveToString();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChestOpen(InventoryOpenEvent e) {
        if (!chestEnabled || !grabAllEnabled) return;
        if (chestOf(e.getInventory()) == null) return;
        addGrab(e.getInventory());
    }

    private void addGrab(Inventory inv) {
        DeathChest chest = chestOf(inv);
        // A single death chest merged with a neighbouring chest shows the double inventory; only
        // the death chest's own half gets the button.
        if (chest != null && !chest.twin && inv.getHolder(false) instanceof DoubleChest dc) {
            for (InventoryHolder mezza : new InventoryHolder[]
                    { dc.getLeftSide(false), dc.getRightSide(false) }) {
                if (mezza instanceof org.bukkit.block.Chest mc && chestAt(mc.getBlock()) == chest) {
                    inv = mc.getBlockInventory();
                }
            }
        }
        // The button lives in the last slot; copies found anywhere else are removed first.
        int grabSlot = inv.getSize() - 1;
        for (int i = 0; i < grabSlot; i++) {
            if (isGrab(inv.getItem(i))) inv.setItem(i, null);
        }
        if (isGrab(inv.getItem(grabSlot))) return;
        ItemStack precedente = inv.getItem(grabSlot);
        if (precedente != null && !precedente.getType().isAir()) {
            int libero = inv.firstEmpty();
            // Chest full: no button is added rather than overwriting the item in the last slot.
            if (libero < 0) return;
            inv.setItem(libero, precedente);
        }
        inv.setItem(grabSlot, grabItem());
    }

    private ItemStack grabItem() {
        ItemStack it = new ItemStack(Material.HOPPER);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Lang.c(null, "chest.grab-all-name")
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
        meta.lore(List.of(Lang.c(null, "chest.grab-all-lore")
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
        meta.getPersistentDataContainer().set(grabKey, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    boolean isGrab(ItemStack it) {
        // Both the hopper type and the marker are required, so an ordinary hopper is never taken
        // for the button.
        return it != null && it.getType() == Material.HOPPER
                && it.getPersistentDataContainer().has(grabKey, PersistentDataType.BYTE);
    }

    DeathChest chestOf(Inventory inv) {
        if (chests.vuoto() || inv.getType() != InventoryType.CHEST) return null;
        InventoryHolder holder = inv.getHolder(false);
        if (holder instanceof org.bukkit.block.Chest chest) return chestAt(chest.getBlock());
        if (holder instanceof DoubleChest dc) {
            DeathChest trovata = dc.getLeftSide(false) instanceof org.bukkit.block.Chest l
                    ? chestAt(l.getBlock()) : null;
            // Left half is checked first; the right half only when the left one is not a death
            // chest.
            if (trovata == null && dc.getRightSide(false) instanceof org.bukkit.block.Chest r) {
                trovata = chestAt(r.getBlock());
            }
            return trovata;
        }
        return null;
    }

    private DeathChest chestAt(Block b) {
        return chests.trova(b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onGrabClick(InventoryClickEvent e) {
        boolean era = isGrab(e.getCurrentItem());
        // Any click that would move the button, whether clicked, on the cursor or swapped in with
        // a number key, is cancelled, even while the feature is off.
        if (!era && !isGrab(e.getCursor()) && !isGrab(hotbarSwap(e))) return;
        e.setCancelled(true);
        if (!chestEnabled || !grabAllEnabled) return;
        // Only a click on the button itself inside a chest starts the grab; clicks in the player's
        // own inventory do not.
        if (!era || e.getClickedInventory() == null
                || e.getClickedInventory().equals(e.getWhoClicked().getInventory())
                || !(e.getWhoClicked() instanceof Player p)) return;
        Inventory chestInv = e.getClickedInventory();
        DeathChest chest = chestOf(chestInv);
        // grabbing stops repeated clicks from queueing several grabs before the task runs.
        if (chest == null || chest.grabbing) return;
        chest.grabbing = true;
        // Deferred to the next tick, so the inventory is changed after the click event has
        // finished.
        Bukkit.getScheduler().runTask(this, () -> grabAll(p, chestInv, chest));
    }

    private static ItemStack hotbarSwap(InventoryClickEvent e) {
        // getHotbarButton is -1 unless a number key was used.
        return e.getHotbarButton() < 0 ? null
                : e.getWhoClicked().getInventory().getItem(e.getHotbarButton());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onGrabDrag(InventoryDragEvent e) {
        if (isGrab(e.getOldCursor())) { e.setCancelled(true); return; }
        for (int slot : e.getRawSlots()) {
            if (isGrab(e.getView().getItem(slot))) { e.setCancelled(true); return; }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onGrabHopper(InventoryMoveItemEvent e) {
        // Keeps hoppers from pulling the button out of a chest.
        if (chests.vuoto() || e.getSource().getType() != InventoryType.CHEST) return;
        if (isGrab(e.getItem())) e.setCancelled(true);
    }

    /**
     * MONITOR with ignoreCancelled: buttons are removed only when the break actually goes ahead,
     * so they never drop as items.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChestBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        if (b.getType() != Material.CHEST) return;
        if (!(b.getState(false) instanceof org.bukkit.block.Chest chest)) return;
        Inventory inv = chest.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            if (isGrab(inv.getItem(i))) inv.setItem(i, null);
        }
    }

    private void grabAll(Player p, Inventory chestInv, DeathChest chest) {
        // Clearing the flag lets the chest be grabbed again later.
        if (!p.isOnline()) { chest.grabbing = false; return; }
        Inventory origine = chestInv;
        if (!chest.twin && chestInv.getHolder(false) instanceof DoubleChest dc) {
            for (InventoryHolder mezza : new InventoryHolder[]
                    { dc.getLeftSide(false), dc.getRightSide(false) }) {
                if (mezza instanceof org.bukkit.block.Chest mc && chestAt(mc.getBlock()) == chest) {
                    origine = mc.getBlockInventory();
                }
            }
        }
        java.util.List<ItemStack> tolti = new java.util.ArrayList<>();
        for (ItemStack it : origine.getContents()) {
            if (it != null && !it.getType().isAir() && !isGrab(it)) tolti.add(it.clone());
        }
        // When only one half of a double inventory belongs to the chest, just that half's
        // non-button slots are emptied.
        if (origine == chestInv) {
            chestInv.clear();
        } else {
            for (int i = 0; i < origine.getSize(); i++) {
                if (!isGrab(origine.getItem(i))) origine.setItem(i, null);
            }
        }

        // Iterates a copy because closing an inventory changes the viewer list.
        for (HumanEntity v : new java.util.ArrayList<>(chestInv.getViewers())) {
            v.closeInventory();
        }
        removeChest(chest);
        if (chest.backup != null) casseSubito(null);

        // the owner gets the worn armour back into empty armour slots
        if (chest.worn != null && p.getUniqueId().equals(chest.owner)) {
            for (int i = 0; i < chest.worn.length; i++) {
                if (chest.worn[i] == null) continue;
                ItemStack r = p.getInventory().getItem(36 + i);
                if (r != null && !r.getType().isAir()) continue;
                java.util.Iterator<ItemStack> it = tolti.iterator();
                while (it.hasNext()) {
                    ItemStack t = it.next();
                    if (!t.isSimilar(chest.worn[i])) continue;
                    // At most the amount that was worn goes back; the rest of the stack stays in
                    // tolti for the normal inventory.
                    int quanti = Math.min(t.getAmount(), chest.worn[i].getAmount());
                    ItemStack metti = t.clone();
                    metti.setAmount(quanti);
                    p.getInventory().setItem(36 + i, metti);
                    if (quanti == t.getAmount()) it.remove();
                    else t.setAmount(t.getAmount() - quanti);
                    break;
                }
            }
        }
        int cadute = 0;
        for (ItemStack it : tolti) {
            for (ItemStack avanzo : p.getInventory().addItem(it).values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), avanzo);
                // Counts dropped stacks, not single items.
                cadute++;
            }
        }
        String proprietario = chest.ownerName != null ? chest.ownerName
                : Bukkit.getOfflinePlayer(chest.owner).getName();
        // The "grabbed from" text is used only when someone other than the owner grabs and a name
        // is known.
        String base = proprietario != null && !p.getUniqueId().equals(chest.owner)
                ? Lang.t(p, "chest.grabbed-from", "owner", proprietario)
                : Lang.t(p, "chest.grabbed");
        if (cadute > 0) base += Lang.t(p, "chest.dropped", "count", cadute);
        p.sendMessage(Lang.colori(base));
        p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.8f, 1.2f);
    }

    private void removeChest(DeathChest chest) {
        World w = Bukkit.getWorld(chest.world);
        if (w != null) {
            removeMarkedChest(w.getBlockAt(chest.x, chest.y, chest.z));
            if (chest.twin) removeMarkedChest(w.getBlockAt(chest.x2, chest.y2, chest.z2));
        }
        // Unregisters even when the world is missing and no block could be removed.
        chests.togli(chest);
    }
}
