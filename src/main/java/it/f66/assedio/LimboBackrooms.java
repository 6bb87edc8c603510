package it.f66.assedio;

import com.f66.backrooms.api.BackroomsApi;
import com.f66.backrooms.api.event.BackroomsExitFoundEvent;
import com.f66.backrooms.api.event.BackroomsLevelRegenerateEvent;
import com.f66.backrooms.api.event.BackroomsProgressEvent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * Il PONTE verso Backrooms: tutto passa dalla sua API, registrata nel ServicesManager.
 * Gli eventi di Backrooms (uscita trovata, progresso, rigenerazione) tornano qui e vanno a Limbo.
 */
final class LimboBackrooms implements Listener {

    private final Limbo limbo;
    private final BackroomsApi api;

    private LimboBackrooms(Limbo limbo, BackroomsApi api) {
        this.limbo = limbo;
        this.api = api;
    }

    /** Il ponte, o null se l'API di Backrooms non c'e'. */
    static LimboBackrooms cerca(Limbo limbo) {
        // load returns null when no provider is registered; callers must handle a null bridge.
        BackroomsApi api = Bukkit.getServicesManager().load(BackroomsApi.class);
        return api == null ? null : new LimboBackrooms(limbo, api);
    }

    /** Il livello esiste e non si sta rigenerando. */
    boolean livelloPronto(String level) {
        // This is false for null, for unknown levels and while the level is regenerating.
        return level != null && api.levels().contains(level) && !api.isRegenerating(level);
    }

    List<String> livelli() {
        return api.levels();
    }

    /** Uno spawn lontano nel livello, escluso il giocatore dato. */
    Location spawnLontano(String level, UUID exclude) {
        return api.farSpawn(level, exclude);
    }

    /**
     * Lo spawn preparato: il centro va subito a {@code focus}, il punto esatto arriva dal future.
     * Senza spawn il future e' gia' completato con null.
     */
    CompletableFuture<Location> spawnPreparato(String level, UUID exclude, Consumer<Location> focus) {
        // With no spawn, focus is never called.
        BackroomsApi.FarSpawn far = api.farSpawnPrepared(level, exclude);
        if (far == null) return CompletableFuture.completedFuture(null);
        // The centre goes to focus synchronously, before the exact location is known.
        focus.accept(far.center());
        return far.exact();
    }

    /** Entra nel livello. */
    void entra(Player p, String level, Location spawn) {
        api.enter(p, level, spawn);
    }

    /** Toglie quanto Backrooms ha creato per il giocatore, poi lo fa uscire. */
    void esci(Player p) {
        // Despawning comes before leave(), as the method promises.
        api.despawnFor(p);
        api.leave(p);
    }

    /**
     * Sposta il giocatore in un altro livello.
     *
     * @return false se il livello non e' (piu') pronto
     */
    boolean sposta(Player p, String level) {
        // This checks again here, because the level may have started regenerating since it was
        // chosen.
        if (!livelloPronto(level)) return false;
        api.moveTo(p, level);
        return true;
    }

    /** Il kit per quel livello. */
    List<ItemStack> kit(String level) {
        return api.kitFor(level);
    }

    /** Le uscite ancora attive per il giocatore. */
    List<String> enigmi(Player p) {
        return api.activeExits(p);
    }

    /** Zittisce la paura del giocatore per il tempo dato. */
    void silenzio(Player p, int secondi) {
        api.silenceFear(p, secondi);
    }

    boolean noclip(Player p) {
        return api.noclip(p);
    }

    /** Il livello del mondo in cui si trova il giocatore. */
    String livelloDi(Player p) {
        return api.levelOf(p.getWorld());
    }

    /** Il livello di quel mondo. */
    String livelloDi(World w) {
        return api.levelOf(w);
    }

    /** Un avviso tramite Backrooms; se l'API non lo offre, le righe vanno in chat. */
    void avviso(Player p, Component... linee) {
        // A LinkageError here means the installed API lacks this method; each such call has its
        // own fallback.
        try {
            api.notice(p, linee);
        } catch (LinkageError ignorato) {
            for (Component l : linee) p.sendMessage(l);
        }
    }

    /** Braccato ora? false se l'API non lo offre. */
    boolean cacciato(Player p) {
        try {
            return api.hunted(p);
        } catch (LinkageError ignorato) {
            return false;
        }
    }

    /** Minacciato ora? Se l'API non lo offre, vale {@link #cacciato}. */
    boolean minacciato(Player p) {
        try {
            return api.threatened(p);
        } catch (LinkageError ignorato) {
            // This fallback can itself fall back to false.
            return cacciato(p);
        }
    }

    /** Lancia una minaccia sul giocatore; false se l'API non lo offre. */
    boolean minaccia(Player p, String chi) {
        try {
            return api.threat(p, chi);
        } catch (LinkageError ignorato) {
            return false;
        }
    }

    /** Staff libero? Se l'API non lo offre, conta l'op. */
    boolean staffLibero(Player p) {
        try {
            return api.staffFree(p);
        } catch (LinkageError ignorato) {
            // With no API answer, server operators count as free staff.
            return p.isOp();
        }
    }

    /** Mette o toglie la pausa alla paura; niente se l'API non lo offre. */
    void pausa(Player p, boolean on) {
        try {
            api.pauseFear(p, on);
        } catch (LinkageError ignorato) {
        }
    }

    /** La paura e' in pausa? false se l'API non lo offre. */
    boolean pausata(Player p) {
        try {
            return api.fearPaused(p);
        } catch (LinkageError ignorato) {
            return false;
        }
    }

    /** Riempie il fiato. */
    void riempiFiato(Player p) {
        api.refillStamina(p);
    }

    /** Rigenera il livello quando resta vuoto. */
    void rigeneraQuandoVuoto(String world) {
        api.regenerateWhenEmpty(world);
    }

    /** Un'uscita trovata da chi e' in Limbo o ne sta uscendo: la gestisce Limbo, non Backrooms. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUscita(BackroomsExitFoundEvent e) {
        UUID u = e.getPlayer().getUniqueId();
        boolean dentro = limbo.dentro(u);
        // Players outside Limbo and not exiting are left to Backrooms.
        if (!dentro && !limbo.inUscita(u)) return;
        // This is cancelled both for players inside and for those exiting, but only players inside
        // count the exit.
        e.setCancelled(true);
        if (dentro) limbo.uscitaTrovata(e.getPlayer(), e.getExitId());
    }

    /** Progresso del giocatore, passato a Limbo. */
    @EventHandler
    public void onProgresso(BackroomsProgressEvent e) {
        limbo.progresso(e.getPlayer().getUniqueId(), e.getWhat());
    }

    /** Un livello si rigenera: Limbo lo libera. */
    @EventHandler
    public void onRigenera(BackroomsLevelRegenerateEvent e) {
        limbo.liberaLivello(e.getLevel());
    }
}
