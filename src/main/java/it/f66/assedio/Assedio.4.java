package it.f66.assedio;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

/**
 * Assedio: i mob che inseguono un giocatore aprono le porte, salgono sulle
 * scale già costruite e rompono i blocchi ammessi.
 */
public final class Assedio extends JavaPlugin implements Listener {

  private int ticksToBreak;
  private boolean breakDrops;
  private int maxBreakDistance;
  private long memoryMillis;
  private final Set<Material> breakable = EnumSet.noneOf(Material.class);

  private boolean doorsEnabled;
  private long doorCloseMillis;
  private int ladderRadius;
  private double pathRange;
  private int searchesLeft;

  static final Effect ROTTURA = rottura();

  /** Porte aperte dai mob, con l'istante in cui richiuderle. */
  private final Map<Block, Long> mobOpened = new HashMap<>();
  /** Mob che stanno salendo una scala, con la scadenza della spinta verso l'alto. */
  private final Map<UUID, Long> climbing = new HashMap<>();
  /** Tentativi di un mob di raggiungere una scala. */
  private final Map<UUID, Integer> ladderMisses = new HashMap<>();

  /** Periodo del ciclo d'assedio, in tick. */
  private int periodoCiclo = 1;

  /** Un giocatore con il suo riquadro, preso una volta per ciclo. */
  private record Vista(Player player, BoundingBox box) {}

  /** Viste dei giocatori per mondo, prese una volta per ciclo. */
  private final Map<World, List<Vista>> visteCiclo = new HashMap<>();

  /** Ritorsione: animali e abitanti colpiti possono arrabbiarsi con il giocatore. */
  private boolean retaliationEnabled;
  private boolean retaliationVillagers;
  private boolean skipTamed;
  private boolean skipBabies;

  /** Avanzamento della rottura di un blocco morso dai mob. */
  private static final class Chew {
    int ticks;
    /** Ciclo in cui questo blocco è stato morso l'ultima volta. */
    int cycle;
  }

  /** Gravità dei blocchi dopo una rottura. */
  private boolean gravityEnabled;
  private final Set<Material> gravityMaterials = EnumSet.noneOf(Material.class);
  private NamespacedKey rangeKey;
  private final Map<Block, Chew> chewing = new HashMap<>();
  /** Blocchi per cui un altro plugin ha cancellato la rottura, con la scadenza del rifiuto. */
  private final Map<Block, Long> refused = new HashMap<>();
  private final Map<UUID, Hunt> hunts = new HashMap<>();
  private int siegeCycle;
  private final Map<UUID, Anger> angry = new HashMap<>();
  private ATerra aTerra;
  Limbo limbo;
  Tempi tempi;

  private static final class Hunt {
    UUID player;
    long seen;
    int cycle;
    double x;
    double z;
    int still;
    Block chew;
    long nextSearch;
    boolean widening;
    boolean detour;
    List<Piano.Passo> piano;
    int passo;
    Piano.Ricerca ricerca;
    int pianoX;
    int pianoY;
    int pianoZ;
    int metaX;
    int metaY;
    int metaZ;
    long prossimoPiano;
    boolean senzaPosa;
    int usatiAlRifiuto;
    int passoTentato = -1;
    int tentativi;
  }

