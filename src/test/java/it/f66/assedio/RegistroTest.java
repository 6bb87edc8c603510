package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules under the death chests: the registry, expiry rounds, saving, and the pending deaths of stand-ins. */
class RegistroTest {

    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    private final Assedio.Registro registro = new Assedio.Registro(() -> null, Assedio.CASSE);

    private static Assedio.DeathChest cassa(String mondo, int x, UUID owner, long expires) {
        Assedio.DeathChest c = new Assedio.DeathChest();
        c.world = mondo;
        c.x = x;
        c.y = 64;
        c.owner = owner;
        c.expires = expires;
        return c;
    }

    /** Both halves find the chest; removing one chest leaves another recorded at the same block. */
    @Test
    void indiceDelleDueMeta() {
        Assedio.DeathChest doppia = cassa("world", 0, ALICE, 1);
        doppia.twin = true;
        doppia.x2 = 1;
        doppia.y2 = 64;
        registro.aggiungi(doppia);
        assertSame(doppia, registro.trova("world", 1, 64, 0));
        Assedio.DeathChest sopra = cassa("world", 0, BOB, 1);
        registro.aggiungi(sopra);
        registro.togli(doppia);
        assertSame(sopra, registro.trova("world", 0, 64, 0));
        assertNull(registro.trova("world", 1, 64, 0));
        assertFalse(registro.togli(doppia));
    }

    /** A downed chest becomes a receipt: no longer found nor downed, and gone once the owner is saved. */
    @Test
    void ricevuteECopie() {
        Assedio.DeathChest giu = cassa("world", 0, ALICE, Long.MAX_VALUE);
        giu.downed = true;
        giu.backup = "prima";
        Assedio.DeathChest inPiedi = cassa("world", 5, ALICE, 1);
        inPiedi.backup = "copia";
        Assedio.DeathChest altrui = cassa("world", 9, BOB, 1);
        altrui.backup = "sua";
        for (Assedio.DeathChest c : List.of(giu, inPiedi, altrui)) registro.aggiungi(c);
        assertTrue(registro.qualcunoATerra());

        // Only standing chests of that owner drop their backups.
        assertEquals(1, registro.togliCopie(ALICE));
        assertNull(inPiedi.backup);
        assertEquals("prima", giu.backup);
        assertEquals("sua", altrui.backup);

        assertTrue(registro.ricevuta(giu, "reso"));
        assertNull(registro.trova("world", 0, 64, 0));
        assertFalse(registro.qualcunoATerra());
        assertEquals(0, registro.togliRicevute(BOB));
        assertEquals(1, registro.togliRicevute(ALICE));
        assertEquals(2, registro.quante());
    }

    /** rinvia only postpones, fissa also brings forward; neither touches a chest no longer there. */
    @Test
    void scadenzeAvantiEIndietro() {
        Assedio.DeathChest c = cassa("world", 0, ALICE, 5000);
        registro.aggiungi(c);
        registro.rinvia(c, 4000);
        assertEquals(5000, c.expires);
        registro.rinvia(c, 6000);
        assertEquals(6000, c.expires);
        registro.fissa(c, 3000);
        assertEquals(3000, c.expires);
        int segni = registro.segnature;
        registro.fissa(c, 3000);
        registro.togli(c);
        registro.fissa(c, 1000);
        registro.rinvia(c, 9000);
        assertEquals(3000, c.expires);
        assertEquals(segni + 1, registro.segnature);
    }

    /** A downed chest turns into an ordinary one that expires, or goes when its contents are not kept. */
    @Test
    void nonPiuATerra() {
        Assedio.DeathChest tenuta = cassa("world", 0, ALICE, Long.MAX_VALUE);
        tenuta.downed = true;
        tenuta.backup = "roba";
        Assedio.DeathChest lasciata = cassa("world", 3, ALICE, Long.MAX_VALUE);
        lasciata.downed = true;
        lasciata.backup = "roba";
        registro.aggiungi(tenuta);
        registro.aggiungi(lasciata);
        registro.nonPiuATerra(tenuta, 7000, true);
        registro.nonPiuATerra(lasciata, 7000, false);
        assertFalse(tenuta.downed);
        assertEquals(7000, tenuta.expires);
        assertEquals("roba", tenuta.backup);
        assertNull(lasciata.backup);
        assertFalse(registro.contiene(lasciata));
        assertFalse(registro.qualcunoATerra());
    }

    /** The downtime shift: no-expiry values and sums past Long.MAX_VALUE stay as they are. */
    @Test
    void slittamento() {
        assertEquals(1500, Assedio.shifted(1000, 500));
        assertEquals(0, Assedio.shifted(0, 500));
        assertEquals(1000, Assedio.shifted(1000, -5));
        assertEquals(Long.MAX_VALUE, Assedio.shifted(Long.MAX_VALUE, 500));
        Assedio.DeathChest a = cassa("world", 0, ALICE, 1000);
        Assedio.DeathChest b = cassa("world", 2, ALICE, 2000);
        registro.aggiungi(a);
        registro.aggiungi(b);
        registro.slitta(300);
        assertEquals(1300, a.expires);
        assertEquals(2300, b.expires);
    }

