/*
 * Bootstraps the plugin. onEnable builds the config, scheduler adapter, player data store and
 * services in dependency order, then registers the listener, the commands and the optional
 * PlaceholderAPI expansion. After that it starts the darkness trigger and an autosave timer, and
 * onDisable stops both before a final save. The single data store instance is handed to the
 * services, the commands and the expansion, so it is loaded before any of them is created.
 */
package de.garberel.lightVision;

import de.garberel.lightVision.command.LightVisionCommand;
import de.garberel.lightVision.config.PluginConfig;
import de.garberel.lightVision.libs.bstats.bukkit.Metrics;
import de.garberel.lightVision.libs.bstats.charts.SimplePie;
import de.garberel.lightVision.listener.PlayerListener;
import de.garberel.lightVision.service.DarknessTrigger;
import de.garberel.lightVision.service.NightVisionService;
import de.garberel.lightVision.storage.PlayerDataStore;
import de.garberel.lightVision.util.Messenger;
import de.garberel.lightVision.util.SchedulerAdapter;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class LightVision extends JavaPlugin {

    private static final int BSTATS_PLUGIN_ID = 32440;
    /**
     * 1200 ticks is one minute at 20 ticks per second, and serves as both the initial delay and
     * the period of the autosave timer.
     */
    private static final long AUTOSAVE_INTERVAL_TICKS = 1_200L;

    private PluginConfig config;
    private PlayerDataStore data;
    private NightVisionService nightVision;
    private DarknessTrigger darknessTrigger;
    private SchedulerAdapter.Task autoSaveTask;
    private SchedulerAdapter scheduler;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the reload below always finds a
        // file to read.
        saveDefaultConfig();

        this.config = new PluginConfig(this);
        config.reload();

        this.scheduler = new SchedulerAdapter(this);
        this.data = new PlayerDataStore(this, scheduler);
        data.load();

        Messenger messenger = new Messenger(config);
        this.nightVision = new NightVisionService(scheduler, config, data, messenger);
        this.darknessTrigger = new DarknessTrigger(scheduler, config, data, nightVision);

        getServer().getPluginManager().registerEvents(new PlayerListener(nightVision, darknessTrigger), this);

        registerCommands(new LightVisionCommand(config, data, nightVision, darknessTrigger, messenger));

        darknessTrigger.start();

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new LightVisionExpansion(this, data, nightVision).register();
        }

        // Players already online when the plugin enables get no join event, so their state is
        // applied here.
        nightVision.refreshOnlinePlayers();

        setupMetrics();

        autoSaveTask = scheduler.globalTimer(this::autoSave, AUTOSAVE_INTERVAL_TICKS, AUTOSAVE_INTERVAL_TICKS);

        getLogger().info("LightVision is up and running.");
    }

    @Override
    public void onDisable() {

        // Each field is null-checked because onEnable may have failed before assigning it.
        if (darknessTrigger != null) {
            darknessTrigger.stop();
        }

        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }

        if (data != null) {
            // Runs last, after the trigger and autosave timer are stopped, so no scheduled save
            // follows it.
            data.saveNow();
        }

        getLogger().info("LightVision has been disabled, data saved.");
    }

    private void autoSave() {
        if (data.isDirty()) {
            data.saveAsync();
        }
    }

    private void registerCommands(LightVisionCommand executor) {

        for (String name : new String[]{"lv", "lightvision"}) {
            PluginCommand command = getCommand(name);

            // getCommand returns null for a name not declared in plugin.yml, and that alias is
            // then skipped.
            if (command != null) {
                command.setExecutor(executor);
                command.setTabCompleter(executor);
            }
        }

    }

    private void setupMetrics() {

        if (scheduler.isFolia()) {
            return;
        }

        // Throwable is caught so any failure here, including linkage errors, only logs a warning
        // and never aborts enabling.
        try {
            Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            metrics.addCustomChart(new SimplePie("darkness_trigger_enabled", () -> config.darknessTriggerEnabled() ? "enabled" : "disabled"));
            metrics.addCustomChart(new SimplePie("actionbar_mode", () -> config.actionbarMode() ? "actionbar" : "chat"));

        } catch (Throwable t) {
            getLogger().warning("Could not start bStats metrics, but that's not a big deal: " + t.getMessage());
        }
    }

}
