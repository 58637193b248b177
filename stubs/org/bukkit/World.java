// Stand-in for the Paper API.
package org.bukkit;

public interface World {
    String getName();

    Environment getEnvironment();

    Location getSpawnLocation();

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
