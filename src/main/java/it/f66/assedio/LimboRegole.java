package it.f66.assedio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Decisioni pure dei Backrooms, senza riferimenti al server.
 */
final class LimboRegole {
    /** Prefisso dei nomi dei mondi delle backrooms. */
    static final String PREFISSO = "bkrms_";
    /** Prefisso dei nomi dei mondi dei raid. */
    static final String PREFISSO_RAID = "bkrms_raid";
    private LimboRegole() {
    }

    /** Probabilità di finire nel Limbo: sempre se forzata, mai se spento o bloccato. */
    static double probabilita(boolean forzata, boolean bloccata,
                                      int sotto, int minimo, boolean giaProvato,
                                      int finestra, String uuid, boolean onOffline,
                                      int visite, int limite, double fuori, double dentro) {
        // The on/off switch is checked before forcing, so even a forced send gives 0 while it is
        // off.
        if (!onOffline) return 0;
        if (forzata) return 1;
        if (visite >= limite || bloccata || giaProvato || finestra > 0 || sotto < minimo) return 0;
        // A non-empty uuid picks the "dentro" chance, and a null or empty one picks "fuori".
        return uuid != null && !uuid.isEmpty() ? dentro : fuori;
    }

    /** Toglie gli istanti più vecchi della finestra. */
    static List<Long> pota(List<Long> minuti, long ora, long finestraMs) {
        // Changes the given list in place and returns that same list. Instants exactly finestraMs
        // old are kept.
        minuti.removeIf(inizio -> ora - inizio > finestraMs);
        return minuti;
    }

    /**
     * An index outside 0..dimensione-1 counts as 0. For example, with size 3 and index 2, moving
     * on gives 0 with "restart" and otherwise a random value from 0 to 2.
     */
    static int prossimoIndice(int indice, int dimensione, boolean indovina, boolean forzato,
                              String alla, Random random) {
        if (dimensione <= 0) return 0;
        int corrente = indice >= 0 && indice < dimensione ? indice : 0;
        if (!indovina || forzato) return corrente;
        if (corrente + 1 < dimensione) return corrente + 1;
        // Alla fine della scala si riparte: o daccapo, o da un livello a caso.
        return "restart".equalsIgnoreCase(alla) ? 0 : random.nextInt(dimensione);
    }

    /**
     * Vero se la versione è almeno quella indicata, confrontando i numeri in
     * ordine; i numeri mancanti valgono zero.
     */
    static boolean almeno(String versione, int... minimo) {
        if (versione == null) return false;
        // Any run of non-digits separates numbers, so "1.20.4-R0.1" reads as 1, 20, 4, 0, 1.
        String[] parti = versione.split("[^0-9]+");
        for (int i = 0; i < minimo.length; i++) {
            int valore;
            try {
                valore = i < parti.length && !parti[i].isEmpty() ? Integer.parseInt(parti[i]) : 0;
            } catch (NumberFormatException errore) {
                return false;
            }
            // The first number that differs decides. A number too large for an int makes the
            // result false.
            if (valore != minimo[i]) return valore > minimo[i];
        }
        return true;
    }

    /** Vero se già conteggiato, se già provato o se ha raggiunto entrambe le soglie. */
    static boolean provato(boolean conteggiato, int volteSul, double km, int voci,
                                   double kmCapo, int vociCapo) {
        // Both thresholds must be met together. Either flag alone is enough.
        return conteggiato || volteSul > 0 || (km >= kmCapo && voci >= vociCapo);
    }

    /** Conta solo gli spostamenti tra un decimetro e un metro. */
    static boolean conta(double dx, double dz) {
        // Only the horizontal distance is measured. For example, dx 0.3 and dz 0.4 make a step of
        // 0.5, which counts.
        double passo = Math.sqrt(dx * dx + dz * dz);
        return passo >= 0.1 && passo <= 1.0;
    }

    /** Vero se c'è un sigillo e la sua ora è già passata. */
    static boolean rientroLibero(boolean tutore, long ora, long sigillo) {
        // A seal of 0 or less means there is no seal.
        return tutore && sigillo > 0 && ora >= sigillo;
    }

    /**
     * Confronta la radice del comando, senza prefisso del plugin, oppure la
     * radice seguita dal primo argomento.
     */
    static boolean comandoPermesso(String comando, Set<String> permessi) {
        // For example, "/Plug:Spawn home" is checked as "spawn" and as "spawn home". The split
        // stops at three pieces, so the rest of the line stays in the last one.
        if (comando.startsWith("/")) comando = comando.substring(1);
        String[] tocchi = comando.trim().toLowerCase(Locale.ROOT).split("\\s+", 3);
        if (tocchi.length == 0 || tocchi[0].isEmpty()) return false;
        String radice = tocchi[0];
        int separatore = radice.indexOf(':');
        if (separatore >= 0) radice = radice.substring(separatore + 1);
        if (permessi.contains(radice)) return true;
        return tocchi.length >= 2 && permessi.contains(radice + ' ' + tocchi[1]);
    }

    static boolean mondoLimbo(String nome) {
        // Raid world names also start with PREFISSO, so they are excluded here.
        return mondoBackrooms(nome) && !mondoRaid(nome);
    }

    static boolean mondoBackrooms(String nome) {
        return nome != null && nome.startsWith(PREFISSO);
    }

    static boolean mondoRaid(String nome) {
        return nome != null && nome.startsWith(PREFISSO_RAID);
    }

