// Stand-in for Paper's org.bukkit.inventory.meta.BookMeta: a written book.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {
    Component title();

    BookMeta title(Component title);

    BookMeta author(Component author);

    BookMeta pages(List<Component> pages);
}
