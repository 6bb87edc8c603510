package it.f66.assedio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scrittura dei file di uno stato in un thread a parte: il gioco non aspetta mai il disco.
 * Ogni giro prende una istantanea sul thread principale e la passa allo scrittore; si scrive in un file ".nuovo" e poi lo si sposta,
 * atomicamente dove si puo', e cosi' un file mezzo scritto non viene mai letto.
 */
final class Archivio {

  /**
   * The snapshot is taken on the main thread and turned into text on the writer thread, so testo
   * has to work from the snapshot alone. A null snapshot is taken by the writer as a delete of the
   * file.
   */
  interface Sorgente {
    /** Una copia dello stato, presa sul thread principale. */
    Object istantanea(String chiave);

    /** Trasforma la copia in testo. Gira sul thread scrittore. */
    String testo(Object istantanea);
  }

  /** Quanto si aspetta lo scrittore, in millisecondi, prima di andare avanti comunque. */
  static final long TETTO_MS = 10_000;

  /**
   * Suffix added to the timing entry for time spent waiting on the writer, so waits are measured
   * apart from the snapshot work.
   */
  static final String ATTESA = "-attesa";

  /**
   * Uppercase hex digits for the %XX escapes of nomeFile.
   */
  private static final char[] ESA = "0123456789ABCDEF".toCharArray();

  /**
   * A job with a null key is a signal, not a file: with a latch it is a salvaOra marker, without
   * one it stops the writer. A null snapshot means delete. "dopo" runs after a successful write,
   * or after any outcome when "sempre" is set.
   */
  private record Lavoro(String chiave, Object istantanea, CountDownLatch fatto, Runnable dopo, boolean sempre) {
    Lavoro(String chiave, Object istantanea, CountDownLatch fatto) {
      this(chiave, istantanea, fatto, null, false);
    }
  }

  /** Un file che non si e' scritto: si riprova al giro dopo, non si perde fino al prossimo cambiamento. */
  private record Fallito(String chiave, boolean cancellazione) {}

  /**
   * Null key and null latch: the writer returns on it, so anything queued behind it is never
   * handled.
   */
  private static final Lavoro FINE = new Lavoro(null, null, null);

  /** Dove gira la richiamata dopo la scrittura: di base subito, col plugin sul thread principale. */
  private volatile Consumer<Runnable> sulPrincipale = Runnable::run;

  private final Logger log;
  private final File cartella;
  private final Sorgente sorgente;
  private final Tempi tempi;
  private final String voce;

  private final Thread scrittore;
  private final LinkedBlockingQueue<Lavoro> coda = new LinkedBlockingQueue<>();

  /** Oggetti spediti al thread e non ancora scritti. */
  private final AtomicInteger inCoda = new AtomicInteger();

  /** Le istantanee, scritture e cancellazioni saltate, da rimettere in coda al giro dopo. */
  private final ConcurrentLinkedQueue<Fallito> falliti = new ConcurrentLinkedQueue<>();

  /** Chiavi da scrivere: le tocca solo il thread principale. */
  private final Set<String> segnati = new LinkedHashSet<>();

  /** Chiavi da cancellare. */
  private final Set<String> daCancellare = new LinkedHashSet<>();

  /** Un avviso ogni tanto, non uno per ogni file. */
  private volatile long ultimoAvviso = Long.MIN_VALUE / 2;

  private static final long AVVISO_MS = 60_000;

  private final AtomicInteger soppressi = new AtomicInteger();

  /** Per il giro sullo scheduler; resta null col costruttore senza plugin. */
  private Plugin plugin;
  /**
   * Default until imposta runs; periodo() turns seconds into ticks, so 30 s gives 600 ticks.
   */
  private int secondi = 30;
  private BukkitTask compito;
  private boolean chiuso;

  /** "Lo scrittore e' morto" lo si scrive una volta, non davanti a ogni giro vuoto. */
  private boolean dettoMorto;