    /** Vero se si passa tra mondi diversi e uno dei due è il Limbo. */
    static boolean confine(String da, String verso) {
        // Both names must be non-null.
        return !da.equals(verso) && (mondoLimbo(da) || mondoLimbo(verso));
    }

    record Marchio(String livello, long avvio, int indice) {}

    /**
     * Livello, avvio e indice separati da punto e virgola; in lettura avvio e
     * indice possono mancare.
     */
    static String marchio(String livello, long ingresso, int indice) {
        // Fields are separated by ';', so a level name containing ';' would not read back.
        return livello + ';' + ingresso + ';' + indice;
    }

    static Marchio leggiMarchio(String valore) {
        if (valore == null || valore.isEmpty()) return null;
        String[] tocchi = valore.split(";");
        long ingresso = 0;
        int indice = -1;
        // A single try block means the first unreadable field also leaves the later ones at their
        // defaults. For example, "L;x;2" reads as ("L", 0, -1).
        try {
            if (tocchi.length >= 2) ingresso = Long.parseLong(tocchi[1]);
            if (tocchi.length >= 3) indice = Integer.parseInt(tocchi[2]);
        } catch (NumberFormatException valoreRotto) {
            // I campi illeggibili restano ai valori predefiniti.
        }
        return new Marchio(tocchi[0], ingresso, indice);
    }

    /**
     * Estrae il ritardo del sepolto: alla fase 0 con la prima probabilità,
     * alla fase 1 con la seconda una volta raggiunta la soglia; 0 se nulla.
     */
    static int pescaSepolto(boolean attivo, double probPrima, int minimo, int massimo, int fase,
                            int progressi, int soglia, double probSeconda, int base, int attesa,
                            Random random) {
        if (!attivo) return 0;
        if (fase == 0) {
            if (random.nextDouble() >= probPrima) return 0;
            // Gives a delay from minimo up to max(minimo+1, massimo-30), exclusive. For example,
            // 60 and 300 give 60..269. When massimo-30 is not above minimo, the result is always
            // minimo.
            return minimo + random.nextInt(Math.max(minimo + 1, massimo - 30) - minimo);
        }
        if (fase == 1 && progressi >= soglia && random.nextDouble() < probSeconda) {
            // The delay is attesa + base plus 0..59 extra seconds.
            return attesa + base + random.nextInt(60);
        }
        return 0;
    }

    record Osserva(String mondo, double x, double y, double z,
                   float yaw, float pitch, String modalita) {}

    /** Posizione, rotazione e modalità di gioco separate da punto e virgola. */
    static String osservaTesto(String mondo, double x, double y, double z,
                                float yaw, float pitch, String modalita) {
        // No field may contain ';', because leggiOsserva expects exactly seven pieces.
        return mondo + ';' + x + ';' + y + ';' + z + ';' + yaw + ';' + pitch
            + ';' + modalita;
    }

    static String postoTesto(String mondo, double x, double y, double z) {
        return mondo + ';' + x + ';' + y + ';' + z;
    }

    static String mondoDelPosto(String valore) {
        int pezzo = valore.indexOf(';');
        // Returns the whole value when there is no separator.
        return pezzo < 0 ? valore : valore.substring(0, pezzo);
    }

    /** Richiede esattamente sette campi e un mondo non vuoto. */
    static Osserva leggiOsserva(String valore) {
        if (valore == null) return null;
        String[] tocchi = valore.split(";");
        if (tocchi.length != 7 || tocchi[0].isEmpty()) {
            return null;
        }
        try {
            return new Osserva(tocchi[0], Double.parseDouble(tocchi[1]),
                Double.parseDouble(tocchi[2]), Double.parseDouble(tocchi[3]),
                Float.parseFloat(tocchi[4]), Float.parseFloat(tocchi[5]),
                tocchi[6]);
        } catch (NumberFormatException valoreRotto) {
            return null;
        }
    }

    /** Le sole coordinate di un posto salvato con {@link #postoTesto}. */
    static double[] leggiPosto(String valore) {
        if (valore == null) return null;
        String[] pezzi = valore.split(";");
        if (pezzi.length != 4) return null;
        try {
            return new double[] {Double.parseDouble(pezzi[1]),
                Double.parseDouble(pezzi[2]), Double.parseDouble(pezzi[3])};
        } catch (NumberFormatException errore) {
            return null;
        }
    }

    /** Minuti di pena del livello, o quelli predefiniti, in secondi e almeno uno. */
    static int penaSecondi(Map<String, Integer> minuti, String livello, int ultimo) {
        Integer conosciuto = minuti.get(livello);
        // Falls back to ultimo for an unlisted level, with a floor of one minute. For example, 0
        // gives 60 seconds and 5 gives 300.
        return Math.max(1, conosciuto != null ? conosciuto : ultimo) * 60;
    }

    /** L'uscita si apre quando le chiuse raggiungono la soglia, tra 0 e 1, del totale. */
    static boolean uscitaAperta(int chiuse, int totali, double soglia) {
        // The threshold is clamped to 0..1. For example, 7 in total with 0.5 needs ceil(3.5) = 4
        // closed. A total of 0 is always open.
        double frazione = Math.max(0.0, Math.min(1.0, soglia));
        return chiuse >= Math.ceil(totali * frazione);
    }

    static List<String> scala(Map<String, Integer> minuti) {
        // The order follows the map's iteration order. The result is a new list the caller may
        // modify.
        return new ArrayList<>(minuti.keySet());
    }
}