  /**
   * Se il mob non arriva al giocatore, allarga per un po' il raggio di ricerca
   * e prova a trovare un percorso: se lo trova lo segue finché regge.
   */
  private boolean findEntrance(Mob mob, Player player, Hunt hunt, boolean searchAllowed, long now) {
    if (hunt.detour) {
      // The detour lasts while the path still reaches the player and the mob has not stood still
      // 60 times. Then comes a 9-second pause and the normal follow range.
      if (pathReaches(mob, player) && hunt.still < 60) return true;
      hunt.detour = false;
      hunt.nextSearch = now + 9000;
      widen(mob, false);
      return false;
    }
    if (hunt.widening) {
      hunt.widening = false;
      Pathfinder pf = mob.getPathfinder();
      boolean reaches = pathReaches(mob, player);
      if (!reaches) {
        long t = tempi.inizio();
        Pathfinder.PathResult path = pf.findPath(player);
        // It counts only if the path reaches its final point and the pathfinder accepts it.
        reaches = path != null && path.canReachFinalPoint() && pf.moveTo(path);
        tempi.fine("assedio ingresso", t);
      }
      if (!reaches) {
        widen(mob, false);
        return false;
      }
      // Following the detour drops any block being chewed and the stillness count.
      hunt.detour = true;
      hunt.chew = null;
      hunt.still = 0;
      unfreeze(mob);
      return true;
    }
    // A search needs a positive range, permission for this cycle, the per-mob 3-second pause and
    // the shared searchesLeft budget. The widened range is tried on the next call.
    if (pathRange > 0 && searchAllowed && now >= hunt.nextSearch
        && searchesLeft > 0 && !pathReaches(mob, player)) {
      searchesLeft--;
      hunt.nextSearch = now + 3000;
      hunt.widening = true;
      widen(mob, true);
    }
    return false;
  }

  private void widen(org.bukkit.entity.Mob mob, boolean grow) {
    org.bukkit.attribute.AttributeInstance range = mob.getAttribute(org.bukkit.attribute.Attribute.FOLLOW_RANGE);
    if (range == null) return;
    // The old modifier is removed first, so modifiers never stack. Growing adds just the gap, for
    // example follow range 16 and pathRange 48 gives +32.
    range.removeModifier(rangeKey);
    if (grow && range.getValue() < pathRange) {
      range.addTransientModifier(new org.bukkit.attribute.AttributeModifier(
          rangeKey, pathRange - range.getValue(),
          org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER));
    }
  }



  private Player huntTarget(org.bukkit.entity.Mob mob, long now) {
    UUID mobId = mob.getUniqueId();
    org.bukkit.entity.LivingEntity current = mob.getTarget();
    if (current != null && !(current instanceof Player)) {
      endHunt(mob);
      return null;
    }
    Hunt hunt = hunts.get(mobId);
    if (current instanceof Player p) {
      if (hunt == null || !hunt.player.equals(p.getUniqueId())) {
        if (hunt != null) endHunt(mob);
        hunt = new Hunt();
        hunt.player = p.getUniqueId();
        hunt.seen = now;
        hunt.x = mob.getLocation().getX();
        hunt.z = mob.getLocation().getZ();
        hunts.put(mobId, hunt);
      } else if (mob.hasLineOfSight(p)) {
        // Il ricordo si rinnova finché il mob vede il giocatore.
        hunt.seen = now;
      }
    }
    if (hunt == null) return null;
    if (now - hunt.seen > memoryMillis) {
      endHunt(mob);
      if (current != null) mob.setTarget(null);
      return null;
    }
    Player target = Bukkit.getPlayer(hunt.player);
    if (target != null && aTerra.isDowned(target)) {
      endHunt(mob);
      if (target.equals(current)) mob.setTarget(null);
      return null;
    }
    // Un giocatore protetto chiude la caccia anche se è già in corso.
    if (target != null && protettaCiclo(target)) {
      endHunt(mob);
      return null;
    }
    // Here the hunt is kept, not ended. An offline, dead, creative, spectating, elsewhere or too
    // distant player stays remembered until memory runs out.
    if (target == null || target.isDead()
        || target.getGameMode() == org.bukkit.GameMode.CREATIVE
        || target.getGameMode() == org.bukkit.GameMode.SPECTATOR
        || !target.getWorld().equals(mob.getWorld())
        || target.getLocation().distanceSquared(mob.getLocation())
        > (double) maxBreakDistance * maxBreakDistance) {
      return null;
    }
    // A hunting mob that lost its target picks the remembered player again.
    if (current == null) mob.setTarget(target);
    // Vale solo se il mob ha davvero questo giocatore come bersaglio.
    if (!target.equals(mob.getTarget())) return null;
    return target;
  }

