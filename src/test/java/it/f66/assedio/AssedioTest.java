package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7 to 10: the mobs that hunt a player break, place, open doors and climb. One server, one scene each, far apart. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AssedioTest {

    Banco banco;
    World mondo;

    @BeforeAll
    void avvia(@TempDir Path cartella) throws Exception {
        // Two blocks each, one back every 5 s; plans are not made again during a test; doors close at once.
        banco = Mano.avvia(cartella, """
                mob-place: {max-blocks-per-zombie: 2, budget-regen-seconds: 5}
                siege-plan: {replan-seconds: 60}
                mob-doors: {close-seconds: 0}
                """);
        mondo = banco.mondo();
    }

    @AfterAll
    void chiudi() {
        banco.close();
    }

    private void riempi(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) mondo.getBlockAt(x, y, z).setType(m);
    }

    private Mob mostro(EntityType tipo, double x, double z, Giocatore preda) {
        Mob m = (Mob) mondo.spawnEntity(new Location(mondo, x, 64, z), tipo);
        m.setTarget(preda);
        return m;
    }

    /** A hut of dirt two high around (x, 0), under an obsidian roof: the player inside, at its middle. */
    private Giocatore capanna(String nome, int x) {
        riempi(x - 1, 64, -1, x + 1, 65, 1, Material.DIRT);
        riempi(x - 1, 66, -1, x + 1, 66, 1, Material.OBSIDIAN);
        Giocatore g = banco.entra(nome);
        mondo.getBlockAt(x, 64, 0).setType(Material.AIR);
        mondo.getBlockAt(x, 65, 0).setType(Material.AIR);
        g.teleport(new Location(mondo, x + 0.5, 64, 0.5));
        return g;
    }

    private int terra(int x, int z) {
        int n = 0;
        for (Block b : new Block[] {mondo.getBlockAt(x, 64, z), mondo.getBlockAt(x, 65, z)})
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) if (b.getRelative(dx, 0, dz).getType() == Material.DIRT) n++;
        return n;
    }

    /** Job 7: the zombie bites through the wall with growing cracks, and the sand she placed on it falls in. */
    @Test
    void rompeIlMuroESopraCadeLaSabbia() {
        Giocatore alice = capanna("Alice", 0);
        mondo.getBlockAt(1, 66, 0).setType(Material.AIR);
        assertTrue(Mano.posa(alice, mondo.getBlockAt(1, 66, 0), Material.SAND));
        int segno = banco.segno();
        mostro(EntityType.ZOMBIE, 2.5, 0.5, alice);
        banco.ticks(100);
        String visto = banco.da(segno);
        assertTrue(visto.contains("[Alice] (block damage) 1,65,0 0.33333334")
                && visto.contains("[Alice] (block damage) 1,65,0 0.6666667"), visto);
        assertEquals(Material.AIR, mondo.getBlockAt(1, 66, 0).getType());
        assertEquals(Material.SAND, mondo.getBlockAt(1, 65, 0).getType());
    }

    /** Job 7, refused: another plugin cancels the break, so the cracks go and the block stays. */
    @Test
    void unAltroPluginVietaLaRottura() {
        Giocatore ugo = capanna("Ugo", 800);
        banco.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void vieta(EntityChangeBlockEvent e) {
                if (e.getBlock().getX() >= 790 && e.getEntity().getType() == EntityType.ZOMBIE) e.setCancelled(true);
            }
        }, banco.plugin);
        int segno = banco.segno();
        mostro(EntityType.ZOMBIE, 802.5, 0.5, ugo);
        banco.ticks(100);
        String visto = banco.da(segno);
        assertTrue(visto.contains("[Ugo] (block damage) 801,65,0 0.6666667") && visto.contains("801,65,0 0.0"), visto);
        assertEquals(Material.DIRT, mondo.getBlockAt(801, 65, 0).getType());
    }

    /** Job 8: a zombie climbs to Bruno with two blocks of its own; spent, it places none for Carla until its budget is back. */
    @Test
    void posaBlocchiFinoAlBudgetCheSiRigenera() {
        Giocatore bruno = banco.entra("Bruno"), carla = banco.entra("Carla");
        riempi(200, 64, 0, 200, 66, 0, Material.OBSIDIAN);
        riempi(200, 64, 8, 200, 66, 8, Material.OBSIDIAN);
        bruno.teleport(new Location(mondo, 200.5, 67, 0.5));
        carla.teleport(new Location(mondo, 200.5, 67, 8.5));
        Mob zombie = mostro(EntityType.ZOMBIE, 201.5, 0.5, bruno);
        banco.ticks(100);
        assertTrue(zombie.getLocation().getY() >= 66, zombie.toString());
        assertEquals(2, terra(200, 0));

        zombie.setTarget(carla);
        banco.ticks(60);
        assertEquals(0, terra(200, 8));

        banco.ticks(200); // the regeneration gives both blocks back
        Entity abitante = mondo.spawnEntity(zombie.getLocation(), EntityType.VILLAGER);
        zombie.setTarget((LivingEntity) abitante); // a villager draws it off: the hunt for Carla ends
        banco.ticks(10);
        abitante.remove();
        zombie.setTarget(carla);
        banco.ticks(150);
        assertEquals(2, terra(200, 8));
        assertTrue(zombie.getLocation().getY() >= 66, zombie.toString());
    }

    /** Job 9: the zombie opens the wooden door, comes in, the door closes behind it; breaking a door only opens it. */
    @Test
    void apreLaPortaELaRichiudeMaiRotta() {
        riempi(398, 64, -2, 402, 66, 2, Material.OBSIDIAN);
        riempi(399, 64, -1, 401, 65, 1, Material.AIR);
        Block porta = mondo.getBlockAt(402, 64, 0);
        porta.setType(Material.OAK_DOOR);
        Door alta = (Door) Material.OAK_DOOR.createBlockData();
        alta.setHalf(Bisected.Half.TOP);
        porta.getRelative(0, 1, 0).setBlockData(alta);
        Giocatore elena = banco.entra("Elena");
        elena.teleport(new Location(mondo, 399.5, 64, 0.5));
        Mob zombie = mostro(EntityType.ZOMBIE, 407.5, 0.5, elena);
        boolean aperta = false;
        for (int t = 0; t < 150; t++) {
            banco.ticks(1);
            aperta |= ((Openable) porta.getBlockData()).isOpen() && ((Openable) porta.getRelative(0, 1, 0).getBlockData()).isOpen();
        }
        assertTrue(aperta);
        assertTrue(zombie.getLocation().getX() < 401, zombie.toString());
        assertFalse(((Openable) porta.getBlockData()).isOpen());

        EntityBreakDoorEvent sfonda = new EntityBreakDoorEvent(zombie, porta);
        banco.server.getPluginManager().callEvent(sfonda);
        assertTrue(sfonda.isCancelled());
        assertTrue(((Openable) porta.getBlockData()).isOpen());
    }

    /** Job 10: a skeleton, which neither breaks nor places, climbs the ladder to Fabio on the tower. */
    @Test
    void saleLaScala() {
        riempi(600, 64, -1, 602, 67, 1, Material.OBSIDIAN);
        riempi(599, 64, 0, 599, 67, 0, Material.LADDER);
        Giocatore fabio = banco.entra("Fabio");
        fabio.teleport(new Location(mondo, 601.5, 68, 0.5));
        Mob scheletro = mostro(EntityType.SKELETON, 596.5, 0.5, fabio);
        banco.ticks(150);
        assertTrue(scheletro.getLocation().getY() >= 68, scheletro.toString());
    }
}
