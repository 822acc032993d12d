/*
 * Starts and stops the plugin. onEnable loads config on the main thread, registers the command and
 * the join listener, then opens storage asynchronously. openDatabase migrates the schema, loads
 * the secrets key, preloads ids and starts the batch writer, then hops back to the global thread.
 * There finishStartup builds the Context, registers the API service, listeners and repeating
 * tasks, and prints the banner. onDisable cancels those tasks, clears the context, drains the
 * writer within a timeout and closes the database. The shuttingDown flag and the null checks on
 * the storage fields keep a half-finished startup from breaking shutdown.
 */
package me.fennoto.justlogs;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.fennoto.justlogs.api.HistoryService;
import me.fennoto.justlogs.api.JustLogsAPI;
import me.fennoto.justlogs.command.MainCommand;
import me.fennoto.justlogs.config.ConfigUpdater;
import me.fennoto.justlogs.config.Messages;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.inspect.InspectListener;
import me.fennoto.justlogs.listener.CauseTracker;
import me.fennoto.justlogs.listener.ChatListener;
import me.fennoto.justlogs.listener.CommandListener;
import me.fennoto.justlogs.listener.ContainerListener;
import me.fennoto.justlogs.listener.EntityListener;
import me.fennoto.justlogs.listener.HolderListener;
import me.fennoto.justlogs.listener.HopperListener;
import me.fennoto.justlogs.listener.InteractListener;
import me.fennoto.justlogs.listener.ItemListener;
import me.fennoto.justlogs.listener.NatureListener;
import me.fennoto.justlogs.listener.PlayerBlockListener;
import me.fennoto.justlogs.listener.SessionListener;
import me.fennoto.justlogs.listener.SignListener;
import me.fennoto.justlogs.queue.BatchWriter;
import me.fennoto.justlogs.queue.LogQueue;
import me.fennoto.justlogs.queue.Spool;
import me.fennoto.justlogs.storage.BlockStore;
import me.fennoto.justlogs.storage.Database;
import me.fennoto.justlogs.storage.IdCache;
import me.fennoto.justlogs.storage.Migrations;
import me.fennoto.justlogs.util.Banner;
import me.fennoto.justlogs.util.Secrets;
import me.fennoto.justlogs.util.Stats;
import me.fennoto.justlogs.util.UpdateChecker;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/**
 * Plugin lifecycle wiring only. Behaviour lives in the services it constructs.
 *
 * <p>Startup is asynchronous: config is loaded on the main thread, then storage is opened
 * off-thread, and the listeners are registered once the shared {@link Context} exists.
 */
public final class JustLogs extends JavaPlugin implements Listener {

  /**
   * Volatile because reloadSettings replaces them while the async openDatabase task and later
   * timers may be reading them.
   */
  private volatile Settings settings;
  private volatile Messages messages;
  /**
   * Null until finishStartup runs and again once onDisable starts; readers copy it into a local
   * before testing it, as onJoin does.
   */
  private volatile @Nullable Context context;
  private Scheduler scheduler;
  private @Nullable UpdateChecker updater;
  private @Nullable HopperListener hopperListener;

  /** Cancel actions for the repeating tasks, run on disable. */
  private final List<Runnable> timers = new CopyOnWriteArrayList<>();

  /** Set once disable has begun, so a still-running startup task does nothing. */
  private volatile boolean shuttingDown;
  /**
   * System.nanoTime at the start of onEnable; the banner reports the milliseconds from here to the
   * end of finishStartup, including the async storage open.
   */
  private long enableStarted;

  // Services created once storage is open.
  private volatile @Nullable Database database;
  private volatile @Nullable BatchWriter writer;
  private @Nullable LogQueue queue;
  private @Nullable IdCache ids;
  private @Nullable Secrets secrets;
  private int schemaVersion;

  @Override
  public void onEnable() {
    enableStarted = System.nanoTime();

    saveDefaultConfig();
    // A positive return means config.yml was changed on disk, so the in-memory config is reloaded
    // before Settings reads it.
    if (ConfigUpdater.update(this) > 0) {
      reloadConfig();
    }
    this.settings = Settings.load(getConfig(), getLogger());
    // Loaded after settings because the locale comes from them.
    this.messages = Messages.load(this, settings.locale());

    this.scheduler = new PaperScheduler(this);

    // Registered before storage is opened, so the command exists during startup.
    List<String> aliases = settings.aliases();
    // The aliases are captured from the enable-time settings, so a later reload does not change
    // the registered aliases.
    getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
        event.registrar().register(
            new MainCommand(this).build(), "JustLogs commands", aliases));
    // Registers this class itself, for onJoin.
    getServer().getPluginManager().registerEvents(this, this);

