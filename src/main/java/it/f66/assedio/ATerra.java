package it.f66.assedio;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

/**
 * Giocatori a terra: un colpo mortale non uccide ma mette a terra. Chi e' a terra si dissangua,
 * puo' essere rialzato da chi gli sta accanto (/rialza) o tentare la sorte (/roulette); la sua roba
 * aspetta in una cassa accanto a lui.
 */
final class ATerra implements Listener, CommandExecutor {

    /** Vita di chi va a terra e di chi si rialza. */
    private static final double VITA_A_TERRA = 1.0;
    private static final double VITA_RIALZATO = 6.0;
    /** Entro questa distanza gli altri sanno che qualcuno e' a terra. */
    private static final double VICINI = 32.0;

    private final Assedio plugin;
    /** Letta da Limbo: c'e' esattamente finche' il giocatore e' a terra. */
    private final NamespacedKey chiave;
    private final Random random = new Random();

    boolean enabled;
    private int dissanguaTick;
    private double distanza;
    private double roulette;

    /** Chi e' a terra adesso. */
    private final Map<UUID, Giu> giu = new HashMap<>();

    private static final class Giu {
        /** Quando e' andato a terra, in millis. */
        final long quando;
        /** Messo a terra da un mob (un proiettile conta come chi l'ha tirato). */
        final boolean mob;
        /** La cassa accanto a lui, o null se ha tenuto la roba. */
        final Assedio.DeathChest cassa;
        int restano;

        Giu(long quando, boolean mob, Assedio.DeathChest cassa, int restano) {
            this.quando = quando;
            this.mob = mob;
            this.cassa = cassa;
            this.restano = restano;
        }
    }

    ATerra(Assedio plugin) {
        this.plugin = plugin;
        this.chiave = new NamespacedKey(plugin, "a-terra");
    }

    void load(FileConfiguration c) {
        enabled = c.getBoolean("downed.enabled", true);
        dissanguaTick = Math.max(1, c.getInt("downed.bleed-seconds", 60)) * 20;
        distanza = Math.max(0, c.getDouble("downed.revive-distance", 3.0));
        roulette = Math.max(0, Math.min(1, c.getDouble("downed.roulette-chance", 0.5)));
    }

    String describe() {
        return Lang.t(null, "downed.log-startup", "seconds", dissanguaTick / 20, "distance", distanza,
                "chance", Math.round(roulette * 100));
    }

    boolean isDowned(Player p) {
        return giu.containsKey(p.getUniqueId());
    }

    /** Rialza un giocatore a terra; false se non lo e'. */
    boolean rialzaDio(Player p) {
        Giu g = giu.get(p.getUniqueId());
        if (g == null) return false;
        rialza(p, g);
        p.sendMessage(Lang.c(p, "downed.raised"));
        return true;
    }

    /** Ogni 2 tick: il conto alla rovescia, e chi arriva a zero muore dissanguato. */
    void tick() {
        if (giu.isEmpty()) return;
        // A copy, because a death removes from the map while looping.
        for (Map.Entry<UUID, Giu> voce : new ArrayList<>(giu.entrySet())) {
            Player p = Bukkit.getPlayer(voce.getKey());
            Giu g = voce.getValue();
            if (p == null || giu.get(voce.getKey()) != g) continue;
            g.restano -= 2;
            if (g.restano > 0) {
                p.sendActionBar(Lang.c(p, "downed.bar", "seconds", (g.restano + 19) / 20));
                continue;
            }
            p.sendMessage(Lang.c(p, "downed.bled-out"));
            muori(p, g, false);
        }
    }

    /** Allo spegnimento chi e' ancora a terra si rialza. */
    void shutdown() {
        for (Map.Entry<UUID, Giu> voce : new ArrayList<>(giu.entrySet())) {
            Player p = Bukkit.getPlayer(voce.getKey());
            if (p != null) rialza(p, voce.getValue());
        }
    }

    /** In gioco, vivo, fuori dalle backrooms e non gia' a terra. */
    private boolean puoCadere(Player p) {
        GameMode gm = p.getGameMode();
        return enabled && (gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE) && !p.isDead()
                && !LimboRegole.mondoBackrooms(p.getWorld().getName()) && !giu.containsKey(p.getUniqueId());
    }

    /**
     * A HIGHEST, per vedere il danno finale: chi e' a terra non ne prende altro, e un colpo mortale
     * senza totem in mano mette a terra invece di uccidere.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDanno(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (giu.containsKey(p.getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        if (!puoCadere(p) || e.getFinalDamage() < p.getHealth() + p.getAbsorptionAmount()) return;
        PlayerInventory inv = p.getInventory();
        if (inv.getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING
                || inv.getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING) return;
        e.setCancelled(true);
        mettiGiu(p, daMob(e));
    }

    /** Se a colpire e' un mob; un proiettile conta come chi l'ha tirato. */
    private static boolean daMob(EntityDamageEvent e) {
        if (!(e instanceof EntityDamageByEntityEvent colpo)) return false;
        Entity autore = colpo.getDamager();
        if (autore instanceof Projectile freccia && freccia.getShooter() instanceof Entity tiratore) {
            autore = tiratore;
        }
        return autore instanceof Mob;
    }

