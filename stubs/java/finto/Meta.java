// Part of the Paper stand-in: the meta and data components of an item (Paper's ItemMeta, BookMeta, CompassMeta).
package finto;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemLore;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class Meta implements ItemMeta, Serializable {
    private transient Component nome;
    private transient List<Component> lore;
    private Dati dati = new Dati();
    private HashMap<String, Object> componenti = new HashMap<>();
    private HashSet<String> tolti = new HashSet<>();

    /** The meta an item of that material starts with. */
    public static Meta per(Material m) {
        // Only written books and compasses get their own meta kind here, while Paper gives many
        // other materials, such as writable books, potions or leather armor, their own meta kinds.
        return m == Material.WRITTEN_BOOK ? new Libro() : m == Material.COMPASS ? new Bussola() : new Meta();
    }

    /** This meta with what the other held that fits it. */
    public Meta da(Meta altra) {
        nome = altra.nome;
        lore = altra.lore;
        dati = altra.dati.copia();
        componenti = new HashMap<>(altra.componenti);
        tolti = new HashSet<>(altra.tolti);
        return this;
    }

    public boolean vuota() { return equals(nuova()); }

    private Meta nuova() { return this instanceof Libro ? new Libro() : this instanceof Bussola ? new Bussola() : new Meta(); }

    @Override public void displayName(Component n) { nome = n; }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<Component> l) { lore = l == null ? null : List.copyOf(l); }
    @Override public Dati getPersistentDataContainer() { return dati; }

    @SuppressWarnings("unchecked")
    public <T> T componente(DataComponentType tipo) {
        if (tipo == DataComponentTypes.CUSTOM_NAME) return (T) nome;
        if (tipo == DataComponentTypes.LORE) return lore == null ? null : (T) new ItemLore(lore);
        return (T) componenti.get(tipo.nome());
    }

    public void componente(DataComponentType tipo, Object valore) {
        if (tipo == DataComponentTypes.CUSTOM_NAME) nome = (Component) valore;
        else if (tipo == DataComponentTypes.LORE) lore = ((ItemLore) valore).lines();
        else componenti.put(tipo.nome(), valore);
        tolti.remove(tipo.nome());
    }

    public void togli(DataComponentType tipo) {
        if (tipo == DataComponentTypes.CUSTOM_NAME) nome = null;
        else if (tipo == DataComponentTypes.LORE) lore = null;
        componenti.remove(tipo.nome());
        tolti.add(tipo.nome());
    }

    @Override
    public Meta clone() {
        Meta c = nuova().da(this);
        if (this instanceof Libro l) ((Libro) c).copia(l);
        if (this instanceof Bussola b) ((Bussola) c).copia(b);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Meta m && m.getClass() == getClass() && Objects.equals(m.nome, nome) && Objects.equals(m.lore, lore)
                && m.dati.equals(dati) && m.componenti.equals(componenti) && m.tolti.equals(tolti) && uguale(m);
    }

    boolean uguale(Meta m) { return true; }

    @Override
    public int hashCode() { return Objects.hash(nome, lore, componenti); }

    @Override
    public String toString() { return "name=" + Server.testo(nome) + ", data=" + dati; }

    /* Components travel as JSON, as on a real server. */

    static String json(Component c) { return c == null ? null : GsonComponentSerializer.gson().serialize(c); }

    static Component componente(String s) { return s == null ? null : GsonComponentSerializer.gson().deserialize(s); }

    static ArrayList<String> json(List<Component> l) {
        if (l == null) return null;
        ArrayList<String> out = new ArrayList<>();
        for (Component c : l) out.add(json(c));
        return out;
    }

    static List<Component> componenti(List<String> l) { return l == null ? null : l.stream().map(Meta::componente).toList(); }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(json(nome));
        out.writeObject(json(lore));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        nome = componente((String) in.readObject());
        lore = componenti((List<String>) in.readObject());
    }

    /** A written book's title, author and pages. */
    static final class Libro extends Meta implements BookMeta {
        private transient Component titolo;
        private transient Component autore;
        private transient List<Component> pagine = List.of();

        void copia(Libro l) {
            titolo = l.titolo;
            autore = l.autore;
            pagine = l.pagine;
        }

        @Override public Component title() { return titolo; }
        @Override public BookMeta title(Component t) { titolo = t; return this; }
        @Override public BookMeta author(Component a) { autore = a; return this; }
        @Override public BookMeta pages(List<Component> p) { pagine = List.copyOf(p); return this; }

        @Override
        boolean uguale(Meta m) {
            Libro l = (Libro) m;
            return Objects.equals(l.titolo, titolo) && Objects.equals(l.autore, autore) && l.pagine.equals(pagine);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(json(titolo));
            out.writeObject(json(autore));
            out.writeObject(json(pagine));
        }

        @SuppressWarnings("unchecked")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            titolo = componente((String) in.readObject());
            autore = componente((String) in.readObject());
            pagine = componenti((List<String>) in.readObject());
        }
    }

    /** A compass's lodestone spot, kept by world name. */
    static final class Bussola extends Meta implements CompassMeta {
        private String mondo;
        private double x;
        private double y;
        private double z;
        private boolean tracciata = true;

        void copia(Bussola b) {
            mondo = b.mondo;
            x = b.x;
            y = b.y;
            z = b.z;
            tracciata = b.tracciata;
        }

        @Override
        public Location getLodestone() {
            World w = mondo == null ? null : Bukkit.getWorld(mondo);
            return w == null ? null : new Location(w, x, y, z);
        }

        @Override
        public void setLodestone(Location l) {
            mondo = l == null ? null : l.getWorld().getName();
            if (l != null) {
                x = l.getX();
                y = l.getY();
                z = l.getZ();
            }
        }

        @Override public void setLodestoneTracked(boolean t) { tracciata = t; }

        @Override
        boolean uguale(Meta m) {
            Bussola b = (Bussola) m;
            return Objects.equals(b.mondo, mondo) && b.x == x && b.y == y && b.z == z && b.tracciata == tracciata;
        }
    }
}