  /** Porte, botole e cancelli che non sono di ferro: quelli che un mob può aprire. */
  static boolean mobDoor(String type) {
    // Checked first, so iron doors, trapdoors and gates are never mob doors.
    if (type.startsWith("IRON_")) return false;
    return type.endsWith("_DOOR") || type.endsWith("_TRAPDOOR")
        || type.endsWith("_FENCE_GATE");
  }

  /**
   * Salendo serve una scala che continui sopra; scendendo, la cima di una scala
   * che continui sotto.
   */
  static boolean usefulLadder(boolean up, boolean ladderAbove, boolean ladderBelow) {
    // Going up, the ladder must continue above. Going down, it must be the top of a ladder
    // (nothing above) that continues below. A lone ladder block is never useful.
    return up ? ladderAbove : !ladderAbove && ladderBelow;
  }

  /** Una porta a due blocchi si identifica dalla metà inferiore. */
  private static Block doorKey(Block block) {
    // Both halves map to the lower block, so a door opened through either half gets a single entry
    // in mobOpened and is closed once.
    if (block.getBlockData() instanceof Door door && door.getHalf() == Bisected.Half.TOP) {
      return block.getRelative(BlockFace.DOWN);
    }
    return block;
  }

  /**
   * Apre le porte ai piedi del mob, sul prossimo punto del percorso e intorno o
   * davanti a lui verso il giocatore; sopra o sotto una scala anche quelle in
   * verticale.
   */
  private void openDoorsAhead(org.bukkit.entity.Mob mob, Player target, double dy,
      boolean omnidirectional) {
    Pathfinder pathfinder = mob.getPathfinder();
    // Needed for the mob's own pathing through the doors opened here.
    if (!pathfinder.canOpenDoors() || !pathfinder.canPassDoors()) {
      pathfinder.setCanOpenDoors(true);
      pathfinder.setCanPassDoors(true);
    }

    Block feet = feetOf(mob);
    List<Block> candidates = new ArrayList<>(18);
    candidates.add(feet);
    candidates.add(feet.getRelative(BlockFace.UP));
    // Il prossimo punto del percorso, se è vicino.
    Pathfinder.PathResult path = pathfinder.getCurrentPath();
    org.bukkit.Location next = path != null ? path.getNextPoint() : null;
    // The next path point is used only if it is within 2 blocks and in the same world.
    if (next != null && next.getWorld().equals(mob.getWorld())
        && next.distanceSquared(mob.getLocation()) <= 4) {
      candidates.add(next.getBlock());
      candidates.add(next.getBlock().getRelative(BlockFace.UP));
    }
    org.bukkit.util.Vector toPlayer = target.getLocation().toVector()
        .subtract(mob.getLocation().toVector()).setY(0);
    for (int dy2 = 0; dy2 <= 1; dy2++) {
      if (omnidirectional) {
        for (int dx = -1; dx <= 1; dx++) {
          for (int dz = -1; dz <= 1; dz++) {
            if (dx != 0 || dz != 0) candidates.add(feet.getRelative(dx, dy2, dz));
          }
        }
      } else if (toPlayer.lengthSquared() > 1.0E-6) {
        for (int[] offset : aheadOffsets(toPlayer.getX(), toPlayer.getZ())) {
          candidates.add(feet.getRelative(offset[0], dy2, offset[1]));
        }
      }
    }

    long closeAt = System.currentTimeMillis() + doorCloseMillis;
    for (Block candidate : candidates) {
      // Trapdoors lie flat and are skipped in the horizontal ring. They are opened only in the
      // vertical passes below, above or below a ladder.
      if (candidate.getType().name().endsWith("_TRAPDOOR")) continue;
      openIfClosed(candidate, closeAt);
    }

    // Climbing more than a block: blocks one and two above the feet are opened when a ladder is
    // under them, such as a trapdoor at the ladder's top.
    if (dy > 1) {
      for (int h = 1; h <= 2; h++) {
        Block opening = feet.getRelative(0, h, 0);
        if (opening.getRelative(0, -1, 0).getType() == Material.LADDER
            || opening.getRelative(0, -2, 0).getType() == Material.LADDER) {
          openIfClosed(opening, closeAt);
        }
      }
    } else if (dy < -1) {
      for (int h = -1; h <= 0; h++) {
        Block below = feet.getRelative(0, h, 0);
        if (below.getRelative(BlockFace.DOWN).getType() == Material.LADDER) {
          openIfClosed(below, closeAt);
        }
      }
    }
  }

