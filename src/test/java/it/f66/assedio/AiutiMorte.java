package it.f66.assedio;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.Inventory;

/** Piccoli aiuti comuni ai test di combattimento, morte e ritorno. */
final class AiutiMorte {
    private AiutiMorte() {}

    /** Cambia config.yml e lo fa rileggere con /assedio reload, come farebbe un amministratore. */
    static void imposta(Banco banco, Object... chiaviValori) {
        Banco.imposta(banco.server.cartella().toPath(), chiaviValori);
        banco.console("assedio reload");
    }

    static Mob mob(Banco banco, EntityType tipo, double x, double z) {
        return (Mob) banco.mondo().spawnEntity(new Location(banco.mondo(), x, 64, z), tipo);
    }

    /** Fa girare il server finche' la condizione vale (lo scrittore dei file lavora a parte), al piu' 5 s. */
    static boolean aspetta(Banco banco, java.util.function.BooleanSupplier condizione) throws InterruptedException {
        return aspetta(banco, 5000, condizione);
    }

    /** Come sopra, per al piu' {@code millis}: il plugin misura certe attese con l'orologio vero. */
    static boolean aspetta(Banco banco, long millis, java.util.function.BooleanSupplier condizione) throws InterruptedException {
        long fine = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < fine && !condizione.getAsBoolean()) {
            banco.ticks(1);
            Thread.sleep(10);
        }
        return condizione.getAsBoolean();
    }

    /** L'unica cassa della morte registrata. */
    static Assedio.DeathChest cassa(Banco banco) {
        java.util.List<Assedio.DeathChest> tutte = banco.plugin.chests.copia();
        if (tutte.size() != 1) throw new AssertionError("casse: " + tutte.size());
        return tutte.get(0);
    }

    /** Il contenuto del blocco della cassa. */
    static Inventory dentro(Banco banco, Assedio.DeathChest c) {
        return banco.mondo().tile(c.x, c.y, c.z).inventario();
    }
}
