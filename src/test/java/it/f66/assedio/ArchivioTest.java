package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files of a state written off the main thread. */
class ArchivioTest {

    @TempDir
    Path cartella;

    /**
     * The writer: a marked key is written to its own file, a removed one (or a null snapshot) is
     * deleted, a text that fails is reported and written again at the next round, the callback runs
     * once the file is on disk, and closing writes what is still marked.
     */
    @Test
    void scrittoreCancellazioniERiprova() throws Exception {
        Map<String, String> stato = new HashMap<>();
        List<String> avvisi = new ArrayList<>();
        Archivio archivio = archivio(stato, avvisi);
        stato.put("casse di Alice", "uno");
        stato.put("vuoto", "due");
        archivio.segna("casse di Alice");
        archivio.segna("vuoto");
        archivio.salvaOra();
        Path casse = cartella.resolve("casse%20di%20Alice.yml");
        assertEquals("uno", Files.readString(casse));

        stato.remove("vuoto");
        archivio.segna("vuoto");
        archivio.rimuovi("casse di Alice");
        stato.put("b", "rotto");
        archivio.segna("b");
        archivio.salvaOra();
        assertFalse(Files.exists(casse) || Files.exists(cartella.resolve("vuoto.yml")));
        assertEquals(List.of("WARNING archivio " + cartella.toFile().getName() + ": 'b' not written"), avvisi);
        assertEquals(1, archivio.inAttesa());

        stato.put("b", "tre");
        stato.put("poi", "cinque");
        List<Boolean> dopo = new ArrayList<>();
        archivio.salvaOraPoi("poi", () -> dopo.add(Files.exists(cartella.resolve("poi.yml"))));
        archivio.passata();
        stato.put("fine", "quattro");
        archivio.segna("fine");
        archivio.chiudi();
        assertTrue(avvisi.get(1).contains(": 1 object not written last round, retrying now (the first is 'b')"), avvisi.toString());
        assertEquals("tre", Files.readString(cartella.resolve("b.yml")));
        assertEquals("quattro", Files.readString(cartella.resolve("fine.yml")));
        assertEquals(List.of(true), dopo);
        assertEquals(0, archivio.inAttesa());
    }

    /**
     * Of two calls on one key the later wins: salvaOra and salvaOraPoi after rimuovi keep the file,
     * and a delete or a write that failed gives way at its retry to a segna or rimuovi made since.
     */
    @Test
    void vinceLaChiamataPiuTarda() throws Exception {
        Map<String, String> stato = new HashMap<>(Map.of("a", "uno", "b", "due", "c", "tre", "d", "quattro"));
        Archivio archivio = archivio(stato, new ArrayList<>());
        archivio.rimuovi("a");
        archivio.salvaOra("a");
        archivio.rimuovi("b");
        archivio.salvaOraPoi("b", null);
        archivio.segna("c");
        archivio.salvaOra();
        // A folder where the writer puts the ".nuovo" file makes both the delete of c and the write of d fail.
        Path bloccoC = Files.createDirectories(cartella.resolve("c.yml.nuovo/pieno"));
        Path bloccoD = Files.createDirectories(cartella.resolve("d.yml.nuovo/pieno"));
        archivio.rimuovi("c");
        archivio.segna("d");
        archivio.salvaOra();
        for (Path p : List.of(bloccoC, bloccoC.getParent(), bloccoD, bloccoD.getParent())) Files.delete(p);
        stato.put("c", "cinque");
        archivio.segna("c");
        archivio.rimuovi("d");
        archivio.salvaOra();
        archivio.chiudi();
        assertEquals("uno", Files.readString(cartella.resolve("a.yml")));
        assertEquals("due", Files.readString(cartella.resolve("b.yml")));
        assertEquals("cinque", Files.readString(cartella.resolve("c.yml")));
        assertFalse(Files.exists(cartella.resolve("d.yml")));
    }

    private Archivio archivio(Map<String, String> stato, List<String> avvisi) {
        Logger log = TempiTest.registro(avvisi);
        return new Archivio(log, cartella.toFile(), new Archivio.Sorgente() {
            @Override
            public Object istantanea(String chiave) {
                return stato.get(chiave);
            }

            @Override
            public String testo(Object istantanea) {
                if (istantanea.equals("rotto")) throw new IllegalStateException("rotto");
                return (String) istantanea;
            }
        }, new Tempi(log, "t", () -> 0, () -> 0), "archivio");
    }

    /** prepara writes beside the file (folder made if missing) and rinomina puts it in its place. */
    @Test
    void preparaERinomina() throws Exception {
        File file = cartella.resolve("dati/chests.yml").toFile();
        Path nuovo = Archivio.prepara(file, "prima");
        assertEquals(cartella.resolve("dati/chests.yml.nuovo"), nuovo);
        assertFalse(file.exists());
        Archivio.rinomina(nuovo, file);
        Archivio.rinomina(Archivio.prepara(file, "dopo"), file);
        assertEquals("dopo", Files.readString(file.toPath()));
        assertFalse(Files.exists(nuovo));
    }

    /** File names: no dots, separators or device names of Windows; every key comes back from its name. */
    @Test
    void nomiDiFile() {
        Map<String, String> nomi = Map.of(
                "con", "%63on", "COM1", "%43OM1", "COM0", "COM0", "lpt9", "%6Cpt9",
                "../chests", "%2E%2E%2Fchests", "città 100%", "citt%C3%A0%20100%25", "a_b-C", "a_b-C");
        nomi.forEach((chiave, nome) -> {
            assertEquals(nome, Archivio.nomeFile(chiave), chiave);
            assertEquals(chiave, Archivio.chiaveDelFile(nome), nome);
        });
        assertEquals("100%zz%4", Archivio.chiaveDelFile("100%zz%4"));
    }
}
