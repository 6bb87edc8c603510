// Part of the Paper stand-in: a living entity (Paper's LivingEntity): health, damage and death, attributes, effects.
package finto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Vivente extends Entita implements LivingEntity {
    protected double vita;
    protected double assorbimento;
    protected final Map<Attribute, AttributeInstance> attributi = new EnumMap<>(Attribute.class);
    protected final Map<PotionEffectType, PotionEffect> effetti = new EnumMap<>(PotionEffectType.class);
    protected EntityDamageEvent ultimoDanno;
    protected Player uccisore;
    protected boolean morto;
    protected int aria = 300;
    protected boolean ia = true;
    protected EntityEquipment equipaggiamento = new Equipaggiamento();

    protected Vivente(EntityType tipo, UUID id, Location pos, double larghezza, double altezza, double vitaMassima) {
        super(tipo, id, pos, larghezza, altezza);
        for (Attribute a : Attribute.values()) attributi.put(a, new AttributeInstance(0));
        attributi.get(Attribute.MAX_HEALTH).setBaseValue(vitaMassima);
        attributi.get(Attribute.MOVEMENT_SPEED).setBaseValue(0.23);
        attributi.get(Attribute.FOLLOW_RANGE).setBaseValue(16);
        vita = vitaMassima;
    }

    @Override
    public void tick() {
        super.tick();
        effetti.replaceAll((t, e) -> new PotionEffect(t, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
        effetti.values().removeIf(e -> e.getDuration() <= 0);
    }

    @Override
    protected void atterra() {
        float quanto = caduta;
        super.atterra();
        // Paper rounds fall damage up, so a 4.5-block fall deals 2, while here it is the exact
        // excess over 3, which is 1.5.
        if (quanto > 3) danno(quanto - 3, null, EntityDamageEvent.DamageCause.FALL, DamageType.FALL);
    }

    @Override public boolean isDead() { return morto || super.isDead(); }
    @Override public double getHealth() { return vita; }

    @Override
    public void setHealth(double h) {
        if (h < 0 || h > getAttribute(Attribute.MAX_HEALTH).getValue()) throw new IllegalArgumentException("Health must be between 0 and max, got " + h);
        vita = h;
        if (h <= 0 && !morto) muori();
    }

    @Override public double getAbsorptionAmount() { return assorbimento; }
    @Override public AttributeInstance getAttribute(Attribute a) { return attributi.get(a); }
    @Override public void registerAttribute(Attribute a) { attributi.putIfAbsent(a, new AttributeInstance(0)); }
    @Override public void damage(double quanto) { damage(quanto, null); }

    @Override
    public void damage(double quanto, Entity fonte) {
        boolean freccia = fonte instanceof Projectile;
        danno(quanto, fonte, fonte == null ? EntityDamageEvent.DamageCause.CUSTOM
                        : freccia ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                fonte == null ? DamageType.GENERIC : freccia ? DamageType.ARROW
                        : fonte instanceof Player ? DamageType.PLAYER_ATTACK : DamageType.MOB_ATTACK);
    }

    /** Damage the way the server deals it: the event first, then absorption and health, then death. */
    public void danno(double quanto, Entity fonte, EntityDamageEvent.DamageCause causa, DamageType tipo) {
        if (isDead()) return;
        Entity autore = fonte instanceof Projectile p && p.getShooter() instanceof Entity s ? s : fonte;
        DamageSource sorgente = new DamageSource(tipo, autore, fonte);
        EntityDamageEvent e = fonte != null ? new EntityDamageByEntityEvent(fonte, this, causa, sorgente, quanto)
                : new EntityDamageEvent(this, causa, sorgente, quanto);
        Server.di().getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        ultimoDanno = e;
        if (autore instanceof Player p) uccisore = p;
        double resto = e.getFinalDamage();
        double tolto = Math.min(assorbimento, resto);
        assorbimento -= tolto;
        resto -= tolto;
        if (vita - resto <= 0 && risorge()) return;
        setHealth(Math.max(0, vita - resto));
    }

    /** Lethal damage fires EntityResurrectEvent, cancelled unless a hand holds a totem of undying, which it uses up. */
    private boolean risorge() {
        EntityEquipment mani = getEquipment();
        boolean destra = mani.getItemInMainHand().getType() == org.bukkit.Material.TOTEM_OF_UNDYING;
        boolean totem = destra || mani.getItemInOffHand().getType() == org.bukkit.Material.TOTEM_OF_UNDYING;
        EntityResurrectEvent e = new EntityResurrectEvent(this);
        e.setCancelled(!totem);
        Server.di().getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        if (destra) mani.setItemInMainHand(null);
        else if (totem) mani.setItemInOffHand(null);
        // Only health changes here, while Paper's totem also clears effects and grants
        // regeneration, absorption and fire resistance.
        vita = 1;
        return true;
    }

    /** Death: EntityDeathEvent with the drops, then the body goes. */
    protected void muori() {
        morto = true;
        // The drop list starts empty and no experience is given, while Paper fills the drops from
        // the mob's loot table and equipment.
        List<ItemStack> roba = new ArrayList<>();
        EntityDeathEvent e = new EntityDeathEvent(this, null, roba, 0);
        Server.di().getPluginManager().callEvent(e);
        for (ItemStack i : e.getDrops()) getWorld().dropItemNaturally(getLocation(), i);
        remove();
    }

    @Override public Player getKiller() { return uccisore; }
    @Override public EntityDamageEvent getLastDamageCause() { return ultimoDanno; }
    /**
     * Ignored, so every hit lands, where Paper keeps an entity immune to weaker hits for some
     * ticks after one.
     */
    @Override public void setNoDamageTicks(int t) {}
    @Override public Location getEyeLocation() { return getLocation().add(0, altezza * 0.85, 0); }

    /** Nothing that blocks sight between the two pairs of eyes. */
    @Override
    public boolean hasLineOfSight(Entity altro) {
        if (altro.getWorld() != getWorld()) return false;
        Location da = getEyeLocation();
        Location a = altro instanceof LivingEntity l ? l.getEyeLocation() : altro.getLocation();
        double d = da.distance(a);
        org.bukkit.util.Vector passo = a.toVector().subtract(da.toVector()).normalize().multiply(0.1);
        Location qui = da.clone();
        for (double t = 0; t < d; t += 0.1, qui.add(passo)) {
            if (qui.getBlock().getType().isOccluding()) return false;
        }
        return true;
    }

    @Override
    public boolean addPotionEffect(PotionEffect p) {
        effetti.put(p.getType(), p);
        return true;
    }

    @Override
    public boolean addPotionEffects(Collection<PotionEffect> l) {
        l.forEach(this::addPotionEffect);
        return true;
    }

    @Override public void removePotionEffect(PotionEffectType t) { effetti.remove(t); }
    @Override public PotionEffect getPotionEffect(PotionEffectType t) { return effetti.get(t); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effetti.values()); }
    @Override public EntityEquipment getEquipment() { return equipaggiamento; }
    @Override public void setAI(boolean a) { ia = a; }
    @Override public void setRemoveWhenFarAway(boolean r) {}
    @Override public void setCanPickupItems(boolean p) {}
    @Override public int getMaximumAir() { return 300; }
    @Override public void setRemainingAir(int a) { aria = a; }
    /**
     * Only ladders count here, while Paper also counts vines, scaffolding and other climbable
     * blocks.
     */
    @Override public boolean isClimbing() { return getLocation().getBlock().getType() == org.bukkit.Material.LADDER; }
    /**
     * Fixed false, while Paper reports true during elytra flight.
     */
    @Override public boolean isGliding() { return false; }
    @Override public void swingMainHand() {}

    /** What a mob holds and wears. */
    static final class Equipaggiamento implements EntityEquipment {
        private ItemStack mano = ItemStack.empty();
        private ItemStack altra = ItemStack.empty();
        private ItemStack[] armatura = {null, null, null, null};

        @Override public ItemStack getItemInMainHand() { return mano.clone(); }
        @Override public void setItemInMainHand(ItemStack i) { mano = i == null ? ItemStack.empty() : i.clone(); }
        @Override public ItemStack getItemInOffHand() { return altra.clone(); }
        @Override public void setItemInOffHand(ItemStack i) { altra = i == null ? ItemStack.empty() : i.clone(); }
        @Override public ItemStack[] getArmorContents() { return armatura.clone(); }
        @Override public void setArmorContents(ItemStack[] a) { armatura = a.clone(); }
    }
}
