/*
 * Gives each player a compass, marked by a persistent-data tag, aimed at their latest unreturned,
 * not-downed death chest, and keeps it bound to the player's own inventory. aggiorna is the core:
 * it keeps one tagged compass, removes extras, rebuilds it when its stored chest key no longer
 * matches, and records the player in conBussola. giro re-runs aggiorna only for players in that
 * set, which join, respawn, drop and quit events keep current. The remaining handlers cancel any
 * move that would put the compass in a container, bundle, frame, allay, armor stand, pot or shelf,
 * and then strip every compass from the player.
 */
package it.f66.assedio;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Allay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.persistence.PersistentDataType;

/** Bussola-cassa del giocatore: punta l'ultima cassa di morte e non può lasciare il giocatore. */
final class Bussola implements Listener {

    private final Assedio plugin;
    private final NamespacedKey chiave;
    /**
     * Online players believed to carry a compass; giro visits only these instead of every player.
     */
    private final Set<UUID> conBussola = new HashSet<>();
    /**
     * Set by load from chest-find.compass, true when the key is absent; several handlers return
     * early while it is false.
     */
    boolean attiva;

    Bussola(Assedio plugin) {
        this.plugin = plugin;
        this.chiave = new NamespacedKey(plugin, "bussola-cassa");
    }

    void load(FileConfiguration c) {
        attiva = c.getBoolean("chest-find.compass", true);
    }

    /** Vero se l'oggetto è una bussola-cassa di questo plugin. */
    boolean eBussola(ItemStack item) {
        // Type and tag are both required, so an ordinary compass is never touched.
        return item != null && item.getType() == Material.COMPASS
                && item.getPersistentDataContainer().has(chiave, PersistentDataType.STRING);
    }

    /** Ultima cassa del giocatore non ancora resa e non a terra. */
    private Assedio.DeathChest ultima(UUID id) {
        // Keeps the last matching chest in the order tutte() returns them, or null when the player
        // has none.
        Assedio.DeathChest ultima = null;
        for (Assedio.DeathChest cassa : plugin.chests.tutte()) {
            if (!cassa.reso && !cassa.downed && id.equals(cassa.owner)) ultima = cassa;
        }
        return ultima;
    }

    /** Identità di una cassa nella punta della bussola: se cambia, la bussola va rifatta. */
    private static String voce(Assedio.DeathChest c) {
        // A chest in world "mondo" at 10, 64, -3 gives "mondo,10,64,-3"; aggiorna compares this
        // with the key stored in the compass.
        return c.world + "," + c.x + "," + c.y + "," + c.z;
    }