  /** Con il plugin: il giro vive sullo scheduler e le richiamate tornano sul thread principale. */
  Archivio(Plugin plugin, File cartella, Sorgente sorgente, int periodo, Tempi tempi, String voce) {
    this(plugin.getLogger(), cartella, sorgente, tempi, voce);
    this.plugin = plugin;
    // Callbacks from the writer go through the scheduler. Once the plugin is disabled, or if the
    // scheduler refuses the task, the callback is dropped and never runs.
    this.sulPrincipale = r -> {
      if (!plugin.isEnabled()) {
        return;
      }
      try {
        Bukkit.getScheduler().runTask(plugin, r);
      } catch (RuntimeException ignorata) {
      }
    };
    imposta(periodo);
  }

  Archivio(Logger log, File cartella, Sorgente sorgente, Tempi tempi, String voce) {
    this.log = log;
    this.cartella = cartella;
    this.sorgente = sorgente;
    this.tempi = tempi;
    this.voce = voce;
    // The writer starts here and lives as long as the archive. As a daemon it does not keep the
    // JVM alive if chiudi is never called.
    this.scrittore = new Thread(this::gira, "Archivio " + cartella.getPath());
    this.scrittore.setDaemon(true);
    this.scrittore.start();
  }

  File cartella() {
    return cartella;
  }

  /** Imposta il periodo in secondi (almeno uno) e rifa' il giro sullo scheduler, se c'e' un plugin e l'archivio e' aperto. */
  void imposta(int periodo) {
    // Zero or a negative value becomes one second (20 ticks), so the timer never gets a zero
    // period.
    this.secondi = Math.max(1, periodo);
    if (compito != null) {
      compito.cancel();
      compito = null;
    }
    if (plugin == null || chiuso) {
      return;
    }
    // The first round comes one full period after scheduling, not at once.
    compito = Bukkit.getScheduler().runTaskTimer(plugin, this::passata, periodo(), periodo());
  }

  long periodo() {
    // 20 ticks per second, multiplied as a long.
    return secondi * 20L;
  }

  /** Segna da scrivere. Salta se l'archivio e' chiuso: non c'e' piu' un giro che la scriva. */
  void segna(String chiave) {
    if (chiuso) {
      return;
    }
    // A write cancels a pending delete of the same key, so the later call wins; rimuovi does the
    // reverse. A key is never in both sets.
    daCancellare.remove(chiave);
    segnati.add(chiave);
  }

  /** Segna da cancellare, togliendo una scrittura ancora in attesa. */
  void rimuovi(String chiave) {
    if (chiuso) {
      return;
    }
    segnati.remove(chiave);
    daCancellare.add(chiave);
  }

  /** Quanto lavoro non e' ancora su disco: segnati, da cancellare, in coda e falliti. */
  int inAttesa() {
    return segnati.size() + daCancellare.size() + inCoda.get() + falliti.size();
  }

  /** Una passata: prende le istantanee e le manda allo scrittore. */
  void passata() {
    if (chiuso) {
      return;
    }

    // "falliti" si riprova a ogni giro, anche se non c'e' altro da fare.
    riprova();
    // riprova has just refilled the sets, so retries go out in this same round.
    if (segnati.isEmpty() && daCancellare.isEmpty()) {
      return;
    }
    long inizio = tempi.inizio();
    try {
      // Le cancellazioni per prime.
      // Copia e lista svuotata, poi i lavori in coda: chi segna intanto un nome non va perso, lo fa il giro dopo.
      List<String> daCancellareCopia = new ArrayList<>(daCancellare);
      daCancellare.clear();
      for (String chiave : daCancellareCopia) {
        accoda(new Lavoro(chiave, null, null));
      }

      List<String> segnatiCopia = new ArrayList<>(segnati);
      segnati.clear();
      for (String chiave : segnatiCopia) {
        Object istantanea;
        try {
          // A null returned here is queued as a delete, because the writer deletes on a null
          // snapshot.
          istantanea = sorgente.istantanea(chiave);
        } catch (Throwable t) { // un oggetto rotto non ferma gli altri
          falliti.add(new Fallito(chiave, false));
          avvisa("archivio " + cartella.getName() + Lang.di(": istantanea di '" + chiave + "' saltata", ": snapshot of '" + chiave + "' skipped"), t);
          continue;
        }

        // Il testo lo fa lo scrittore; qui si prende solo l'istantanea.
        accoda(new Lavoro(chiave, istantanea, null));
      }
    } finally {
      tempi.fine(voce, inizio);
    }
  }

