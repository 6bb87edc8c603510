// Stand-in for the Zaino plugin (backpacks): scadutiInCassa records the backpacks in a death chest about to be
// emptied (items whose PDC zaino:id is a STRING) as lost, appending their ids to zaini-scaduti.txt in its data folder.
package zaino;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class Zaino extends JavaPlugin {
    public void scadutiInCassa(Inventory inv) {
        NamespacedKey chiave = new NamespacedKey(this, "id");
        StringBuilder ids = new StringBuilder();
        for (ItemStack i : inv.getContents()) {
            String id = i == null ? null : i.getPersistentDataContainer().get(chiave, PersistentDataType.STRING);
            if (id != null) ids.append(id).append(System.lineSeparator());
        }
        if (ids.isEmpty()) return;
        try {
            File file = new File(getDataFolder(), "zaini-scaduti.txt");
            Files.createDirectories(getDataFolder().toPath());
            Files.writeString(file.toPath(), ids, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        getLogger().info("Backpacks lost: " + ids.toString().trim().replace(System.lineSeparator(), ", "));
    }
}