    private ItemStack nuova(Player p, Assedio.DeathChest c) {
        ItemStack item = new ItemStack(Material.COMPASS);
        CompassMeta meta = (CompassMeta) item.getItemMeta();
        World mondo = Bukkit.getWorld(c.world);
        if (mondo != null) {
            // Adding 0.5 on x and z aims at the block centre; if the world is not loaded no target
            // is set.
            meta.setLodestone(new Location(mondo, c.x + 0.5, c.y, c.z + 0.5));
        }
        // Non tracciata: l'ago punta alle coordinate della cassa senza un blocco di magnetite.
        meta.setLodestoneTracked(false);
        meta.displayName(Lang.c(p, "chest.compass-name").decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(Lang.c(p, "chest.compass-lore",
                "x", c.x, "y", c.y, "z", c.z, "world", c.world).decoration(TextDecoration.ITALIC, false)));
        // Stores the chest key so aggiorna can tell later whether this compass still points at the
        // latest chest.
        meta.getPersistentDataContainer().set(chiave, PersistentDataType.STRING, voce(c));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Dà la bussola verso l'ultima cassa, o aggiorna quella già presente. Falso se disattivata,
     * nel mondo backrooms, senza cassa o con l'inventario pieno.
     */
    boolean dai(Player p, boolean avvisa) {
        if (!attiva || LimboRegole.mondoBackrooms(p.getWorld().getName())) return false;
        Assedio.DeathChest cassa = ultima(p.getUniqueId());
        if (cassa == null) return false;
        // aggiorna runs first so a player who already has a compass gets it re-aimed, not a second
        // one.
        if (aggiorna(p)) return true; // esisteva già ed è stata puntata: niente regali doppi
        // firstEmpty is negative when no slot is free; the compass is then not given and the
        // caller gets false.
        if (p.getInventory().firstEmpty() < 0) {
            if (avvisa) p.sendMessage(Lang.c(p, "chest.compass-full"));
            return false;
        }
        p.getInventory().addItem(nuova(p, cassa));
        conBussola.add(p.getUniqueId());
        if (avvisa) p.sendMessage(Lang.c(p, "chest.compass-given"));
        return true;
    }

    /** All'uscita dal limbo ricorda la posizione della cassa e dà la bussola. */
    void dopoLimbo(Player p) {
        Assedio.DeathChest cassa = ultima(p.getUniqueId());
        if (cassa == null || LimboRegole.mondoBackrooms(p.getWorld().getName())) return;
        // Two empty lines set the chest message apart in chat before the compass is given.
        p.sendMessage(Component.empty());
        p.sendMessage(Component.empty());
        p.sendMessage(plugin.chestMessage(p, cassa.world, cassa.x, cassa.y, cassa.z));
        dai(p, true);
    }

    /** Una sola bussola in tutto l'inventario, puntata all'ultima cassa: le altre vengono tolte. */
    private boolean aggiorna(Player p) {
        Assedio.DeathChest ultima = ultima(p.getUniqueId());
        PlayerInventory inv = p.getInventory();
        boolean tenuta = false;
        boolean tolta = false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (!eBussola(item)) continue;
            // With no chest left, every compass is removed; otherwise the first one in slot order
            // is kept and later ones are removed.
            if (ultima == null || tenuta) {
                inv.setItem(i, null);
                tolta = true;
                continue;
            }
            tenuta = true;
            if (!voce(ultima).equals(item.getPersistentDataContainer()
                    .get(chiave, PersistentDataType.STRING))) inv.setItem(i, nuova(p, ultima));
        }
        if (tenuta) conBussola.add(p.getUniqueId());
        else conBussola.remove(p.getUniqueId());
        // compass-gone is sent only when a compass was actually removed because no chest is left.
        if (ultima == null && tolta) p.sendMessage(Lang.c(p, "chest.compass-gone"));
        return tenuta;
    }

