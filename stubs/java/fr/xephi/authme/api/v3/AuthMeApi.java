// Stand-in for AuthMe's API (fr.xephi.authme.api.v3.AuthMeApi): whether a player has logged in or is exempt.
package fr.xephi.authme.api.v3;

import fr.xephi.authme.AuthMe;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class AuthMeApi {
    private static final AuthMeApi ISTANZA = new AuthMeApi();

    private AuthMeApi() {}

    public static AuthMeApi getInstance() { return ISTANZA; }

    private static AuthMe authMe() { return (AuthMe) Bukkit.getPluginManager().getPlugin("AuthMe"); }

    public boolean isAuthenticated(Player p) { return authMe().autenticato(p); }

    public boolean isUnrestricted(Player p) { return authMe().libero(p); }
}
