package it.f66.assedio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Cerca, con A*, un piano per portarsi da un punto a ridosso di un altro in un
 * mondo a cubi, scavando e posando blocchi se le regole lo permettono.
 * <p>
 * Il mondo lo espone {@link Mondo} con pochi numeri: questa classe non usa le
 * API di Bukkit.
 */
final class Piano {

    // Ciò che può trovarsi in una cella.
    static final int LIBERO = 0;
    static final int MORSO = 1; // solido che si può scavare
    static final int DURO = 2; // solido che non si scava
    static final int LIQUIDO = 3;
    static final int LAVA = 4;

    // Caduta massima ammessa camminando, in blocchi.
    static final int CADUTA_MAX = 3;
    private static final int COSTO_ACQUA = 3;

    /**
     * Only the four horizontal neighbours; diagonal moves are never generated.
     */
    private static final int[][] DIREZIONI = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Sentinel for no valid landing.
     */
    private static final int NESSUNO = Integer.MIN_VALUE;
    private static final int[] NIENTE = new int[0];

    /** Costo stimato di ogni blocco da salire nell'euristica. */
    private static final int K_SU = 3;
    /** Peso dell'euristica. */
    private static final double PESO = 1.5;

    private Piano() {
    }

    /**
     * Il mondo come lo vede la ricerca; i numeri sono {@link #LIBERO} e
     * compagnia.
     */
    interface Mondo {
        int cella(int x, int y, int z);

        /** Se si può posare un blocco in questa cella. */
        default boolean posabile(int x, int y, int z) {
            return true;
        }
    }

    /**
     * Un passo del piano: la cella d'arrivo, le celle da scavare (a terne
     * x, y, z) e la cella dove posare un blocco, o {@code null}.
     */
    record Passo(int x, int y, int z, int[] scava, int[] posa) {
        boolean cambiaMondo() {
            return scava.length > 0 || posa != null;
        }
    }

    /**
     * Le regole di una ricerca: quanto ci si può allontanare dal via, quanti
     * nodi espandere al più, quanto costano uno scavo e un blocco posato, e
     * cosa è permesso fare.
     */
    record Regole(int raggio, int maxNodi, int costoScavo, int costoPosa, boolean scava, boolean posa,
                   boolean scavaGiu) {

        /** Le stesse regole, ma senza blocchi da posare. */
        Regole senzaPosa() {
            return new Regole(raggio, maxNodi, costoScavo, costoPosa, scava, false, scavaGiu);
        }
    }

    private static final class Nodo {
        final int x;
        final int y;
        final int z;
        int g;
        int f;
        Nodo padre;
        /** Come si arriva; {@code null} al via. */
        Passo passo;
        boolean chiuso;