    /** Riallinea le bussole dei giocatori che ne hanno una. */
    void giro() {
        if (conBussola.isEmpty()) return;
        // Iterates a copy because offline players are removed from the set during the loop.
        for (UUID id : new ArrayList<>(conBussola)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null) conBussola.remove(id);
            else aggiorna(p);
        }
    }

    /** Toglie ogni bussola-cassa al giocatore, cursore compreso, e lo avvisa. */
    private void togliTutte(Player p) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            if (eBussola(inv.getItem(i))) inv.setItem(i, null);
        }
        // The cursor is checked too, because a compass held there during a click is not in any
        // slot.
        if (eBussola(p.getItemOnCursor())) p.setItemOnCursor(null);
        conBussola.remove(p.getUniqueId());
        p.sendMessage(Lang.c(p, "chest.compass-bound"));
    }

    /**
     * MONITOR only observes; the compass is given on the next tick, after the respawn has
     * finished.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRinasce(PlayerRespawnEvent e) {
        if (!attiva) return;
        Player p = e.getPlayer();
        // Al tick dopo, a rinascita completata.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline()) dai(p, true);
        });
    }

    // Bussole già nell'inventario all'ingresso: il giocatore torna fra quelli da aggiornare.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntra(PlayerJoinEvent e) {
        if (!attiva) return;
        Player p = e.getPlayer();
        // Without this, a player who rejoins holding a compass would not be re-aimed by giro until
        // some other event adds them.
        for (ItemStack item : p.getInventory().getContents()) {
            if (eBussola(item)) {
                conBussola.add(p.getUniqueId());
                break;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        conBussola.remove(e.getPlayer().getUniqueId());
    }

    // Alla morte la bussola non cade a terra.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onMuore(PlayerDeathEvent e) {
        e.getDrops().removeIf(this::eBussola);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onButta(PlayerDropItemEvent e) {
        if (!eBussola(e.getItemDrop().getItemStack())) return;
        // The dropped entity is removed rather than the event cancelled, so the compass is
        // destroyed and the player warned.
        e.getItemDrop().remove();
        conBussola.remove(e.getPlayer().getUniqueId());
        e.getPlayer().sendMessage(Lang.c(e.getPlayer(), "chest.compass-bound"));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClic(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        ItemStack corrente = e.getCurrentItem();
        ItemStack cursore = e.getCursor();
        // A number-key click swaps with the pressed hotbar slot and an offhand swap with the
        // offhand, so those items count as moved too.
        ItemStack numero = e.getClick() == ClickType.NUMBER_KEY
                ? p.getInventory().getItem(e.getHotbarButton()) : null;
        if (e.getClick() == ClickType.SWAP_OFFHAND) numero = p.getInventory().getItemInOffHand();
        boolean coinvolge = eBussola(corrente) || eBussola(cursore) || eBussola(numero);
        if (!coinvolge) return;
        Inventory sopra = e.getView().getTopInventory();
        // CRAFTING and CREATIVE are the views shown when no container is open, so only a real top
        // inventory can receive the compass.
        boolean sopraCapiente = sopra.getType() != InventoryType.CRAFTING
                && sopra.getType() != InventoryType.CREATIVE;
        // Placing into the top inventory means clicking there while the compass is on the cursor
        // or on the swapped hotbar or offhand slot.
        boolean piazzaNelSopra = sopraCapiente && sopra.equals(e.getClickedInventory())
                && (eBussola(cursore) || eBussola(numero));
        // A shift-click on a compass in the lower inventory sends it to the top one.
        boolean shiftVersoSopra = sopraCapiente && e.isShiftClick() && eBussola(corrente)
                && !sopra.equals(e.getClickedInventory());
        boolean fagottoScambio = (eBussola(corrente) && fagotto(cursore))
                || (eBussola(cursore) && fagotto(corrente)); // bussola messa dentro un fagotto
        if (!piazzaNelSopra && !shiftVersoSopra && !fagottoScambio) return;
        e.setCancelled(true);
        // The whole set of compasses is removed on the next tick, after the cancelled click has
        // been handled; dai can later give a new one.
        Bukkit.getScheduler().runTask(plugin, () -> togliTutte(p));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrascina(InventoryDragEvent e) {
        if (!eBussola(e.getOldCursor()) || !(e.getWhoClicked() instanceof Player p)) return;
        Inventory sopra = e.getView().getTopInventory();
        if (sopra.getType() == InventoryType.CRAFTING || sopra.getType() == InventoryType.CREATIVE) return;
        for (int slot : e.getRawSlots()) {
            // Raw slots below the top inventory size belong to it; with a 27-slot chest, slots 0
            // to 26 are the chest.
            if (slot < sopra.getSize()) {
                e.setCancelled(true);
                Bukkit.getScheduler().runTask(plugin, () -> togliTutte(p));
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDaEntita(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();
        if (!(e.getRightClicked() instanceof ItemFrame)
                && !(e.getRightClicked() instanceof Allay)) return;
        // getItem(e.getHand()) checks whichever hand made the interaction, main or off.
        if (eBussola(p.getInventory().getItem(e.getHand()))) {
            e.setCancelled(true);
            togliTutte(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSupporto(PlayerArmorStandManipulateEvent e) {
        if (!eBussola(e.getPlayerItem())) return;
        e.setCancelled(true);
        togliTutte(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlocco(PlayerInteractEvent e) {
        // Sulla magnetite l'uso è annullato; vasi e scaffali non possono ricevere la bussola.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        if (!eBussola(e.getItem())) return;
        Material m = e.getClickedBlock().getType();
        if (m == Material.LODESTONE) {
            // The use is cancelled on a lodestone without removing the compass, so its target
            // stays the chest.
            e.setCancelled(true);
        } else if (m == Material.DECORATED_POT || m.name().endsWith("_SHELF")) {
            e.setCancelled(true);
            togliTutte(e.getPlayer());
        }
    }

    // Qualunque tipo di fagotto, anche colorato.
    private static boolean fagotto(ItemStack item) {
        // Matches BUNDLE and any material whose name ends in BUNDLE, such as RED_BUNDLE.
        return item != null && item.getType().name().endsWith("BUNDLE");
    }

}
