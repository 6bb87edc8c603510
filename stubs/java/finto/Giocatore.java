// Part of the Paper stand-in: a player (Paper's Player): what he is sent, his inventories, death and respawn,
// teleports and moves; what he is sent goes to the server's output, one line each.
package finto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class Giocatore extends Vivente implements Player {
    /** What the server keeps of each player between sessions. */
    private static final Map<UUID, Giocatore> SALVATI = new HashMap<>();

    private final String nomeGiocatore;
    private boolean online;
    private GameMode modo = GameMode.SURVIVAL;
    private Inventario.DelGiocatore inventario = new Inventario.DelGiocatore(this);
    private final Inventario.Tavolo tavolo = new Inventario.Tavolo(this);
    private Inventario aperto;
    private ItemStack cursore;
    private int cibo = 20;
    private float saturazione = 5;
    private boolean op;
    private final List<PermissionAttachment> attacchi = new ArrayList<>();
    private final Set<BossBar> barre = new LinkedHashSet<>();

    private Giocatore(UUID id, String nome, Location pos) {
        super(EntityType.PLAYER, id, pos, 0.6, 1.8, 20);
        nomeGiocatore = nome;
        attributi.get(Attribute.MOVEMENT_SPEED).setBaseValue(0.1);
        fisica = false;
    }

    /** The player who connects, with what he had when he left, or new at the spawn. */
    static Giocatore ritorna(UUID id, String nome) {
        Giocatore prima = SALVATI.get(id);
        // Saved data names the world, as a player file does: after a restart it is the new server's world.
        org.bukkit.World mondo = prima == null ? null : Bukkit.getWorld(prima.pos.getWorld().getName());
        Location dove = mondo == null ? Bukkit.getWorlds().get(0).getSpawnLocation()
                : new Location(mondo, prima.pos.getX(), prima.pos.getY(), prima.pos.getZ(), prima.pos.getYaw(), prima.pos.getPitch());
        Giocatore g = new Giocatore(id, nome, dove);
        if (prima != null) {
            g.vita = prima.vita;
            g.morto = prima.morto;
            g.modo = prima.modo;
            g.inventario.setContents(prima.inventario.getContents());
            g.dati = prima.dati;
            g.cibo = prima.cibo;
            g.saturazione = prima.saturazione;
            g.op = prima.op;
            g.fuoco = prima.fuoco;
            g.effetti.putAll(prima.effetti);
            g.assorbimento = prima.assorbimento;
        }
        return g;
    }

    @Override
    public void entra() {
        online = true;
        nelMondo = true;
        pos.getWorld().aggiungi(this);
        SALVATI.put(id, this);
    }

    void esce() {
        if (aperto != null) closeInventory();
        online = false;
        nelMondo = false;
        pos.getWorld().togli(this);
    }

    private void scrivi(String cosa, String testo) {
        if (online) Server.di().scrivi("[" + nomeGiocatore + "] " + cosa + senzaColori(testo));
    }

    /* === what he is sent === */

    @Override public void sendMessage(String m) { for (String r : m.split("\n", -1)) scrivi("", r); }
    @Override public void sendMessage(Component m) { sendMessage(Server.testo(m)); }
    @Override public void sendActionBar(Component m) { scrivi("(action bar) ", Server.testo(m)); }

    @Override
    public void showTitle(Title t) {
        scrivi("(title) ", Server.testo(t.title()) + (Server.testo(t.subtitle()).isEmpty() ? "" : " / " + Server.testo(t.subtitle())));
    }

    @Override public void showBossBar(BossBar b) { barre.add(b); }
    @Override public void hideBossBar(BossBar b) { barre.remove(b); }

    /** The boss bars he sees; the host's part. */
    public Set<BossBar> barre() { return barre; }

    /**
     * Sounds are dropped in this stub, while Paper sends them to the player's client.
     */
    @Override public void playSound(Location l, Sound s, float v, float p) {}
    @Override public void playSound(Location l, Sound s, SoundCategory c, float v, float p) {}
    @Override
    public void sendBlockDamage(Location l, float progress, int source) {
        scrivi("(block damage) ", l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ() + " " + progress);
    }

    @Override
    public void openBook(ItemStack libro) {
        if (libro.getItemMeta() instanceof org.bukkit.inventory.meta.BookMeta b) scrivi("(book) ", Server.testo(b.title()));
    }

    /**
     * Does nothing here, while Paper resends the whole inventory to the client.
     */
    @Override public void updateInventory() {}
    @Override public void saveData() { SALVATI.put(id, this); }

    /* === who he is === */

    @Override public String getName() { return nomeGiocatore; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online && !morto; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permesso) {
        for (int i = attacchi.size() - 1; i >= 0; i--) {
            Boolean v = attacchi.get(i).getPermissions().get(permesso.toLowerCase());
            if (v != null) return v;
        }
        return Server.di().getPluginManager().perDefault(permesso, op);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String permesso, boolean valore) {
        PermissionAttachment a = new PermissionAttachment(plugin);
        a.setPermission(permesso, valore);
        attacchi.add(a);
        return a;
    }

    @Override
    public void removeAttachment(PermissionAttachment a) {
        if (!attacchi.remove(a)) throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
    }

    @Override public GameMode getGameMode() { return modo; }
    @Override public void setGameMode(GameMode m) { modo = m; }
    @Override public int getFoodLevel() { return cibo; }
    @Override public void setFoodLevel(int c) { cibo = c; }
    @Override public float getSaturation() { return saturazione; }
    @Override public void setSaturation(float s) { saturazione = s; }
    /**
     * Always false in this stub, unlike Paper, which reports whether the player is flying.
     */
    @Override public boolean isFlying() { return false; }
    /**
     * Always null in this stub, while Paper gives the bed or respawn anchor spot when the player
     * has one. The overload below ignores its argument.
     */
    @Override public Location getRespawnLocation() { return null; }
    @Override public Location getRespawnLocation(boolean carica) { return getRespawnLocation(); }

    /* === inventories === */

    @Override public Inventario.DelGiocatore getInventory() { return inventario; }
    @Override public Inventario.DelGiocatore getEquipment() { return inventario; }
    @Override public InventoryView getOpenInventory() { return new InventoryView(aperto != null ? aperto : tavolo, this); }

    @Override
    public InventoryView openInventory(Inventory inv) {
        if (aperto != null) closeInventory();
        InventoryOpenEvent e = new InventoryOpenEvent(new InventoryView(inv, this));
        Server.di().getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        aperto = (Inventario) inv;
        aperto.vedi(this, true);
        scrivi("(opens) ", aperto.titolo != null ? Server.testo(aperto.titolo) : aperto.getType() + " " + aperto.getSize());
        return getOpenInventory();
    }

    @Override
    public void closeInventory() {
        if (aperto == null) return;
        Inventario era = aperto;
        Server.di().getPluginManager().callEvent(new InventoryCloseEvent(new InventoryView(era, this)));
        era.vedi(this, false);
        if (aperto == era) aperto = null;
    }

    @Override public ItemStack getItemOnCursor() { return cursore == null ? ItemStack.empty() : cursore.clone(); }
    @Override public void setItemOnCursor(ItemStack i) { cursore = i == null || i.isEmpty() ? null : i.clone(); }

    /** A click on a slot of the open view (top inventory first): the event, then the pick-up unless cancelled. */
    public InventoryClickEvent clicca(int slot, ClickType tipo) {
        InventoryView vista = getOpenInventory();
        InventoryClickEvent e = new InventoryClickEvent(vista, slot, tipo);
        Server.di().getPluginManager().callEvent(e);
        // Only the pick-up into an empty cursor is carried out here. Placing, swapping,
        // shift-clicks and the other click kinds that Paper performs change nothing.
        if (!e.isCancelled() && e.getClickedInventory() != null && e.getCurrentItem() != null && cursore == null) {
            setItemOnCursor(e.getCurrentItem());
            e.getClickedInventory().setItem(e.getSlot(), null);
        }
        return e;
    }

    /* === moving === */

    @Override
    public boolean teleport(Location to, TeleportCause causa) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone(), causa);
        Server.di().getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        sposta(e.getTo());
        return true;
    }

    /** The player walks to a spot: PlayerMoveEvent, then the move unless cancelled. */
    public boolean cammina(Location to) {
        PlayerMoveEvent e = new PlayerMoveEvent(this, getLocation(), to.clone());
        Server.di().getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        sposta(e.getTo());
        return true;
    }

    /* === death and respawn === */

    @Override
    protected void muori() {
        morto = true;
        List<ItemStack> roba = new ArrayList<>();
        for (ItemStack i : inventario.getContents()) if (i != null) roba.add(i);
        for (ItemStack i : tavolo.getMatrix()) if (i != null) roba.add(i);
        // Drops no experience and gives a fixed death message, where Paper works out both from the
        // death.
        PlayerDeathEvent e = new PlayerDeathEvent(this, roba, 0, Component.text(nomeGiocatore + " died"));
        Server.di().getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            morto = false;
            if (vita <= 0) vita = 1;
            return;
        }
        if (!e.getKeepInventory()) {
            inventario.clear();
            tavolo.clear();
            for (ItemStack i : e.getDrops()) getWorld().dropItemNaturally(getLocation(), i);
        }
        if (e.deathMessage() != null) Server.di().scrivi("[Server] " + Server.testo(e.deathMessage()));
        if (aperto != null) closeInventory();
        effetti.clear();
        fuoco = 0;
        // The stub respawns the player itself after a delay, while Paper waits for the client to
        // ask unless the immediate-respawn game rule is on.
        if (online) Server.di().dopo(Server.di().respawnDopo, () -> { if (online && morto) respawn(); });
    }

    /** The client asks to respawn: PlayerRespawnEvent, the player back at the spot, PlayerPostRespawnEvent. */
    public void respawn() {
        if (!morto) return;
        // Always the first world's spawn, as if no bed or anchor were set, while Paper starts from
        // the player's own respawn spot when he has one.
        PlayerRespawnEvent e = new PlayerRespawnEvent(this, Bukkit.getWorlds().get(0).getSpawnLocation(), false);
        Server.di().getPluginManager().callEvent(e);
        morto = false;
        vita = getAttribute(Attribute.MAX_HEALTH).getValue();
        cibo = 20;
        caduta = 0;
        sposta(e.getRespawnLocation());
        Server.di().getPluginManager().callEvent(new PlayerPostRespawnEvent(this, e.getRespawnLocation()));
    }

    @Override
    public Spigot spigot() { return this::respawn; }
}