        Nodo(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Una ricerca in corso, che si fa avanzare a pezzi con {@link #avanza}
     * senza perdere i nodi già espansi.
     */
    static final class Ricerca {

        private final Mondo mondo;
        private final Regole regole;
        private final int sx;
        private final int sy;
        private final int sz;
        private final int gx;
        private final int gy;
        private final int gz;

        /** Per {@code f} crescente, a pari {@code f} prima chi ha {@code g} maggiore. */
        private final PriorityQueue<Nodo> aperti = new PriorityQueue<>((a, b) ->
                a.f != b.f ? Integer.compare(a.f, b.f) : Integer.compare(b.g, a.g));
        private final Map<Long, Nodo> nodi = new HashMap<>();
        private final Map<Long, Integer> celle = new HashMap<>();
        private int espansi;
        private boolean finita;
        private List<Passo> piano;

        Ricerca(Mondo mondo, Regole regole, int sx, int sy, int sz, int gx, int gy, int gz) {
            this.mondo = mondo;
            this.regole = regole;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.gx = gx;
            this.gy = gy;
            this.gz = gz;
            // The start node keeps g = 0 and has no passo, which is what ends ricostruisci.
            Nodo punto = new Nodo(sx, sy, sz);
            punto.f = h(sx, sy, sz);
            nodi.put(chiave(sx, sy, sz), punto);
            aperti.add(punto);
        }

        /** La stessa ricerca da capo, senza posare blocchi. */
        Ricerca senzaPosa() {
            return new Ricerca(mondo, regole.senzaPosa(), sx, sy, sz, gx, gy, gz);
        }

        /** Una nuova ricerca verso la stessa meta, da un'altra cella. */
        Ricerca daCella(int x, int y, int z) {
            // Keeps the rules and the goal, with fresh nodes and a fresh cell cache.
            return new Ricerca(mondo, regole, x, y, z, gx, gy, gz);
        }

        int espansi() {
            return espansi;
        }

        boolean finita() {
            return finita;
        }

        /** Il piano trovato, o {@code null} se non c'è. */
        List<Passo> piano() {
            return piano;
        }

        /**
         * Espande al più {@code budget} nodi e dice se la ricerca è finita,
         * trovando il piano o arrendendosi. Le chiamate successive riprendono
         * da qui.
         */
        boolean avanza(int budget) {
            // Once finita is set it stays set, so later calls return at once.
            while (!finita && budget > 0) {
                Nodo n = aperti.poll();
                if (n == null) {
                    finita = true;
                    break;
                }
                // A node is queued again each time a cheaper path reaches it. Once it is closed,
                // its other entries are skipped without spending budget.
                if (n.chiuso) {
                    continue;
                }
                n.chiuso = true;
                espansi++;
                budget--;
                // The goal test runs before the node limit, so a goal popped as the last allowed
                // node still yields a plan.
                if (meta(n.x, n.y, n.z)) {
                    piano = ricostruisci(n);
                    finita = true;
                    break;
                }
                if (espansi >= regole.maxNodi()) {
                    finita = true;
                    break;
                }
                espandi(n);
            }
            return finita;
        }

        /** Si è arrivati se si è a ridosso della meta. */
        private boolean meta(int x, int y, int z) {
            if (Math.abs(x - gx) > 1 || Math.abs(z - gz) > 1 || Math.abs(y - gy) > 1) {
                return false;
            }
            if (x == gx || z == gz) {
                return true; // stessa riga, nessun angolo in mezzo
            }
            // In diagonale basta che uno dei due angoli sia libero.
            return (aperta(x, y, gz) || aperta(gx, y, z));
        }

        /** Due celle libere o d'acqua, una sull'altra. */
        private boolean aperta(int x, int y, int z) {
            int s = cella(x, y, z);
            int su = cella(x, y + 1, z);
            return (s == LIBERO || s == LIQUIDO) && (su == LIBERO || su == LIQUIDO);
        }

        /** Stima della distanza dalla meta, in orizzontale o in verticale. */
        private int h(int x, int y, int z) {
            int dx = Math.abs(x - gx);
            int dz = Math.abs(z - gz);
            // Being next to the goal is enough, so one step is taken off, or two on a diagonal.
            // Example: dx = 3, dz = 0 gives 2, and dx = 2, dz = 2 also gives 2.
            int orizzontale = Math.max(dx + dz - ((dx > 0 && dz > 0) ? 2 : 1), 0);
            // Climbing costs K_SU for each block needed to reach one below the goal. Descending
            // costs one for every K_SU blocks, rounded up, since a fall covers up to three.
            // Example with gy = 70: from y = 64 this gives 15, and from y = 80 it gives (80 - 71 +
            // 2) / 3 = 3.
            int salire = Math.max((gy - 1 - y) * K_SU, (y - (gy + 1) + K_SU - 1) / K_SU);
            // Scaling by PESO can overstate the real cost, which trades the cheapest plan for
            // fewer expanded nodes.
            return (int) (PESO * Math.max(orizzontale, salire));
        }

        /** I passi dal via al nodo, in ordine. */
        private List<Passo> ricostruisci(Nodo n) {
            // The list is empty when the start already satisfies the goal.
            List<Passo> piano = new ArrayList<>();
            for (Nodo c = n; c.passo != null; c = c.padre) {
                piano.add(c.passo);
            }
            Collections.reverse(piano);
            return piano;
        }

        // Ogni cella si chiede al mondo una volta sola.
        private int cella(int x, int y, int z) {
            // The cache belongs to this search, so a change to a cell after its first read is not
            // seen. senzaPosa and daCella start with an empty cache.
            Long chiave = chiave(x, y, z);
            Integer c = celle.get(chiave);
            if (c == null) {
                c = mondo.cella(x, y, z);
                celle.put(chiave, c);
            }
            return c;
        }

        /** Attraversabile, o scavabile se le regole lo permettono. */
        private boolean apribile(int c) {
            return c == LIBERO || c == LIQUIDO || (c == MORSO && regole.scava());
        }

        private static boolean solido(int c) {
            return c == DURO || c == MORSO;
        }

        /** Se la cella è oltre il raggio dal via. */
        private boolean fuoriRaggio(int x, int y, int z) {
            int r = regole.raggio();
            // The bound is a cube around the start, checked per axis, not a distance.
            return Math.abs(x - sx) > r || Math.abs(z - sz) > r || Math.abs(y - sy) > r;
        }

        /** Se si può posare un blocco in una cella libera, d'acqua o di lava. */
        private boolean posabile(int x, int y, int z, int sotto) {
            // sotto is what currently fills the cell that would receive the block.
            return regole.posa()
                    && (sotto == LIBERO || sotto == LIQUIDO || sotto == LAVA)
                    && mondo.posabile(x, y, z);
        }

        /**
         * Dove si atterra cadendo dalla cella: l'altezza sopra il primo solido,
         * o {@link #NESSUNO} se si cade in lava o per più di {@code oltre}
         * blocchi. L'acqua non conta nella caduta.
         */
        private int atterraggio(int x, int y, int z, int oltre) {
            // Example with oltre = 3 and three free cells under y above a solid: returns y - 3,
            // while a fourth free cell gives NESSUNO. If the cell below is solid, y itself is
            // returned.
            int sotto = y;
            int caduta = 0;
            while (true) {
                int c = cella(x, sotto - 1, z);
                if (solido(c)) {
                    return sotto;
                }
                // In lava non ci si tuffa.
                if (c == LAVA) {
                    return NESSUNO;
                }
                if (c != LIQUIDO) {
                    if (caduta >= oltre) {
                        return NESSUNO;
                    }
                    // Water cells do not add to caduta, so a water column of any depth is crossed.
                    caduta++;
                }
                sotto--;
            }
        }

        /** Aggiunge i vicini raggiungibili dal nodo. */
        private void espandi(Nodo n) {
            int x = n.x;
            int y = n.y;
            int z = n.z;
            // In water no block is ever placed: no bridge, no step and no pillar.
            boolean inAcqua = cella(x, y, z) == LIQUIDO;
            // Climbing lifts the head into the cell two above the current one, so that cell must
            // be open.
            int sopra2 = cella(x, y + 2, z);

            for (int[] d : DIREZIONI) {
                int nx = x + d[0];
                int nz = z + d[1];
                int piedi = cella(nx, y, nz);
                int testa = cella(nx, y + 1, nz);

                // Passo alla stessa altezza, o caduta.
                if (apribile(piedi) && apribile(testa)) {
                    // The unused third slot passes LIBERO, which is never dug.
                    int[] sv = scavi(nx, y + 1, nz, testa, nx, y, nz, piedi, 0, 0, 0, 0);
                    int cScavi = sv.length / 3 * regole.costoScavo();
                    int sotto = cella(nx, y - 1, nz);
                    // Water at the feet counts as no support, just like anything non-solid below.
                    if (piedi == LIQUIDO || !solido(sotto)) {
                        // Niente appoggio: si cade fino al primo solido.
                        int terra = atterraggio(nx, y, nz, CADUTA_MAX);
                        if (terra != NESSUNO) {
                            int costo = (cella(nx, terra, nz) == LIQUIDO ? COSTO_ACQUA : 1) + cScavi;
                            aggiungi(n, nx, terra, nz, costo, sv, null);
                        }
                        // Fuori dall'acqua si può posare un blocco sotto i piedi.
                        if (!inAcqua && piedi != LIQUIDO && posabile(nx, y - 1, nz, sotto)) {
                            // A bridge keeps the same height and costs the step, the digs and
                            // costoPosa.
                            aggiungi(n, nx, y, nz, 1 + cScavi + regole.costoPosa(), sv,
                                    new int[]{nx, y - 1, nz});
                        }
                    } else {
                        // Si cammina su quello che c'è.
                        aggiungi(n, nx, y, nz, 1 + cScavi, sv, null);
                    }
                }

                // Salita di un blocco: sul solido, o posando un blocco.
                if (!apribile(sopra2)) {
                    continue;
                }
                int piediAlti = cella(nx, y + 1, nz);
                int testaAlta = cella(nx, y + 2, nz);
                if (!apribile(piediAlti) || !apribile(testaAlta)) {
                    continue;
                }
                // Dig order: the cell above the current head, then head and feet in the raised
                // neighbour.
                int[] sv = scavi(x, y + 2, z, sopra2, nx, y + 2, nz, testaAlta, nx, y + 1, nz, piediAlti);
                // The base cost of 1 is folded in here, unlike the level step.
                int cScavi = 1 + sv.length / 3 * regole.costoScavo();
                if (solido(piedi)) {
                    aggiungi(n, nx, y + 1, nz, cScavi, sv, null);
                } else if (!inAcqua && posabile(nx, y, nz, piedi)) {
                    // Placing a step costs one more than climbing onto existing ground.
                    aggiungi(n, nx, y + 1, nz, cScavi + regole.costoPosa() + 1, sv, new int[]{nx, y, nz});
                }
            }

            // Pilastro: si posa un blocco sotto i piedi e si sale.
            if (!inAcqua && apribile(sopra2) && cella(x, y, z) == LIBERO && regole.posa()
                    && mondo.posabile(x, y, z)) {
                int[] sv = scavi(x, y + 2, z, sopra2, 0, 0, 0, 0, 0, 0, 0, 0);
                aggiungi(n, x, y + 1, z, 1 + regole.costoPosa() + sv.length / 3 * regole.costoScavo(), sv,
                        new int[]{x, y, z});
            }

            // Scavando sotto i piedi si scende, cadendo al più di due blocchi.
            if (regole.scava() && regole.scavaGiu() && cella(x, y - 1, z) == MORSO) {
                // The fall starts from the dug cell, so it may drop at most two more blocks below
                // it.
                int terra = atterraggio(x, y - 1, z, 2);
                if (terra != NESSUNO) {
                    aggiungi(n, x, terra, z, 1 + regole.costoScavo(), new int[]{x, y - 1, z}, null);
                }
            }
        }

        /** Le coordinate delle celle da scavare tra le tre date, o niente. */
        private static int[] scavi(int ax, int ay, int az, int a, int bx, int by, int bz, int b,
                                    int cx, int cy, int cz, int c) {
            // The result is flat triplets in the order a, b, c. With nothing to dig, the shared
            // empty array is returned.
            int n = (a == MORSO ? 1 : 0) + (b == MORSO ? 1 : 0) + (c == MORSO ? 1 : 0);
            if (n == 0) {
                return NIENTE;
            }
            int[] sv = new int[n * 3];
            int i = 0;
            if (a == MORSO) {
                sv[i++] = ax;
                sv[i++] = ay;
                sv[i++] = az;
            }
            if (b == MORSO) {
                sv[i++] = bx;
                sv[i++] = by;
                sv[i++] = bz;
            }
            if (c == MORSO) {
                sv[i++] = cx;
                sv[i++] = cy;
                sv[i++] = cz;
            }
            return sv;
        }

        private void aggiungi(Nodo padre, int x, int y, int z, int costo, int[] scavi, int[] posa) {
            if (fuoriRaggio(x, y, z)) {
                return;
            }
            int g = padre.g + costo;
            Long chiave = chiave(x, y, z);
            Nodo esistente = nodi.get(chiave);
            Nodo nodo;
            if (esistente == null) {
                nodo = new Nodo(x, y, z);
                nodi.put(chiave, nodo);
            } else if (esistente.chiuso || esistente.g <= g) {
                return;
            } else {
                // The queued entry keeps its keys, so the queue stays in order, and is skipped as
                // closed; the cheaper path goes in as a new node.
                esistente.chiuso = true;
                nodo = new Nodo(x, y, z);
                nodi.put(chiave, nodo);
            }
            nodo.g = g;
            nodo.f = g + h(x, y, z);
            nodo.padre = padre;
            nodo.passo = new Passo(x, y, z, scavi, posa);
            aperti.add(nodo);
        }
    }

    /** Una cella in un long: x e z su 26 bit, y su 12. */
    static long chiave(int x, int y, int z) {
        // x and z keep only their low 26 bits, so columns 2^26 apart share a key. y is shifted by
        // 2048 into 12 bits, so only heights from -2048 to 2047 stay distinct. Example: y = -64 is
        // stored as 1984.
        return ((long) (x & 0x3FFFFFF) << 38) | (((long) (z & 0x3FFFFFF)) << 12) | ((y + 2048) & 0xFFF);
    }
}