    /**
     * An expiry round: chests in loaded chunks or unknown worlds leave the registry at once; those in
     * unloaded chunks are returned to be loaded, at most {@code limite}, and stay registered.
     */
    @Test
    void giroDelleScadenze() {
        Assedio.DeathChest caricata = cassa("world", 0, ALICE, 10);
        Assedio.DeathChest ignota = cassa("sparito", 0, ALICE, 10);
        Assedio.DeathChest lontana1 = cassa("world", 100, ALICE, 10);
        Assedio.DeathChest lontana2 = cassa("world", 200, ALICE, 10);
        Assedio.DeathChest viva = cassa("world", 0, BOB, 5000);
        for (Assedio.DeathChest c : List.of(caricata, ignota, lontana1, lontana2, viva)) registro.aggiungi(c);
        Assedio.Chunks chunks = (mondo, x, z) -> !mondo.equals("world") ? -1 : x < 16 ? 1 : 0;
        List<Assedio.DeathChest> tolte = new ArrayList<>();
        List<Assedio.DeathChest> pronte = Assedio.scadute(registro, 1000, chunks, 1, tolte::add);
        assertEquals(List.of(caricata, ignota), tolte);
        assertEquals(List.of(lontana1), pronte);
        assertEquals(List.of(lontana1, lontana2, viva), registro.copia());
    }

    /** A chest whose chunk never loads is asked for five times, then given up. */
    @Test
    void chunkCheNonArriva() {
        Assedio.DeathChest c = cassa("world", 100, ALICE, 10);
        registro.aggiungi(c);
        List<String> chiesti = new ArrayList<>();
        List<Assedio.DeathChest> arrese = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Assedio.portaVia(registro, c, (m, x, z) -> 0, (m, x, z, risposta) -> chiesti.add(m + x), 5,
                    caricata -> {}, arrese::add);
        }
        assertEquals(5, chiesti.size());
        assertEquals(List.of(c), arrese);
        assertTrue(registro.vuoto());
    }

    /** chests.yml: a twin by its second half, reso honoured only on a downed chest. */
    @Test
    void salvataggioERilettura() throws Exception {
        Assedio.DeathChest doppia = cassa("world", 0, ALICE, 1234);
        doppia.twin = true;
        doppia.x2 = 1;
        doppia.y2 = 64;
        Assedio.DeathChest resa = cassa("nether", 7, BOB, Long.MAX_VALUE);
        resa.downed = true;
        resa.reso = true;
        resa.backup = "b64";
        String testo = Assedio.testoCasse(Assedio.istantanea(List.of(doppia, resa), 99));
        YamlConfiguration yml = new YamlConfiguration();
        yml.loadFromString(testo);
        List<Assedio.DeathChest> lette = Assedio.leggiCasse(yml);
        assertEquals(2, lette.size());
        assertTrue(lette.get(0).twin);
        assertEquals(1, lette.get(0).x2);
        assertEquals(1234, lette.get(0).expires);
        assertFalse(lette.get(0).downed);
        assertTrue(lette.get(1).reso);
        assertEquals("b64", lette.get(1).backup);
        assertEquals(99, yml.getLong("battito"));

        yml.set("c0.reso", true);
        assertFalse(Assedio.leggiCasse(yml).get(0).reso);
    }

    /** Holding the chests back skips downed ones and other owners. */
    @Test
    void trattieniSaltaIGiu() {
        Assedio.DeathChest giu = cassa("world", 0, ALICE, 10);
        giu.downed = true;
        Assedio.DeathChest sua = cassa("world", 2, ALICE, 10);
        Assedio.DeathChest altrui = cassa("world", 4, BOB, 10);
        for (Assedio.DeathChest c : List.of(giu, sua, altrui)) registro.aggiungi(c);
        Assedio.trattieni(registro, 500, ALICE::equals);
        assertEquals(10, giu.expires);
        assertEquals(500, sua.expires);
        assertEquals(10, altrui.expires);
    }

    /** What a body wore: slots 36 to 40 of a full inventory, nothing for a shorter one. */
    @Test
    void indossato() {
        ItemStack[] gear = new ItemStack[41];
        gear[0] = new ItemStack(Material.BREAD);
        gear[39] = new ItemStack(Material.IRON_HELMET);
        gear[40] = new ItemStack(Material.SHIELD);
        ItemStack[] worn = Assedio.worn(gear);
        assertEquals(5, worn.length);
        assertEquals(Material.IRON_HELMET, worn[3].getType());
        assertEquals(Material.SHIELD, worn[4].getType());
        assertNull(worn[0]);
        assertNull(Assedio.worn(new ItemStack[40]));
    }

    /** A killed stand-in's death is recorded with its chest; paying it off clears the whole entry. */
    @Test
    void sospesiDelleControfigure() {
        YamlConfiguration dati = new YamlConfiguration();
        Assedio.Sospesi sospesi = new Assedio.Sospesi(dati, () -> null);
        sospesi.imposta("npc.health", 12.0);
        sospesi.imposta("npc.chest", "world,1,2,3");
        Assedio.controfiguraUccisa(sospesi, "npc", null);
        assertTrue(sospesi.morto("npc"));
        assertEquals("world,1,2,3", sospesi.cassa("npc"));
        assertFalse(sospesi.haVita("npc"));
        boolean[] dopo = {false};
        Assedio.contoScontato(sospesi, "npc", () -> dopo[0] = true);
        assertTrue(dopo[0]);
        assertFalse(dati.contains("npc"));
    }
}