  private void openIfClosed(Block block, long closeAt) {
    if (!mobDoor(block.getType().name())) return;
    if (!(block.getBlockData() instanceof Openable openable) || openable.isOpen()) return;
    if (protetta(block.getLocation())) return;
    setOpen(block, openable, true);
    // Reopening overwrites the earlier closing time.
    mobOpened.put(doorKey(block), closeAt);
  }

  /** Apre o chiude il blocco con il suono adatto. */
  private static void setOpen(Block block, Openable openable, boolean open) {
    openable.setOpen(open);
    block.setBlockData(openable, true);
    String name = block.getType().name();
    Sound sound;
    if (name.endsWith("_TRAPDOOR")) {
      sound = open ? Sound.BLOCK_WOODEN_TRAPDOOR_OPEN : Sound.BLOCK_WOODEN_TRAPDOOR_CLOSE;
    } else if (name.endsWith("_FENCE_GATE")) {
      sound = open ? Sound.BLOCK_FENCE_GATE_OPEN : Sound.BLOCK_FENCE_GATE_CLOSE;
    } else {
      sound = open ? Sound.BLOCK_WOODEN_DOOR_OPEN : Sound.BLOCK_WOODEN_DOOR_CLOSE;
    }
    block.getWorld().playSound(block.getLocation().add(0.5, 0.5, 0.5), sound, 1f, 1f);
  }