  /**
   * Rimette in segnatura cio' che il giro prima non ha scritto. Quel che fallisce ancora lo rimette lo scrittore, e ci riprova il giro dopo.
   * Si svuota la coda prima di rimettere, o il ciclo non finirebbe.
   */
  private void riprova() {
    if (falliti.isEmpty()) {
      return;
    }
    String primo = null;
    int conta = 0;
    // A key marked or removed again since it failed keeps that later call, as in segna and rimuovi.
    Set<String> piuNuovi = new LinkedHashSet<>(segnati);
    piuNuovi.addAll(daCancellare);
    // Polling until empty also picks up failures the writer adds meanwhile. A key failing twice is
    // counted twice but marked once.
    for (Fallito f = falliti.poll(); f != null; f = falliti.poll()) {
      if (primo == null) {
        primo = f.chiave();
      }
      conta++;
      if (piuNuovi.contains(f.chiave())) {
        continue;
      }
      if (f.cancellazione()) {
        rimuovi(f.chiave());
      } else {
        segna(f.chiave());
      }
    }
    // One line per round, not one per key; only the first key is named.
    log.warning("archivio " + cartella.getName() + ": " + conta + Lang.di((conta == 1 ? " oggetto" : " oggetti") + " non scritto al giro prima, ci riprovo adesso (il primo e' '" + primo + "')",
        (conta == 1 ? " object" : " objects") + " not written last round, retrying now (the first is '" + primo + "')"));
  }