    private void mettiGiu(Player p, boolean mob) {
        UUID id = p.getUniqueId();
        int restano = dissanguaTick;
        // caduta() counts the fall for the limbo dice, so it runs once per downing.
        if (plugin.limbo != null) {
            int armato = plugin.limbo.caduta(p);
            if (armato >= 0) restano = armato;
        }
        Assedio.DeathChest cassa = null;
        if (plugin.chestEnabled) {
            PlayerInventory inv = p.getInventory();
            List<ItemStack> roba = new ArrayList<>();
            for (ItemStack item : inv.getContents()) {
                // Clones: the inventory hands out live stacks, and addItem may change them.
                if (item != null && !item.getType().isAir() && !plugin.bussola.eBussola(item)) roba.add(item.clone());
            }
            Block piedi = p.getLocation().getBlock();
            List<ItemStack> avanzi = new ArrayList<>();
            cassa = roba.isEmpty() ? null : plugin.storeInChest(p.getLocation(), id, p.getName(), roba,
                    Set.of(piedi, piedi.getRelative(BlockFace.UP)), true, avanzi);
            // Senza cassa (area protetta, niente spazio) la roba resta addosso.
            if (cassa != null) {
                cassa.worn = Assedio.worn(inv.getContents());
                for (int i = 0; i < inv.getSize(); i++) {
                    if (!plugin.bussola.eBussola(inv.getItem(i))) inv.setItem(i, null);
                }
                for (ItemStack avanzo : avanzi) {
                    for (ItemStack fuori : inv.addItem(avanzo).values()) {
                        p.getWorld().dropItemNaturally(p.getLocation(), fuori);
                    }
                }
            }
        }
        giu.put(id, new Giu(System.currentTimeMillis(), mob, cassa, restano));
        p.getPersistentDataContainer().set(chiave, PersistentDataType.BYTE, (byte) 1);
        p.setHealth(VITA_A_TERRA);
        p.sendMessage(Lang.c(p, "downed.down", "name", p.getName(), "distance", distanza));
        for (Player vicino : p.getWorld().getNearbyPlayers(p.getLocation(), VICINI)) {
            if (!vicino.equals(p)) vicino.sendMessage(Lang.c(vicino, "downed.down-near", "name", p.getName()));
        }
    }

    /** Fine a terra con la morte: dissanguato, arreso alla roulette o uscito dal gioco. */
    private void muori(Player p, Giu g, boolean resa) {
        UUID id = p.getUniqueId();
        plugin.ritorno.daATerra(id, g.mob);
        if (resa && plugin.limbo != null) plugin.limbo.arreso(p, g.quando);
        // The dice must be rolled before the death event reaches Limbo.onMorte.
        if (plugin.limbo != null) plugin.limbo.vuoleEntrare(p);
        lascia(p, g);
        p.setHealth(0);
        plugin.chests.togliCopie(id);
    }

    /** Toglie stato e chiave; la cassa a terra diventa una normale cassa della morte. */
    private void lascia(Player p, Giu g) {
        if (g.cassa != null) {
            plugin.chests.nonPiuATerra(g.cassa, System.currentTimeMillis() + plugin.chestExpireMillis,
                    plugin.chestExpireMillis > 0);
        }
        p.getPersistentDataContainer().remove(chiave);
        giu.remove(p.getUniqueId());
    }

    /** Rialza: la roba torna dalla cassa, la cassa diventa una ricevuta e sparisce. */
    private void rialza(Player p, Giu g) {
        UUID id = p.getUniqueId();
        Assedio.DeathChest cassa = g.cassa;
        if (cassa != null) {
            List<Block> blocchi = new ArrayList<>();
            World w = Bukkit.getWorld(cassa.world);
            if (w != null) {
                blocchi.add(w.getBlockAt(cassa.x, cassa.y, cassa.z));
                if (cassa.twin) blocchi.add(w.getBlockAt(cassa.x2, cassa.y2, cassa.z2));
            }
            List<ItemStack> roba = new ArrayList<>();
            for (Block b : blocchi) {
                // Only a chest still carrying the plugin's marker is emptied. It is emptied here,
                // before removeMarkedChest, so the block removal does not report his items as lost.
                if (!(b.getState(false) instanceof Chest c)
                        || !c.getPersistentDataContainer().has(plugin.chestKey, PersistentDataType.STRING)) continue;
                for (ItemStack item : c.getBlockInventory().getContents()) {
                    if (item != null && !item.getType().isAir() && !plugin.isGrab(item)) roba.add(item.clone());
                }
                c.getBlockInventory().clear();
            }
            // The receipt records what was handed back, serialized before addItem can change the stacks.
            plugin.chests.ricevuta(cassa, Base64.getEncoder()
                    .encodeToString(ItemStack.serializeItemsAsBytes(roba.toArray(new ItemStack[0]))));
            for (Block b : blocchi) plugin.removeMarkedChest(b);
            for (ItemStack item : roba) {
                for (ItemStack fuori : p.getInventory().addItem(item).values()) {
                    p.getWorld().dropItemNaturally(p.getLocation(), fuori);
                }
            }
        }
        p.setHealth(Math.min(VITA_RIALZATO, p.getAttribute(Attribute.MAX_HEALTH).getValue()));
        p.getPersistentDataContainer().remove(chiave);
        giu.remove(id);
        if (cassa == null) return;
        // The receipt goes only once both the chests and his inventory are on disk.
        plugin.casseSubito(() -> {
            Player ancora = Bukkit.getPlayer(id);
            if (ancora != null) ancora.saveData();
            plugin.chests.togliRicevute(id);
        });
    }