  /** Richiude le porte dopo il timeout; se un mostro è lì davanti, riprova dopo. */
  private void closeDoors() {
    long now = System.currentTimeMillis();
    Iterator<Map.Entry<Block, Long>> it = mobOpened.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Block, Long> entry = it.next();
      Block block = entry.getKey();
      // An entry in an unloaded chunk is dropped without closing the door, which stays as it was.
      if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
        it.remove();
        continue;
      }
      if (!mobDoor(block.getType().name())) {
        it.remove();
        continue;
      }
      if (!(block.getBlockData() instanceof Openable openable)) {
        it.remove();
        continue;
      }
      // Any monster within 2 blocks pushes the deadline forward. The door can stay open
      // indefinitely while monsters stand by it.
      var around = block.getWorld().getNearbyEntities(
          block.getLocation().add(0.5, 0.5, 0.5), 2, 2, 2,
          entity -> entity instanceof org.bukkit.entity.Monster);
      if (!around.isEmpty()) {
        // Con un mostro vicino la porta resta aperta ancora.
        entry.setValue(now + doorCloseMillis);
        continue;
      }
      if (entry.getValue() <= now) {
        it.remove();
        // A door already closed by someone else is only forgotten.
        if (openable.isOpen()) setOpen(block, openable, false);
      }
    }
  }

  /** Un mob che sfonda una porta la apre invece di romperla. */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onBreakDoor(org.bukkit.event.entity.EntityBreakDoorEvent event) {
    if (!doorsEnabled) return;
    // Cancelled even when nothing is opened, including iron doors and protected areas. With doors
    // enabled, a mob never breaks a door.
    event.setCancelled(true);
    Block block = event.getBlock();
    if (!mobDoor(block.getType().name())) return;
    if (!(block.getBlockData() instanceof Openable openable) || openable.isOpen()) return;
    if (protetta(block.getLocation())) return;
    setOpen(block, openable, true);
    mobOpened.put(doorKey(block), System.currentTimeMillis() + doorCloseMillis);
  }

  /**
   * Sulla scala il mob la usa (salendo con una spinta verso l'alto); altrimenti
   * va verso la scala utile più vicina, finché i tentativi non sono troppi.
   */
  private boolean useLadder(org.bukkit.entity.Mob mob, double dy) {
    boolean needUp = dy > 0;
    UUID mobId = mob.getUniqueId();
    Block underFeet = mob.getLocation().getBlock();
    if (underFeet.getType() == Material.LADDER
        || underFeet.getRelative(BlockFace.UP).getType() == Material.LADDER) {
      ladderMisses.remove(mobId);
      // The one-second climb is renewed every time the mob is seen on the ladder. climbTick keeps
      // the upward push only until then.
      if (needUp) climbing.put(mobId, System.currentTimeMillis() + 1000L);
      return true;
    }

    int misses = ladderMisses.getOrDefault(mobId, 0);
    // Each approach adds 1 and a failed path sets misses to the old value plus 4. From zero, five
    // failed paths give 4, 8, 12, 16, 20, and then the mob gives up. The count resets only when
    // the mob stands on a ladder.
    if (misses > 16) return false;
    Block ladder = nearestLadder(underFeet, needUp);
    if (ladder == null) return false;
    ladderMisses.put(mobId, misses + 1);

    Location base = ladder.getLocation();
    // Location.add changes base itself. Going up the aim is the ladder block; going down it is the
    // block above the ladder's top.
    Location aim = base.add(0.5, needUp ? 0.0 : 1.0, 0.5);
    Location atMob = mob.getLocation();
    double dx = aim.getX() - atMob.getX();
    double dz = aim.getZ() - atMob.getZ();

    // Within 1.5 blocks horizontally, no path search is made. A 0.20 push toward the ladder is
    // used, keeping the vertical velocity.
    if (Math.hypot(dx, dz) < 1.5) {
      // Già vicino: nessun pathfinding, una spinta orizzontale verso la scala.
      org.bukkit.util.Vector push = new org.bukkit.util.Vector(dx, 0.0, dz);
      if (push.lengthSquared() > 1.0E-4) push.normalize().multiply(0.20);
      push.setY(mob.getVelocity().getY());
      mob.setVelocity(push);
    } else {
      long t = tempi.inizio();
      Pathfinder.PathResult path = mob.getPathfinder().findPath(aim);
      boolean ok = path != null && path.canReachFinalPoint() && mob.getPathfinder().moveTo(path);
      tempi.fine("assedio scala", t);
      if (!ok) {
        // Un percorso mancato conta come più tentativi.
        ladderMisses.put(mobId, misses + 4);
        return false;
      }
    }
    return true;
  }

  /** Mantiene la spinta verso l'alto finché il mob è sulla scala e la scalata non è scaduta. */
  private void climbTick() {
    if (climbing.isEmpty()) return;
    long now = System.currentTimeMillis();
    Iterator<Map.Entry<UUID, Long>> climbs = climbing.entrySet().iterator();
    while (climbs.hasNext()) {
      Map.Entry<UUID, Long> entry = climbs.next();
      Entity entity = Bukkit.getEntity(entry.getKey());
      if (entry.getValue() < now || !(entity instanceof org.bukkit.entity.Mob mob)
          || mob.isDead()) {
        climbs.remove();
        continue;
      }
      Block feet = mob.getLocation().getBlock();
      if (feet.getType() != Material.LADDER
          && feet.getRelative(BlockFace.UP).getType() != Material.LADDER) {
        climbs.remove();
        continue;
      }
      org.bukkit.util.Vector climb = mob.getVelocity();
      // Only the vertical speed is replaced, so the mob keeps its horizontal drift while climbing.
      climb.setY(0.20);
      mob.setVelocity(climb);
    }
  }

  /** Scala utile più vicina in orizzontale: si usa solo ciò che è già costruito. */
  private Block nearestLadder(Block feet, boolean needUp) {
    Block best = null;
    int bestDistance = Integer.MAX_VALUE;
    // Salendo si cerca intorno ai piedi, scendendo da uno a tre blocchi più in basso.
    int yMin = needUp ? -1 : -3;
    int yMax = needUp ? 1 : -1;
    for (int dx = -ladderRadius; dx <= ladderRadius; dx++) {
      for (int dz = -ladderRadius; dz <= ladderRadius; dz++) {
        int d2 = dx * dx + dz * dz;
        // A column only replaces the best one if it is strictly closer. On ties the first found,
        // with the lowest dx and dz, wins. The break keeps the first useful block of the column.
        if (d2 >= bestDistance) continue;
        for (int dy = yMin; dy <= yMax; dy++) {
          Block block = feet.getRelative(dx, dy, dz);
          if (block.getType() != Material.LADDER) continue;
          boolean above = block.getRelative(BlockFace.UP).getType() == Material.LADDER;
          boolean below = block.getRelative(BlockFace.DOWN).getType() == Material.LADDER;
          if (usefulLadder(needUp, above, below)) {
            best = block;
            bestDistance = d2;
            break;
          }
        }
      }
    }
    return best;
  }

  /** Un morso: avanza la rottura del blocco e, alla fine, lo rompe se nessun plugin lo vieta. */
  private void chew(org.bukkit.entity.Mob mob, Hunt hunt, Block block) {
    hunt.chew = block;
    freeze(mob);
    mob.swingMainHand();
    Chew state = chewing.computeIfAbsent(block, b -> new Chew());
    // Progress counts game ticks, not bites. With periodoCiclo 5 and ticksToBreak 40, a block
    // breaks on the eighth bite.
    state.ticks += periodoCiclo;
    state.cycle = siegeCycle;
    block.getWorld().playEffect(block.getLocation(), ROTTURA, block.getBlockData());
    if (state.ticks < ticksToBreak) {
      // Fraction shown as cracks, for example 15 of 40 ticks gives 0.375.
      crack(block, (float) state.ticks / ticksToBreak);
      return;
    }

    // Progress and cracks are cleared before other plugins are asked. A refused break leaves no
    // cracks and restarts from zero after the one-minute refusal.
    chewing.remove(block);
    crack(block, 0f);
    hunt.chew = null;
    // Si chiede agli altri plugin se il blocco si può togliere.
    org.bukkit.event.entity.EntityChangeBlockEvent change =
        new org.bukkit.event.entity.EntityChangeBlockEvent(mob, block, Material.AIR.createBlockData());
    Bukkit.getPluginManager().callEvent(change);
    if (change.isCancelled()) {
      // Rifiutato: non si riprova per un minuto.
      refused.put(block, System.currentTimeMillis() + 60_000L);
      return;
    }
    // Lo si smarca prima di toglierlo.
    if (gravityEnabled && gravityMaterials.contains(block.getType())) {
      mark(block, false);
    }
    if (breakDrops) {
      block.breakNaturally();
    } else {
      block.setType(Material.AIR);
    }
    // Breaking can leave the block above without support.
    fallIfUnsupported(block.getRelative(BlockFace.UP));
  }

  /**
   * Mostra le crepe del blocco ai giocatori entro 48 blocchi, con un id
   * negativo fisso ricavato dal blocco.
   */
  private void crack(Block block, float progress) {
    Location where = block.getLocation();
    long key = blockKey(block);
    // The sign bit is forced on, so the id is always negative, and the same block always yields
    // the same id. The call with 0 that ends the chewing therefore clears exactly the overlay the
    // earlier bites drew.
    int id = 0x80000000 | (int) (key ^ (key >>> 32));
    // A box reaching 48 blocks from the block corner on each axis. Players whose box overlaps it
    // see the cracks.
    BoundingBox blockBox = BoundingBox.of(where, 48, 48, 48);
    for (Vista vis : visteDi(block.getWorld())) {
      if (vis.box().overlaps(blockBox)) {
        vis.player().sendBlockDamage(where, Math.min(1f, progress), id);
      }
    }
  }

  /** Viste dei giocatori del mondo, prese una volta e poi riusate. */
  private List<Vista> visteDi(World world) {
    // The list keeps the players and boxes of the first call and is reused for as long as the map
    // holds it.
    List<Vista> vis = visteCiclo.get(world);
    if (vis == null) {
      vis = new ArrayList<>();
      for (Player player : world.getPlayers()) {
        vis.add(new Vista(player, player.getBoundingBox()));
      }
      visteCiclo.put(world, vis);
    }
    return vis;
  }

  /** Toglie la lentezza del freeze se sta per scadere. */
  private void unfreeze(org.bukkit.entity.Mob mob) {
    org.bukkit.potion.PotionEffect slow = mob.getPotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
    // Only a level-10 slowness with at most periodoCiclo + 5 ticks left is removed. Other slowness
    // stays.
    if (slow != null && slow.getAmplifier() == 10 && slow.getDuration() <= periodoCiclo + 5) {
      mob.removePotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
    }
  }

  /** Il materiale del blocco è tra quelli che i mob possono rompere. */
  boolean rompibile(Block block) {
    return breakable.contains(block.getType());
  }

  /** Nessun rifiuto in corso per questo blocco. */
  boolean nonRifiutato(Block block) {
    Long until = refused.get(block);
    return until == null || until <= System.currentTimeMillis();
  }

  void rifiuta(Block block) {
    // Same one-minute refusal as a cancelled bite, checked by isChewable and nonRifiutato.
    refused.put(block, System.currentTimeMillis() + 60_000L);
  }

  ATerra aTerra() {
    return aTerra;
  }

  void dopoRottura(Block block) {
    // Unlike chew, the mark is removed without checking the material.
    if (gravityEnabled) mark(block, false);
    fallIfUnsupported(block.getRelative(BlockFace.UP));
  }

  /**
   * Un animale o un abitante colpito si arrabbia con il giocatore, salvo le
   * esclusioni configurate.
   */
  boolean rabbiaDiNuovo(org.bukkit.entity.Mob mob, Player player) {
    if (!retaliationEnabled || diDio(mob)) return false;
    boolean villager = mob instanceof org.bukkit.entity.AbstractVillager;
    if (!(mob instanceof org.bukkit.entity.Animals) && !villager) return false;
    // Villagers are excluded when their retaliation is off, or when limbo lists activity for this
    // player.
    if (villager && (!retaliationVillagers
        || (limbo != null && !limbo.dioAttivita(player.getUniqueId()).isEmpty()))) return false;
    if (skipTamed && mob instanceof org.bukkit.entity.Tameable tamed && tamed.isTamed()) return false;
    if (skipBabies && mob instanceof org.bukkit.entity.Ageable baby && !baby.isAdult()) return false;
    anger(mob, player);
    return true;
  }

  /** Marchio persistente delle entità escluse dalla ritorsione; null se la chiave non è valida. */
  private static final org.bukkit.NamespacedKey EPURAZIONE =
      org.bukkit.NamespacedKey.fromString("dio:epurazione");

  /** L'entità porta il marchio di epurazione. */
  static boolean diDio(org.bukkit.entity.Entity entity) {
    return EPURAZIONE != null
        && entity.getPersistentDataContainer().has(EPURAZIONE);
  }

  /** Un animale domestico non attacca un abitante arrabbiato che ha colpito il padrone. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onLupoDifende(org.bukkit.event.entity.EntityTargetLivingEntityEvent event) {
    // Only targeting chosen to defend an owner is affected.
    if (event.getReason() != org.bukkit.event.entity.EntityTargetEvent.TargetReason.TARGET_ATTACKED_OWNER) return;
    if (angry.isEmpty()) return;
    if (event.getTarget() instanceof org.bukkit.entity.AbstractVillager villager
        && angry.containsKey(villager.getUniqueId())) {
      event.setCancelled(true);
    }
  }

  private boolean isChewable(Block block) {
    if (block == null) return false;
    // Il fondo del mondo non si rompe.
    if (block.getY() <= block.getWorld().getMinHeight()) return false;
    // Un plugin ha già detto di no su questo blocco di recente.
    Long until = refused.get(block);
    if (until != null && until > System.currentTimeMillis()) return false;
    Material type = block.getType();
    return !type.isAir() && !block.isLiquid()
        && breakable.contains(type) && !protetta(block.getLocation());
  }

}