  /** Mette su disco cio' che c'e' adesso, e aspetta al massimo TETTO_MS. Solo quello che c'era prima della
   * chiamata: i lavori messi in coda dopo non si aspettano. */
  void salvaOra() {
    if (chiuso) {
      return;
    }
    // The marker below sits behind every job from this round and earlier. The writer handles jobs
    // in order, so the latch opens only once those are done or have failed.
    passata();
    if (!vivo("salvaOra()")) {
      return;
    }
    long inizio = tempi.inizio();
    try {
      CountDownLatch fatto = new CountDownLatch(1);
      // Added straight to the queue, not through accoda: markers are not counted in inCoda.
      coda.add(new Lavoro(null, null, fatto));
      // On timeout only the wait ends; the writer keeps going.
      if (!fatto.await(TETTO_MS, TimeUnit.MILLISECONDS)) {
        avvisa("archivio " + cartella.getName() + Lang.di(": scrittura non finita in " + (TETTO_MS / 1000) + " s, restano " + inAttesa() + " oggetti",
            ": write not finished in " + (TETTO_MS / 1000) + " s, " + inAttesa() + " objects left"), null);
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored for the caller; the queued jobs stay queued.
      Thread.currentThread().interrupt();
    } finally {
      tempi.fine(voce + ATTESA, inizio);
    }
  }

  /** Scrive subito una chiave sola, senza aspettare il giro, e aspetta che sia su disco al massimo TETTO_MS. */
  void salvaOra(String chiave) {
    if (chiuso) {
      return;
    }
    if (!vivo("salvaOra(" + chiave + ")")) {
      return;
    }
    long inizio = tempi.inizio();
    try {
      // Taken out of the marks and the deletes, so the next round neither writes the same key
      // again nor deletes what is written now.
      segnati.remove(chiave);
      daCancellare.remove(chiave);
      Object istantanea;
      try {
        istantanea = sorgente.istantanea(chiave);
      } catch (Throwable t) { // finisce ai falliti e si riprova al giro
        falliti.add(new Fallito(chiave, false));
        avvisa("archivio " + cartella.getName() + Lang.di(": istantanea di '" + chiave + "' saltata", ": snapshot of '" + chiave + "' skipped"), t);
        return;
      }

      // Il lavoro messo in coda prima del "fatto" gira prima di lui, quindi il file e' su disco quando il fatto torna.
      accoda(new Lavoro(chiave, istantanea, null));
      CountDownLatch fatto = new CountDownLatch(1);
      coda.add(new Lavoro(null, null, fatto));
      if (!fatto.await(TETTO_MS, TimeUnit.MILLISECONDS)) {
        avvisa("archivio " + cartella.getName() + ": '" + chiave + Lang.di("' non scritta in " + (TETTO_MS / 1000) + " s, restano "
            + inAttesa() + " oggetti", "' not written in " + (TETTO_MS / 1000) + " s, " + inAttesa() + " objects left"), null);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      tempi.fine(voce + ATTESA, inizio);
    }
  }

  /** Come salvaOra(chiave), ma senza aspettare: "poi" gira quando il file e' su disco. */
  void salvaOraPoi(String chiave, Runnable poi) {
    salvaOraPoi(chiave, poi, false);
  }

  /**
   * @param sempre "poi" gira anche se la scrittura non riesce o non si fa.
   */
  void salvaOraPoi(String chiave, Runnable poi, boolean sempre) {
    // With the writer dead or the archive closed nothing is queued, and without sempre "poi"
    // never runs.
    if (chiuso || !vivo("salvaOraPoi(" + chiave + ")")) {
      // Niente scrittura, ma chi aspetta su "poi" non deve restare appeso.
      if (sempre && poi != null) {
        poi.run();
      }
      return;
    }
    long inizio = tempi.inizio();
    try {
      segnati.remove(chiave);
      daCancellare.remove(chiave);
      Object istantanea;
      try {
        istantanea = sorgente.istantanea(chiave);
      } catch (Throwable t) { // finisce ai falliti e si riprova al giro
        falliti.add(new Fallito(chiave, false));
        avvisa("archivio " + cartella.getName() + Lang.di(": istantanea di '" + chiave + "' saltata", ": snapshot of '" + chiave + "' skipped"), t);
        if (sempre && poi != null) {
          poi.run();
        }
        return;
      }

      // "poi" sta nel lavoro stesso: lo scrittore lo passa avanti dopo aver scritto il file.
      accoda(new Lavoro(chiave, istantanea, null, poi, sempre));
    } finally {
      tempi.fine(voce, inizio);
    }
  }

  /** Ferma il giro, manda l'ultima passata allo scrittore e lo aspetta al massimo TETTO_MS. */
  void chiudi() {
    if (chiuso) {
      return;
    }
    if (compito != null) {
      compito.cancel();
      compito = null;
    }
    // The last round must run before chiuso is set, since passata returns at once on a closed
    // archive. From here on segna and rimuovi are ignored.
    passata();
    chiuso = true;
    if (!scrittore.isAlive()) {
      log.severe("archivio " + cartella.getName() + Lang.di(": il thread scrittore era gia' morto, " + inAttesa() + " oggetti non salvati",
          ": the writer thread was already dead, " + inAttesa() + " objects not saved"));
      return;
    }

    // FINE goes behind the last round's jobs, so the writer finishes them before it stops.
    coda.add(FINE);
    long inizio = tempi.inizio();
    try {
      scrittore.join(TETTO_MS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      tempi.fine(voce + ATTESA, inizio);
    }
    if (scrittore.isAlive()) { // un disco che non torna non deve appendere lo spegnimento
      log.warning("archivio " + cartella.getName() + Lang.di(": lo scrittore non ha finito in " + (TETTO_MS / 1000) + " s, " + inAttesa() + " oggetti non salvati",
          ": the writer did not finish in " + (TETTO_MS / 1000) + " s, " + inAttesa() + " objects not saved"));
    } else if (inAttesa() > 0) {
      log.severe("archivio " + cartella.getName() + ": " + inAttesa() + Lang.di(" oggetti non salvati allo spegnimento", " objects not saved at shutdown"));
    }
  }

  boolean scrittoreVivo() {
    return scrittore.isAlive();
  }

  /** Lo scrittore c'e'? I metodi che aspettano chiamano qui prima di mettersi in coda.
   * La prima volta si scrive un errore, le altre volte un avviso limitato. */
  private boolean vivo(String operazione) {
    if (scrittore.isAlive()) {
      return true;
    }
    String messaggio = "archivio " + cartella.getName() + Lang.di(": il thread scrittore non c'e' piu', " + operazione + " non aspetta e restano "
        + inAttesa() + " oggetti da salvare", ": the writer thread is gone, " + operazione + " does not wait and " + inAttesa() + " objects are left to save");
    if (dettoMorto) {
      avvisa(messaggio, null);
    } else {
      dettoMorto = true;
      log.severe(messaggio);
    }
    return false;
  }

  private void accoda(Lavoro lavoro) {
    // Only jobs with a key are counted; markers and FINE are not pending work.
    if (lavoro.chiave() != null) {
      inCoda.incrementAndGet();
    }
    coda.add(lavoro);
  }

  /** Un lavoro per volta, nell'ordine della coda: mai due scritture dello stesso file insieme. */
  private void gira() {
    try {
      while (true) {
        Lavoro lavoro;
        try {
          lavoro = coda.take();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
        if (lavoro.chiave() == null) { // segnale di salvaOra, o la fine
          if (lavoro.fatto() == null) {
            return; // spegnimento
          }
          lavoro.fatto().countDown();
          continue;
        }

        // Each key has its own file in the folder: nomeFile plus ".yml".
        File file = new File(cartella, nomeFile(lavoro.chiave()) + ".yml");

        boolean scritto = false;
        try {
          if (lavoro.istantanea() == null) {
            cancella(file);
          } else {
            // The text is made here on the writer thread, written beside the file, then moved over
            // it.
            rinomina(prepara(file, sorgente.testo(lavoro.istantanea())), file);
          }
          scritto = true;
        } catch (Throwable problema) {
          // Si riprova al prossimo passata().
          falliti.add(new Fallito(lavoro.chiave(), lavoro.istantanea() == null));
          avvisa("archivio " + cartella.getName() + ": '" + lavoro.chiave() + Lang.di("' non scritto", "' not written"), problema);
        } finally {
          // Decremented in every case. For a moment a failed key sits in both inCoda and falliti,
          // so inAttesa can count it twice.
          inCoda.decrementAndGet();
        }
        // Without sempre a failed write drops the callback; the retry at the next round carries no
        // callback.
        if ((scritto || lavoro.sempre()) && lavoro.dopo() != null) {
          try {
            sulPrincipale.accept(lavoro.dopo());
          } catch (Throwable t) {
            avvisa("archivio " + cartella.getName() + ": '" + lavoro.chiave() + Lang.di("' scritto, ma la richiamata e' saltata",
                "' written, but the callback failed"), t);
          }
        }
      }
    } catch (Throwable t) {
      // Anything escaping the loop ends the thread for good. From then on vivo reports it and the
      // waiting methods return at once.
      log.log(Level.SEVERE, "archivio " + cartella.getName() + Lang.di(": il thread scrittore e' morto, non si salva piu'",
          ": the writer thread died, nothing is saved any more"), t);
    }
  }

  /** Scrive in un file ".nuovo" accanto, senza toccare l'originale. */
  static Path prepara(File file, String testo) throws IOException {
    // The folder is created if missing. Files.writeString truncates a ".nuovo" left by an earlier
    // failed write.
    Path destinazione = file.toPath();
    Path cartella = destinazione.getParent();
    if (cartella != null) {
      Files.createDirectories(cartella);
    }
    Path nuovo = destinazione.resolveSibling(destinazione.getFileName() + ".nuovo");
    Files.writeString(nuovo, testo, StandardCharsets.UTF_8);
    return nuovo;
  }

  /** Sposta il file nuovo al posto dell'originale, atomicamente dove il filesystem lo permette. */
  static void rinomina(Path nuovo, File destinazione) throws IOException {
    try {
      // With the atomic move a reader sees either the old file or the new one, never a
      // half-written one.
      Files.move(nuovo, destinazione.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException e) {
      // Senza spostamento atomico si sostituisce e basta.
      Files.move(nuovo, destinazione.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Both deletes do nothing on a missing file, so deleting a key that was never written succeeds.
   */
  private static void cancella(File file) throws IOException {
    Path path = file.toPath();
    Files.deleteIfExists(path.resolveSibling(path.getFileName() + ".nuovo")); // strascico di una scrittura a meta'
    Files.deleteIfExists(path);
  }

  /**
   * Un nome di file sicuro per qualunque chiave, e senza che due chiavi diverse si ritrovino sullo stesso nome.
   * Lettere, cifre, '-' e '_' restano come sono; ogni altro byte UTF-8 diventa %XX. Se il nome e' quello di una periferica
   * di Windows, anche il primo carattere diventa %XX.
   */
  static String nomeFile(String chiave) {
    StringBuilder sb = new StringBuilder(chiave.length() + 8);
    for (byte b : chiave.getBytes(StandardCharsets.UTF_8)) {
      // Bytes are taken as 0 to 255, so every non-ASCII byte is escaped: "é" becomes "%C3%A9", a
      // space "%20".
      int c = b & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
        sb.append((char) c);
      } else {
        // '%' and '.' are escaped too ("%25", "%2E"), so names never hold dots or path separators,
        // and chiaveDelFile can undo every escape.
        sb.append('%').append(ESA[c >> 4 & 0xf]).append(ESA[c & 0xf]);
      }
    }

    String nome = sb.toString();
    // Checked on the name without ".yml". For example "con" becomes "%63on".
    if (periferica(nome)) {
      char c = nome.charAt(0);
      nome = "%" + ESA[c >> 4 & 0xf] + ESA[c & 0xf] + nome.substring(1);
    }
    return nome;
  }

  /** La chiave dietro un nome di file: l'inverso di nomeFile. */
  static String chiaveDelFile(String nome) {
    // Each char yields at most one byte, so a buffer of the name's length is enough. For example
    // "%43ON" gives back "CON".
    byte[] bytes = new byte[nome.length()];
    int n = 0;
    for (int i = 0; i < nome.length(); i++) {
      char c = nome.charAt(i);
      // A '%' not followed by two hex digits is kept as a literal character.
      if (c == '%' && i + 2 < nome.length()) {
        int alto = Character.digit(nome.charAt(i + 1), 16);
        int basso = Character.digit(nome.charAt(i + 2), 16);
        if (alto >= 0 && basso >= 0) {
          bytes[n++] = (byte) (alto << 4 | basso);
          i += 2;
          continue;
        }
      }
      bytes[n++] = (byte) c;
    }
    return new String(bytes, 0, n, StandardCharsets.UTF_8);
  }

  private static boolean periferica(String nome) {
    String n = nome.toUpperCase(Locale.ROOT);
    // Matches CON, PRN, AUX, NUL, COM1 to COM9 and LPT1 to LPT9, in any case; COM0 does not match.
    return n.equals("CON") || n.equals("PRN") || n.equals("AUX") || n.equals("NUL")
        || (n.length() == 4 && (n.startsWith("COM") || n.startsWith("LPT")) && n.charAt(3) >= '1' && n.charAt(3) <= '9');
  }

  /** Al massimo un avviso al minuto; quelli zittiti si contano e si dicono col successivo. */
  private void avvisa(String messaggio, Throwable causa) {
    long adesso = System.currentTimeMillis();
    // ultimoAvviso starts at Long.MIN_VALUE / 2, so the first difference is large and positive
    // without overflowing, and the first warning is always logged.
    if (adesso - ultimoAvviso < AVVISO_MS) {
      soppressi.incrementAndGet();
      return;
    }

    ultimoAvviso = adesso;
    int zittiti = soppressi.getAndSet(0);
    log.log(Level.WARNING, zittiti == 0 ? messaggio
                                            : messaggio + Lang.di(" (e altri " + zittiti + " avvisi zittiti nel frattempo)", " (and " + zittiti + " more warnings silenced meanwhile)"),
        causa);
  }
}