    scheduler.runAsync(this::openDatabase);
  }

  /** Runs off the main thread: must not call any Bukkit world API here. */
  private void openDatabase() {
    try {
      Database db = new Database(settings.storage().dbConfig(getDataFolder().toPath()));
      // Stored before migrating so that, if a later step throws, onDisable can still close the
      // connection.
      this.database = db;
      // The version returned by the migration is shown in the banner and passed into the Context.
      this.schemaVersion = Migrations.migrate(db);
      this.secrets = Secrets.loadOrCreate(getDataFolder().toPath().resolve("secrets.key"));

      IdCache ids = new IdCache(db.dialect(), settings.serverName());
      // The preload runs inside a database call; the lambda returns null because call expects a
      // result value.
      db.call(c -> { ids.preload(c); return null; });
      this.ids = ids;

      // Sized from the same maxSize that Context.update later applies as the soft limit, and
      // applies again on every reload.
      LogQueue queue = new LogQueue(settings.queue().maxSize());
      this.queue = queue;
      Spool spool = new Spool(getDataFolder().toPath().resolve("spool"), getLogger());

      // Gets the flush interval and batch size now; Context.update reconfigures them with the same
      // values and again on reload.
      BatchWriter writer = new BatchWriter(queue, db, ids, new BlockStore(), spool,
          settings.queue().flushIntervalMs(), settings.queue().batchSize(), getLogger());
      writer.start();
      this.writer = writer;
      // A disable that ran while storage was opening found no writer or database to stop, so they
      // are stopped here.
      if (shuttingDown) {
        writer.stop(true, settings.queue().shutdownTimeoutSeconds() * 1000L);
        db.close();
        return;
      }

      // The rest of startup registers listeners and touches server APIs, so it is scheduled on the
      // global thread rather than run here.
      scheduler.runGlobal(this::finishStartup);
    } catch (SQLException | IOException | RuntimeException e) {
      // A self-signed certificate error gets a concrete pointer to the relevant setting.
      String hint = String.valueOf(e.getMessage()).contains("Self signed")
          ? " Hint: set storage.mariadb.ssl-mode to \"trust\" in config.yml (MySQL with a self-signed certificate)."
          : "";
      getLogger().log(Level.SEVERE, "Cannot open the database: " + e.getMessage()
          + ". Check storage settings in config.yml." + hint + " JustLogs is disabling itself.", e);
      // Disabling is handed to the global thread instead of being done from this async task.
      scheduler.runGlobal(() -> Bukkit.getPluginManager().disablePlugin(this));
    }
  }

  /** Runs on the main thread once storage is ready. */
  private void finishStartup() {
    // If disable already ran, building the Context now would register listeners and timers that
    // nothing would ever cancel.
    if (shuttingDown) {
      return;
    }
    var ctx = new Context(this, scheduler, settings, messages, database, ids, queue, writer,
        secrets, schemaVersion);
    this.context = ctx;
    // Published only once the Context exists; onDisable removes it with unregisterAll.
    getServer().getServicesManager().register(JustLogsAPI.class,
        new HistoryService(ctx), this, ServicePriority.Normal);

    // One tracker shared by the listeners that attribute causes, and one expiry task for it.
    var causes = new CauseTracker();
    getServer().getPluginManager().registerEvents(
        new PlayerBlockListener(ctx, causes), this);

    // Container capture is split across listeners that share the container listener.
    var containers = new ContainerListener(ctx);
    var holders = new HolderListener(ctx, containers);
    getServer().getPluginManager().registerEvents(containers, this);
    getServer().getPluginManager().registerEvents(holders, this);

    hopperListener = new HopperListener(ctx, containers, holders);
    // The hopper listener is not passed to registerEvents here; its registration goes through
    // refreshRegistration, which reloadSettings calls again.
    hopperListener.refreshRegistration();
    getServer().getPluginManager().registerEvents(
        new SignListener(ctx), this);
    getServer().getPluginManager().registerEvents(
        new NatureListener(ctx, causes), this);
    getServer().getPluginManager().registerEvents(
        new ChatListener(ctx), this);
    getServer().getPluginManager().registerEvents(
        new CommandListener(ctx), this);
    getServer().getPluginManager().registerEvents(
        new SessionListener(ctx), this);
    getServer().getPluginManager().registerEvents(
        new InteractListener(ctx), this);
    getServer().getPluginManager().registerEvents(
        new ItemListener(ctx), this);
    getServer().getPluginManager().registerEvents(
        new EntityListener(ctx), this);
    // 600 ticks is 30 seconds at 20 ticks per second, and the first run also comes after 600
    // ticks.
    timers.add(scheduler.runAsyncTimer(causes::expire, 600L, 600L));

    getServer().getPluginManager().registerEvents(new InspectListener(ctx), this);

    // Retention purge runs off an async timer.
    long purgeTicks = settings.purge().intervalHours() * 3600L * 20L;
    // The first retention run waits 1200 ticks, which is one minute after startup.
    timers.add(scheduler.runAsyncTimer(ctx.purge::runRetention, 1200L, purgeTicks));

    // Expire pending rollbacks and cached lookup results.
    timers.add(scheduler.runAsyncTimer(ctx.rollback::expire, 200L, 200L));
    // The TTL is read through ctx.settings() on every run, so a reload takes effect. Seconds
    // become milliseconds, so 300 becomes 300,000.
    timers.add(scheduler.runAsyncTimer(() -> ctx.results.expire(
        ctx.settings().lookup().resultTtlSeconds() * 1000L), 1200L, 1200L));

    if (settings.updateCheck()) {
      this.updater = new UpdateChecker(getPluginMeta().getVersion(), getLogger());
      scheduler.runAsync(updater::check);
      // 20 × 3600 × 12 = 864,000 ticks, which is 12 hours between checks, after the immediate
      // check above.
      timers.add(scheduler.runAsyncTimer(updater::check, 20 * 3600L * 12, 20 * 3600L * 12));
    }

    if (!Stats.start(this, settings)) {
      getLogger().fine("bStats not started (disabled in config.yml or no bStats id in this build)");
    }

    // Startup banner: plugin info and the capabilities it ended up with after reading config.
    LinkedHashMap<String, String> details = new LinkedHashMap<>();
    // Any storage type other than "sqlite" is labelled MariaDB.
    details.put("Storage", (settings.storage().type().equals("sqlite") ? "SQLite" : "MariaDB")
        + " (schema v" + schemaVersion + ")");
    // Blocks are always listed and the other kinds are appended in a fixed order; with buckets and
    // fire on, the line reads "blocks, buckets, fire".
    String logged = "blocks"
        + (settings.logging().buckets() ? ", buckets" : "")
        + (settings.logging().fire() ? ", fire" : "")
        + (settings.logging().explosions() ? ", explosions" : "")
        + (settings.logging().growth() ? ", growth" : "")
        + (settings.logging().containers() ? ", containers" : "");
    details.put("Logging", logged);
    details.put("Language", settings.locale() + "   Updates "
        + (settings.updateCheck() ? "on" : "off"));
    Banner.print(getComponentLogger(), getPluginMeta().getVersion(),
        getServer().getMinecraftVersion(), details, (System.nanoTime() - enableStarted) / 1_000_000);
  }

  /** Tell players with the notify permission about a newer version when they join. */
  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    // The fields are copied to locals so that onDisable nulling the context between the check and
    // the scheduled send cannot cause a null dereference.
    Context ctx = this.context;
    UpdateChecker u = this.updater;
    Player player = event.getPlayer();
    if (ctx == null || u == null || u.newerVersion() == null
        || !player.hasPermission("justlogs.notify")) {
      return;
    }
    // The message is sent from a task scheduled for the player, not inline in the event handler.
    scheduler.runForEntity(player, () -> player.sendMessage(ctx.messages().get("update.available",
        Messages.text("version", String.valueOf(u.newerVersion())),
        Messages.arg("url", String.valueOf(u.url())))), null);
  }

  /** Re-read config.yml and apply it to the running context. */
  public void reloadSettings() {
    reloadConfig();
    // reloadConfig must run first, or Settings.load would read the old in-memory config.
    this.settings = Settings.load(getConfig(), getLogger());
    this.messages = Messages.load(this, settings.locale());
    Context ctx = this.context;
    // Before startup finishes there is no Context; finishStartup later reads the already-replaced
    // fields, so the reload is not lost.
    if (ctx != null) {
      ctx.update(settings, messages);
      // Re-apply the hopper listener registration for the new settings.
      scheduler.runGlobal(() -> {
        if (hopperListener != null) {
          hopperListener.refreshRegistration();
        }
      });
    }
  }

  public @Nullable Context context() {
    return context;
  }

  /** All operator-facing text. */
  public Messages messages() {
    return messages;
  }

  @Override
  public void onDisable() {
    // Set first so that a finishStartup still queued returns without wiring anything.
    shuttingDown = true;
    timers.forEach(Runnable::run);
    // Cleared after the cancel actions run so that a repeated disable does not run them again.
    timers.clear();
    // Cleared before the writer is drained so that onJoin and other context readers stop using the
    // services.
    this.context = null;
    getServer().getServicesManager().unregisterAll(this);

    // Stop producing and then wait for the writer to drain what we have, bounded by the
    // configured shutdown timeout.
    BatchWriter w = writer;
    if (w != null) {
      // The timeout is configured in seconds and passed in milliseconds, so 10 becomes 10,000. The
      // return value counts records that were not written.
      long lost = w.stop(true, settings.queue().shutdownTimeoutSeconds() * 1000L);
      if (lost > 0) {
        getLogger().warning(lost + " log records could not be written before shutdown");
      }
    }
    // Closed only after the writer has stopped, so its final batches can still reach the database.
    if (database != null) {
      database.close();
    }
    getComponentLogger().info(
        Component.text("JustLogs disabled. Goodbye!",
            NamedTextColor.GRAY));
  }
}