    /** Ogni altra morte di chi e' a terra (es. il limbo che lo manda dentro): niente seconda morte. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMorte(PlayerDeathEvent e) {
        if (giu.isEmpty()) return;
        Player p = e.getEntity();
        Giu g = giu.get(p.getUniqueId());
        if (g == null) return;
        lascia(p, g);
        plugin.chests.togliCopie(p.getUniqueId());
    }

    /** Chi esce mentre e' a terra muore. */
    @EventHandler
    public void onEsce(PlayerQuitEvent e) {
        Giu g = giu.get(e.getPlayer().getUniqueId());
        if (g != null) muori(e.getPlayer(), g, false);
    }

    /**
     * Una chiave rimasta da un crash si toglie all'ingresso, e la sua cassa a terra diventa una
     * normale cassa della morte.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntra(PlayerJoinEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        e.getPlayer().getPersistentDataContainer().remove(chiave);
        if (!plugin.chests.qualcunoATerra()) return;
        for (Assedio.DeathChest c : plugin.chests.copia()) {
            if (c.downed && !c.reso && id.equals(c.owner)) {
                plugin.chests.nonPiuATerra(c, System.currentTimeMillis() + plugin.chestExpireMillis, plugin.chestExpireMillis > 0);
            }
        }
    }

    /** /rialza, /aterra e /roulette. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String comando = command.getName().toLowerCase(Locale.ROOT);
        if (comando.equals("roulette")) {
            if (!(sender instanceof Player p) || !giu.containsKey(p.getUniqueId())) {
                sender.sendMessage(Lang.c(sender, "downed.only-downed"));
                return true;
            }
            Giu g = giu.get(p.getUniqueId());
            if (random.nextDouble() < roulette) {
                rialza(p, g);
                p.sendMessage(Lang.c(p, "downed.roulette-won"));
            } else {
                p.sendMessage(Lang.c(p, "downed.gave-up"));
                muori(p, g, true);
            }
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage(Lang.c(sender, "downed.usage", "command", label));
            return true;
        }
        Player bersaglio = Bukkit.getPlayerExact(args[0]);
        if (bersaglio == null) {
            sender.sendMessage(Lang.c(sender, "downed.not-found", "name", args[0]));
            return true;
        }
        if (comando.equals("aterra")) {
            if (!puoCadere(bersaglio)) {
                sender.sendMessage(Lang.c(sender, "downed.cannot", "name", bersaglio.getName()));
                return true;
            }
            mettiGiu(bersaglio, false);
            sender.sendMessage(Lang.c(sender, "downed.put-down", "name", bersaglio.getName()));
            return true;
        }
        Giu g = giu.get(bersaglio.getUniqueId());
        if (g == null) {
            sender.sendMessage(Lang.c(sender, "downed.not-downed", "name", bersaglio.getName()));
            return true;
        }
        // Staff and the console raise from anywhere; a player must stand close and be on his feet.
        if (sender instanceof Player chi) {
            if (giu.containsKey(chi.getUniqueId())) {
                chi.sendMessage(Lang.c(chi, "downed.you-are-down"));
                return true;
            }
            if (!chi.hasPermission("assedio.op") && (!chi.getWorld().equals(bersaglio.getWorld())
                    || chi.getLocation().distanceSquared(bersaglio.getLocation()) > distanza * distanza)) {
                chi.sendMessage(Lang.c(chi, "downed.too-far", "name", bersaglio.getName(), "distance", distanza));
                return true;
            }
        }
        rialza(bersaglio, g);
        bersaglio.sendMessage(Lang.c(bersaglio, "downed.raised"));
        if (sender != bersaglio) sender.sendMessage(Lang.c(sender, "downed.you-raised", "name", bersaglio.getName()));
        return true;
    }
}
