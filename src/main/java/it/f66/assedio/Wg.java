package it.f66.assedio;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.FailedLoadRegionSet;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Iterator;

import org.bukkit.Location;

/**
 * L'unico posto che conosce WorldGuard.
 */
final class Wg {

    /** Il flag registrato dal plugin, o {@code null}. */
    private static StateFlag flag;

    private Wg() {
    }

    static void registra(String nome) {
        FlagRegistry registro = WorldGuard.getInstance().getFlagRegistry();
        try {
            // The flag defaults to false.
            StateFlag f = new StateFlag(nome, false);
            registro.register(f);
            flag = f;
        } catch (FlagConflictException gia) {
            // Già registrato: si tiene quello, se è un StateFlag.
            if (registro.get(nome) instanceof StateFlag f) {
                // On a conflict the existing flag is reused only if it is a StateFlag; otherwise
                // flag keeps its previous value.
                flag = f;
            }
        }
    }

    static boolean haFlag() {
        return flag != null;
    }

    /**
     * Se la posizione sta in almeno una regione; anche quando le regioni non
     * si sono caricate.
     */
    static boolean inRegione(Location loc) {
        if (loc.getWorld() == null) {
            return false;
        }
        ApplicableRegionSet set = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .createQuery().getApplicableRegions(BukkitAdapter.adapt(loc));
        // A failed region load counts as inside, so the position is treated as covered when
        // WorldGuard cannot tell.
        return set instanceof FailedLoadRegionSet || set.size() > 0;
    }

    /**
     * Il nome della regione che protegge la posizione, o {@code null} se non
     * è protetta.
     */
    static String regione(Location loc) {
        if (loc.getWorld() == null) {
            return null;
        }
        ApplicableRegionSet set = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .createQuery().getApplicableRegions(BukkitAdapter.adapt(loc));
        if (set instanceof FailedLoadRegionSet) {
            // Failed load: treated as protected, with no region id.
            return "WorldGuard";
        }
        // Queried with a null subject. stato is null when no region sets the flag.
        StateFlag.State stato = flag == null ? null : set.queryState(null, new StateFlag[]{flag});
        if (!Assedio.protettaWg(stato == null ? null : Boolean.valueOf(stato == StateFlag.State.ALLOW),
                set.size())) {
            return null;
        }
        Iterator<ProtectedRegion> regioni = set.iterator();
        // The name comes from the first region the set yields; with none, just WorldGuard.
        return regioni.hasNext() ? "WorldGuard:" + regioni.next().getId() : "WorldGuard";
    }
}
