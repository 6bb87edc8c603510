package it.f66.assedio;

import com.f66.backrooms.api.event.BackroomsRaidEnterEvent;
import com.f66.backrooms.api.event.BackroomsRaidLeaveEvent;
import com.f66.backrooms.api.event.BackroomsRaidStartEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Collega gli eventi dei raid delle backrooms al Limbo. */
final class LimboRaid implements Listener {
    private final Limbo limbo;

    LimboRaid(Limbo limbo) {
        this.limbo = limbo;
    }

    /**
     * Runs at HIGH priority and skips entries that are already cancelled. Entry is refused with
     * the localized reason whenever the Limbo gives one.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntra(BackroomsRaidEnterEvent event) {
        String motivo = limbo.motivoNoRaid(event.getPlayer());
        if (motivo != null) event.refuse(Lang.c(event.getPlayer(), motivo));
    }

    // Mette in pausa il Limbo all'inizio del raid e lo riprende all'uscita.
    @EventHandler
    public void onParte(BackroomsRaidStartEvent event) {
        // The raid start pauses the visit, and leaving the raid resumes it.
        limbo.raidPausa(event.getPlayer().getUniqueId(), true);
    }

    @EventHandler
    public void onFine(BackroomsRaidLeaveEvent event) {
        limbo.raidPausa(event.getPlayer().getUniqueId(), false);
    }
}
