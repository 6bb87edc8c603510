// Stand-in for the Backrooms plugin: its levels are flat worlds "bkrms_<level>" of the stand-in server; it offers
// BackroomsApi as a service and keeps who is in which level (no teleports but moveTo), his open exits and threats.
// Its /backrooms command (alias bckr) stands in for the game: it fires the events the game would fire.
package com.f66.backrooms;

import com.f66.backrooms.api.BackroomsApi;
import com.f66.backrooms.api.event.BackroomsExitFoundEvent;
import com.f66.backrooms.api.event.BackroomsLevelRegenerateEvent;
import com.f66.backrooms.api.event.BackroomsProgressEvent;
import com.f66.backrooms.api.event.BackroomsRaidEnterEvent;
import com.f66.backrooms.api.event.BackroomsRaidLeaveEvent;
import com.f66.backrooms.api.event.BackroomsRaidStartEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class Backrooms extends JavaPlugin implements BackroomsApi {
    private static final String PREFISSO = "bkrms_";
    private static final List<String> CREATI = List.of("level_0", "level_1", "level_2", "level_37", "level_84",
            "level_94", "level_3", "level_4", "level_64637", "level_101", "level_5", "level_7");

    private record Minaccia(String tipo, int fino) {}

    private final Map<UUID, String> dentro = new HashMap<>();
    private final Map<UUID, List<String>> uscite = new HashMap<>();
    private final Map<UUID, Minaccia> minacce = new HashMap<>();
    private final Map<UUID, Integer> silenzio = new HashMap<>();
    private final Set<UUID> pausa = new HashSet<>(), noclip = new HashSet<>();
    private final Set<String> rigenerando = new HashSet<>(), quandoVuoto = new HashSet<>();

    @Override
    public void onEnable() {
        for (String l : CREATI) if (Bukkit.getWorld(PREFISSO + l) == null) finto.Server.di().creaMondo(PREFISSO + l, World.Environment.NORMAL);
        Bukkit.getServicesManager().register(BackroomsApi.class, this, this, ServicePriority.Normal);
        getLogger().info("Levels: " + String.join(", ", levels()));
    }

    private static int tick() { return Bukkit.getCurrentTick(); }

    private void lancia(Event e) { getServer().getPluginManager().callEvent(e); }

    /** The levels are the worlds named bkrms_<level>. */
    @Override
    public List<String> levels() {
        List<String> l = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) if (w.getName().startsWith(PREFISSO)) l.add(w.getName().substring(PREFISSO.length()));
        return l;
    }

    @Override public boolean isRegenerating(String level) { return rigenerando.contains(level); }

    /** A spot on the level's ground, 64 blocks further along x for each other player in it. */
    @Override
    public Location farSpawn(String level, UUID exclude) {
        World w = Bukkit.getWorld(PREFISSO + level);
        if (w == null || rigenerando.contains(level)) return null;
        long altri = w.getPlayers().stream().filter(p -> !p.getUniqueId().equals(exclude)).count();
        return new Location(w, 0.5 + 64 * altri, World.SUOLO + 1, 0.5);
    }

    /** The spot at once as the centre; the exact spot, the same, on the next tick. */
    @Override
    public FarSpawn farSpawnPrepared(String level, UUID exclude) {
        Location l = farSpawn(level, exclude);
        if (l == null) return null;
        CompletableFuture<Location> esatto = new CompletableFuture<>();
        getServer().getScheduler().runTask(this, () -> esatto.complete(l.clone()));
        return new FarSpawn(l.clone(), esatto);
    }

    @Override
    public void enter(Player p, String level, Location spawn) {
        dentro.put(p.getUniqueId(), level);
        uscite.put(p.getUniqueId(), new ArrayList<>(List.of("noclip", "collect_items")));
    }

    @Override public void despawnFor(Player p) { minacce.remove(p.getUniqueId()); }

    @Override
    public void leave(Player p) {
        UUID u = p.getUniqueId();
        String level = dentro.remove(u);
        uscite.remove(u);
        noclip.remove(u);
        silenzio.remove(u);
        pausa.remove(u);
        if (level != null && quandoVuoto.contains(level) && !dentro.containsValue(level)) rigenera(level);
    }

    @Override
    public void moveTo(Player p, String level) {
        Location l = farSpawn(level, p.getUniqueId());
        if (l != null && p.teleport(l)) dentro.replace(p.getUniqueId(), level);
    }

    @Override public List<ItemStack> kitFor(String level) { return List.of(new ItemStack(Material.TORCH, 8), new ItemStack(Material.BREAD, 3)); }
    @Override public List<String> activeExits(Player p) { return List.copyOf(uscite.getOrDefault(p.getUniqueId(), List.of())); }
    @Override public void silenceFear(Player p, int seconds) { silenzio.put(p.getUniqueId(), tick() + seconds * 20); }
    @Override public boolean noclip(Player p) { return noclip.contains(p.getUniqueId()); }

    @Override
    public String levelOf(World w) {
        return w != null && w.getName().startsWith(PREFISSO) ? w.getName().substring(PREFISSO.length()) : null;
    }

    @Override public void notice(Player p, Component... lines) { for (Component l : lines) p.sendMessage(l); }

    private Minaccia minaccia(Player p) {
        Minaccia m = minacce.get(p.getUniqueId());
        return m != null && m.fino() > tick() ? m : null;
    }

    /** The smiler chases; the shadow only threatens. */
    @Override public boolean hunted(Player p) { return minaccia(p) != null && minaccia(p).tipo().equals("smiler"); }
    @Override public boolean threatened(Player p) { return minaccia(p) != null; }

    /** A threat of 30 s, unless scares are paused or silenced or one is on already. */
    @Override
    public boolean threat(Player p, String kind) {
        if (fearPaused(p) || silenzio.getOrDefault(p.getUniqueId(), 0) > tick() || threatened(p)) return false;
        minacce.put(p.getUniqueId(), new Minaccia(kind, tick() + 600));
        getLogger().info("Threat " + kind + " on " + p.getName());
        return true;
    }

    @Override public boolean staffFree(Player p) { return p.hasPermission("backrooms.staff"); }

    @Override
    public void pauseFear(Player p, boolean on) {
        if (on) pausa.add(p.getUniqueId());
        else pausa.remove(p.getUniqueId());
    }

    @Override public boolean fearPaused(Player p) { return pausa.contains(p.getUniqueId()); }
    @Override public void refillStamina(Player p) { p.sendActionBar(Component.text("Stamina 100%")); }

    @Override
    public void regenerateWhenEmpty(String level) {
        if (dentro.containsValue(level)) quandoVuoto.add(level);
        else rigenera(level);
    }

    /** The event first, then the level counts as regenerating for two seconds. */
    private void rigenera(String level) {
        quandoVuoto.remove(level);
        lancia(new BackroomsLevelRegenerateEvent(level));
        rigenerando.add(level);
        getLogger().info("Regenerating " + level);
        getServer().getScheduler().runTaskLater(this, () -> rigenerando.remove(level), 40);
    }

    /**
     * What the game would do: exit PLAYER ID (an exit found; "noclip" is a noclip one), progress PLAYER WHAT,
     * raid enter|start|leave PLAYER, regenerate LEVEL; execute, apparition, scare and director only answer.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length >= 1 && args[0].equalsIgnoreCase("execute")) {
            sender.sendMessage("Nothing to execute here.");
            return true;
        }
        if (!sender.hasPermission("backrooms.admin")) {
            sender.sendMessage("You may not use this.");
            return true;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("regenerate") && levels().contains(args[1])) {
            rigenera(args[1]);
            return true;
        }
        if (args.length != 3) return false;
        boolean primo = args[0].equalsIgnoreCase("exit") || args[0].equalsIgnoreCase("progress");
        Player p = Bukkit.getPlayerExact(primo ? args[1] : args[2]);
        String cosa = primo ? args[2] : args[1];
        if (p == null) return false;
        switch (args[0].toLowerCase()) {
            case "exit" -> {
                if (cosa.equals("noclip")) noclip.add(p.getUniqueId());
                else noclip.remove(p.getUniqueId());
                BackroomsExitFoundEvent e = new BackroomsExitFoundEvent(p, cosa);
                lancia(e);
                if (!e.isCancelled() && uscite.containsKey(p.getUniqueId())) uscite.get(p.getUniqueId()).remove(cosa);
            }
            case "progress" -> lancia(new BackroomsProgressEvent(p, cosa));
            case "raid" -> {
                switch (cosa.toLowerCase()) {
                    case "enter" -> {
                        BackroomsRaidEnterEvent e = new BackroomsRaidEnterEvent(p);
                        lancia(e);
                        if (e.isCancelled()) p.sendMessage(e.getRefusal() != null ? e.getRefusal() : Component.text("You can't enter the raid."));
                    }
                    case "start" -> lancia(new BackroomsRaidStartEvent(p));
                    case "leave" -> lancia(new BackroomsRaidLeaveEvent(p));
                    default -> { return false; }
                }
            }
            case "apparition", "scare", "director" -> sender.sendMessage(args[0] + " " + cosa + " for " + p.getName() + ".");
            default -> { return false; }
        }
        return true;
    }
}
