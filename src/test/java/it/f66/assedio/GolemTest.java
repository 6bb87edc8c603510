package it.f66.assedio;

import static it.f66.assedio.AiutiMorte.aspetta;
import static it.f66.assedio.AiutiMorte.imposta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import finto.Vivente;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.Structure;
import org.bukkit.generator.structure.StructurePiece;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26: golems hunt whoever hits a golem or a villager. */
class GolemTest {

    @TempDir
    Path cartella;
    Banco banco;
    World w;

    @BeforeEach
    void avvia() throws Exception {
        banco = Banco.avvia(cartella);
        w = banco.mondo();
        // Un golem conta come bloccato dopo un secondo (il minimo); il giro usa l'orologio vero.
        // I paesani colpiti qui non rispondono (job 12).
        imposta(banco, "golem.unreachable-seconds", 1, "retaliation.villagers", false);
    }

    @AfterEach
    void chiudi() {
        banco.close();
    }

    private IronGolem golem(double x) {
        return (IronGolem) w.spawnEntity(new Location(w, x, 64, 0.5), EntityType.IRON_GOLEM);
    }

    /** The player hits a villager standing near him. */
    private void colpisceUnPaesano(Giocatore g) {
        Villager v = (Villager) w.spawnEntity(g.getLocation(), EntityType.VILLAGER);
        v.damage(1, g);
    }

    /** A pillar three blocks high at x 3, with the player on top. */
    private void suUnaTorre(Giocatore g, Material m) {
        for (int y = 64; y <= 66; y++) w.getBlockAt(3, y, 0).setType(m);
        g.teleport(new Location(w, 3.5, 67, 0.5));
    }

    /** Job 26: hitting a villager makes the player wanted; a golem hunts him and breaks the tower under him. */
    @Test
    void chiColpisceUnPaesanoEBraccato() throws InterruptedException {
        Giocatore alice = banco.entra("Alice");
        IronGolem golem = golem(10);
        int segno = banco.segno();
        colpisceUnPaesano(alice);
        assertTrue(banco.da(segno).contains("[Alice] (action bar) You hurt the village: the golems are after you!"));
        assertSame(alice, golem.getTarget());
        suUnaTorre(alice, Material.DIRT);
        assertTrue(aspetta(banco, () -> w.getBlockAt(3, 66, 0).getType() == Material.AIR));
    }

    /** Out of reach on a tower it cannot break, the golem throws boulders, or leaps up to him. */
    @Test
    void massiESalti() throws InterruptedException {
        Giocatore bea = banco.entra("Bea");
        imposta(banco, "golem.roof-leap.height", 0);
        suUnaTorre(bea, Material.OBSIDIAN);
        colpisceUnPaesano(bea);
        IronGolem golem = golem(10);
        assertTrue(aspetta(banco, () -> bea.getHealth() < 20));
        assertEquals(14, bea.getHealth());
        assertEquals(Material.OBSIDIAN, w.getBlockAt(3, 66, 0).getType());

        imposta(banco, "golem.roof-leap.height", 5.0, "golem.roof-leap.still-seconds", 0);
        assertTrue(aspetta(banco, () -> golem.getLocation().getY() > 65));
    }

    /** Each other wanted player near the golem raises the level: its blows hit harder, it takes less. */
    @Test
    void livelloEImmunita() {
        Giocatore carla = banco.entra("Carla");
        Giocatore dino = banco.entra("Dino");
        Giocatore elio = banco.entra("Elio");
        IronGolem golem = golem(6);
        colpisceUnPaesano(carla);
        elio.damage(5, golem);
        assertEquals(15, elio.getHealth());
        colpisceUnPaesano(dino);
        carla.damage(5, golem);
        assertEquals(10, carla.getHealth());
        golem.damage(12, carla);
        assertEquals(94, golem.getHealth());
        // In caccia non cade e non brucia.
        ((Vivente) golem).danno(10, null, EntityDamageEvent.DamageCause.FALL, DamageType.FALL);
        assertEquals(94, golem.getHealth());
    }

    /** Village blocks: golems break into a village house with drops, but only with golem.villages on. */
    @Test
    void iBlocchiDelVillaggio() throws InterruptedException {
        imposta(banco, "golem.villages", false);
        BoundingBox villaggio = new BoundingBox(-5, 60, -5, 6, 80, 6);
        w.strutture().add(new GeneratedStructure(Structure.VILLAGE_PLAINS, villaggio, List.of(new StructurePiece(villaggio))));
        List<Block> casa = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = 64; y <= 66; y++)
            if (Math.abs(x) == 2 || Math.abs(z) == 2) casa.add(w.getBlockAt(x, y, z));
        casa.forEach(b -> b.setType(Material.OAK_LOG));
        Giocatore dario = banco.entra("Dario");
        colpisceUnPaesano(dario);
        golem(8);
        assertFalse(aspetta(banco, 2500, () -> casa.stream().anyMatch(b -> b.getType() != Material.OAK_LOG)));

        imposta(banco, "golem.villages", true);
        assertTrue(aspetta(banco, () -> casa.stream().anyMatch(b -> b.getType() != Material.OAK_LOG)));
        assertTrue(w.getEntitiesByClass(Item.class).stream().anyMatch(i -> i.getItemStack().getType() == Material.OAK_LOG));
    }
}
