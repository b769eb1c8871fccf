// Stand-in for the Bukkit API's Plugin: only the members that the plugin calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    Logger getLogger();

    FileConfiguration getConfig();

    void saveConfig();
}
