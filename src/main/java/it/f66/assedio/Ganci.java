/*
 * Calls into the optional plugins registered as "Dio" and "MMS" by reflection. cerca looks both up
 * once and caches their Method objects until ricerca clears the flag. A plugin is used only if it
 * is enabled and every method it needs is found; otherwise its hook stays off. Each wrapper calls
 * cerca first and, when the plugin is missing or the call throws, does nothing or returns a
 * neutral value: "", 0 or false.
 */
package it.f66.assedio;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Aggancio per riflessione ai plugin Dio e MMS, quando sono presenti e attivi. */
final class Ganci {

    private final Assedio plugin;

    private Plugin dio;
    private Method dioPausa;
    private Method dioAttivita;
    private Method dioChiudi;
    private Method dioVoce;
    /**
     * Whether the "limbo-salvato" entry may be asked for, decided once per lookup from Dio's
     * version.
     */
    private boolean dioSalva;

    private Plugin mms;
    private Method mmsFase;
    private Method mmsCaccia;
    private Method mmsAttiva;
    private Method mmsFerma;

    /**
     * True once a lookup ran; the lookup is skipped until ricerca resets it.
     */
    private boolean cercati;

    Ganci(Assedio plugin) {
        this.plugin = plugin;
    }

    void ricerca() {
        cercati = false; // la ricerca si rifà alla prossima chiamata
    }

    private void cerca() {
        if (cercati) return;
        cercati = true;
        // All fields are cleared first, so a plugin that was removed or disabled since the last
        // lookup stops being called.
        dio = null;
        mms = null;
        dioVoce = null;
        dioChiudi = null;
        dioAttivita = null;
        dioPausa = null;
        dioSalva = false;
        mmsFerma = null;
        mmsAttiva = null;
        mmsCaccia = null;
        mmsFase = null;

        // Metodi cercati per nome: se uno manca, l'aggancio resta spento.
        Plugin d = Bukkit.getPluginManager().getPlugin("Dio");
        if (d != null && d.isEnabled()) {
            try {
                // getMethod finds only public methods, matching exact parameter types: UUID.class
                // and boolean.class here, not their wrappers.
                dioPausa = d.getClass().getMethod("pausa", UUID.class, String.class, boolean.class);
                dioAttivita = d.getClass().getMethod("attivitaDi", UUID.class);
                dioChiudi = d.getClass().getMethod("chiudiSenzaPenali", UUID.class);
                dioVoce = d.getClass().getMethod("voce", Player.class, String.class);
                // LimboRegole.almeno is given Dio's version with 1, 26, 5; a failure there is
                // caught and leaves the hook off.
                dioSalva = LimboRegole.almeno(d.getPluginMeta().getVersion(), 1, 26, 5);
                // dio is assigned last, so if any lookup throws it stays null and the Method
                // fields already set are never used.
                dio = d;
            } catch (ReflectiveOperationException | RuntimeException e) {
                plugin.getLogger().warning(Lang.t(null, "limbo.log-dio-old", "error", e.toString()));
            }
        }

        Plugin m = Bukkit.getPluginManager().getPlugin("MMS");
        if (m != null && m.isEnabled()) {
            try {
                mmsFase = m.getClass().getMethod("fase", UUID.class);
                mmsCaccia = m.getClass().getMethod("cacciaLimbo", Player.class, int.class, int.class);
                mmsAttiva = m.getClass().getMethod("cacciaAttiva", Player.class);
                mmsFerma = m.getClass().getMethod("fermaCaccia", Player.class);
                // Same pattern as for Dio: mms is set only after all four methods are found.
                mms = m;
            } catch (ReflectiveOperationException | RuntimeException e) {
                plugin.getLogger().warning(Lang.t(null, "limbo.log-mms-old", "error", e.toString()));
            }
        }
    }

    boolean mmsPresente() {
        cerca();
        return mms != null;
    }

    void dioPausa(UUID id, boolean pausa) {
        // Uses "limbo" as the reason when none is given.
        dioPausa(id, "limbo", pausa);
    }

    void dioPausa(UUID id, String motivo, boolean pausa) {
        cerca();
        if (dio == null) return;
        try {
            // Errors from the call are ignored, so the pause may silently not happen.
            dioPausa.invoke(dio, id, motivo, pausa);
        } catch (ReflectiveOperationException | RuntimeException ignorato) {
        }
    }

    /** Attività del giocatore secondo Dio, "" se Dio manca o fallisce. */
    String dioAttivita(UUID id) {
        cerca();
        if (dio == null) return "";
        try {
            Object r = dioAttivita.invoke(dio, id);
            // A null result becomes "", any other object its toString().
            return r == null ? "" : r.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    /** Chiude senza penali l'attività del giocatore in Dio. */
    void dioChiudi(UUID id) {
        cerca();
        if (dio == null) return;
        try {
            dioChiudi.invoke(dio, id);
        } catch (ReflectiveOperationException | RuntimeException ignorato) {
        }
    }

    /** Chiede a Dio la voce indicata per il giocatore; falso se Dio manca o fallisce. */
    boolean dioVoce(Player p, String quale) {
        cerca();
        if (dio == null) return false;
        try {
            // Boolean.TRUE.equals turns null or a non-Boolean result into false.
            return Boolean.TRUE.equals(dioVoce.invoke(dio, p, quale));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Voce "limbo-salvato" di Dio, disponibile solo dalla 1.26.5. */
    boolean dioSalvato(Player p) {
        cerca();
        // With dioSalva false, Dio is not called at all.
        return dioSalva && dioVoce(p, "limbo-salvato");
    }

    /** Fase del giocatore in MMS, 0 se MMS manca o fallisce. */
    int mmsFase(UUID id) {
        cerca();
        if (mms == null) return 0;
        try {
            Object r = mmsFase.invoke(mms, id);
            // A non-Integer or null result gives 0; an Integer is unboxed.
            return r instanceof Integer i ? i : 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** Avvia in MMS la caccia del limbo; vero se MMS risponde di sì. */
    boolean mmsCaccia(Player p, int fase, int dominio) {
        cerca();
        if (mms == null) return false;
        try {
            // The int arguments are boxed for invoke.
            return Boolean.TRUE.equals(mmsCaccia.invoke(mms, p, fase, dominio));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * True only when MMS is hooked and answers Boolean.TRUE for this player.
     */
    boolean mmsCacciaAttiva(Player p) {
        cerca();
        if (mms == null) return false;
        try {
            return Boolean.TRUE.equals(mmsAttiva.invoke(mms, p));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Does nothing if MMS is not hooked; failures of the call are ignored.
     */
    void mmsFerma(Player p) {
        cerca();
        if (mms == null) return;
        try {
            mmsFerma.invoke(mms, p);
        } catch (ReflectiveOperationException | RuntimeException ignorato) {
        }
    }
}
