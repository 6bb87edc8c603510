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
                                      int cadute, int minimo, boolean keep,
                                      int fase, String dio, boolean pronto,
                                      int dentro, int limite, double chance, double chanceDio) {
        // Readiness is checked before forcing, so even a forced send gives 0 while the level is
        // not ready.
        if (!pronto) return 0;
        if (forzata) return 1;
        if (dentro >= limite || bloccata || keep || fase > 0 || cadute < minimo) return 0;
        // A non-empty Dio activity picks chanceDio, and a null or empty one picks chance.
        return dio != null && !dio.isEmpty() ? chanceDio : chance;
    }

    /** Toglie gli istanti più vecchi della finestra. */
    static List<Long> pota(List<Long> cadute, long ora, long finestraMs) {
        // Changes the given list in place and returns that same list. Instants exactly finestraMs
        // old are kept.
        cadute.removeIf(inizio -> ora - inizio > finestraMs);
        return cadute;
    }

    /**
     * An index outside 0..dimensione-1 counts as 0. For example, with size 3 and index 2, moving
     * on gives 0 with "restart" and otherwise a random value from 0 to 2.
     */
    static int prossimoIndice(int indice, int dimensione, boolean avanza, boolean ripete,
                              String dopoUltimo, Random random) {
        if (dimensione <= 0) return 0;
        int corrente = indice >= 0 && indice < dimensione ? indice : 0;
        if (!avanza || ripete) return corrente;
        if (corrente + 1 < dimensione) return corrente + 1;
        // Alla fine della scala si riparte: o daccapo, o da un livello a caso.
        return "restart".equalsIgnoreCase(dopoUltimo) ? 0 : random.nextInt(dimensione);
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
    static boolean provato(boolean conteggiato, int progressi, double blocchi, int chunk,
                                   double minBlocchi, int minChunk) {
        // Both thresholds must be met together. Either flag alone is enough.
        return conteggiato || progressi > 0 || (blocchi >= minBlocchi && chunk >= minChunk);
    }

    /** Conta solo gli spostamenti tra un decimetro e un metro. */
    static boolean conta(double dx, double dz) {
        // Only the horizontal distance is measured. For example, dx 0.3 and dz 0.4 make a step of
        // 0.5, which counts.
        double passo = Math.sqrt(dx * dx + dz * dz);
        return passo >= 0.1 && passo <= 1.0;
    }

    /** Vero se si è usciti e si è stati fuori almeno la soglia. */
    static boolean rientroLibero(boolean uscito, long lontano, long sogliaMs) {
        // A threshold of 0 or less never frees.
        return uscito && sogliaMs > 0 && lontano >= sogliaMs;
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
    static String marchio(String livello, long avvio, int indice) {
        // Fields are separated by ';', so a level name containing ';' would not read back.
        return livello + ';' + avvio + ';' + indice;
    }

    static Marchio leggiMarchio(String valore) {
        if (valore == null || valore.isEmpty()) return null;
        String[] tocchi = valore.split(";");
        long avvio = 0;
        int indice = -1;
        // A single try block means the first unreadable field also leaves the later ones at their
        // defaults. For example, "L;x;2" reads as ("L", 0, -1).
        try {
            if (tocchi.length >= 2) avvio = Long.parseLong(tocchi[1]);
            if (tocchi.length >= 3) indice = Integer.parseInt(tocchi[2]);
        } catch (NumberFormatException valoreRotto) {
            // I campi illeggibili restano ai valori predefiniti.
        }
        return new Marchio(tocchi[0], avvio, indice);
    }

    /**
     * Estrae il ritardo del sepolto: alla fase 0 con la prima probabilità,
     * alla fase 1 con la seconda una volta raggiunta la soglia; 0 se nulla.
     */
    static int pescaSepolto(boolean attivo, double probPrima, int minimo, int massimo, int fase,
                            int indice, int soglia, double probSeconda, int base, int attesa,
                            Random random) {
        if (!attivo) return 0;
        if (fase == 0) {
            if (random.nextDouble() >= probPrima) return 0;
            // Gives a delay from minimo up to max(minimo+1, massimo-30), exclusive. For example,
            // 60 and 300 give 60..269. When massimo-30 is not above minimo, the result is always
            // minimo.
            return minimo + random.nextInt(Math.max(minimo + 1, massimo - 30) - minimo);
        }
        if (fase == 1 && indice >= soglia && random.nextDouble() < probSeconda) {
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
        int separatore = valore.indexOf(';');
        // Returns the whole value when there is no separator.
        return separatore < 0 ? valore : valore.substring(0, separatore);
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
    static int penaSecondi(Map<String, Integer> minuti, String livello, int predefiniti) {
        Integer conosciuto = minuti.get(livello);
        // Falls back to predefiniti for an unlisted level, with a floor of one minute. For
        // example, 0 gives 60 seconds and 5 gives 300.
        return Math.max(1, conosciuto != null ? conosciuto : predefiniti) * 60;
    }

    /** L'uscita si apre quando i secondi passati raggiungono la soglia, tra 0 e 1, della pena. */
    static boolean uscitaAperta(int secondi, int pena, double soglia) {
        // The threshold is clamped to 0..1. For example, a penalty of 7 with 0.5 needs
        // ceil(3.5) = 4 seconds. A penalty of 0 is always open.
        double frazione = Math.max(0.0, Math.min(1.0, soglia));
        return secondi >= Math.ceil(pena * frazione);
    }

    static List<String> scala(Map<String, Integer> minuti) {
        // The order follows the map's iteration order. The result is a new list the caller may
        // modify.
        return new ArrayList<>(minuti.keySet());
    }
}
