/*
 * Holds the shared services of a running instance, so listeners and commands reach storage, the
 * queue and the configuration through one object. The constructor stores the storage pieces built
 * elsewhere and builds the query compiler. It then applies the settings through update, which also
 * pushes the queue limits into the queue and writer. It creates the lookup, rollback and purge
 * services last, handing each this object. Later reloads call update again, replacing only the
 * volatile settings and messages snapshots.
 */
package me.fennoto.justlogs;

import java.util.logging.Logger;

import me.fennoto.justlogs.command.LookupService;
import me.fennoto.justlogs.command.PurgeService;
import me.fennoto.justlogs.command.ResultCache;
import me.fennoto.justlogs.config.Messages;
import me.fennoto.justlogs.config.Settings;
import me.fennoto.justlogs.inspect.Inspector;
import me.fennoto.justlogs.queue.BatchWriter;
import me.fennoto.justlogs.queue.LogQueue;
import me.fennoto.justlogs.rollback.RollbackService;
import me.fennoto.justlogs.storage.Database;
import me.fennoto.justlogs.storage.IdCache;
import me.fennoto.justlogs.storage.QueryCompiler;
import me.fennoto.justlogs.util.Secrets;

/**
 * Container for everything a running instance needs. Built once when storage is open
 * (see {@link JustLogs#finishStartup()}); only the settings and messages are replaced afterwards.
 */
public final class Context {

  public final JustLogs plugin;
  public final Scheduler scheduler;
  public final Logger log;

  public final Database db;
  public final IdCache ids;
  public final LogQueue queue;
  public final BatchWriter writer;
  public final QueryCompiler compiler;
  public final Secrets secrets;
  public final Inspector inspector = new Inspector();
  public final ResultCache results = new ResultCache();
  // Initialised after the object itself (they take it as a constructor argument),
  // hence the definite assignment below.
  public final LookupService lookup;
  public final RollbackService rollback;
  public final PurgeService purge;
  public final int schemaVersion;

  /** Swapped on reload. Readers must tolerate seeing either the old or new snapshot. */
  private volatile Settings settings;
  private volatile Messages messages;

  public Context(JustLogs plugin, Scheduler scheduler, Settings settings, Messages messages,
                 Database db, IdCache ids, LogQueue queue, BatchWriter writer,
                 Secrets secrets, int schemaVersion) {
    this.plugin = plugin;
    this.scheduler = scheduler;
    this.log = plugin.getLogger();
    this.db = db;
    this.ids = ids;
    this.queue = queue;
    this.writer = writer;
    // Built once from the settings given here; update never rebuilds it, so a reload does not
    // change the full-text choice for an existing Context.
    this.compiler = new QueryCompiler(ids, settings.storage().sqliteFulltext());
    this.secrets = secrets;
    this.schemaVersion = schemaVersion;
    // Runs before the services below are built, so settings() and messages() already return
    // non-null values if a service constructor reads them.
    update(settings, messages);
    // Services need the Context, so they are wired last.
    this.lookup = new LookupService(this);
    this.rollback = new RollbackService(this);
    this.purge = new PurgeService(this);
  }

  /** Apply a new configuration and pass the queue limits on to the queue and writer. */
  public void update(Settings settings, Messages messages) {
    // The two volatile writes are separate, so a concurrent reader can briefly see new settings
    // paired with the old messages.
    this.settings = settings;
    this.messages = messages;
    // Only the queue limits are pushed here; services that need other settings read settings()
    // when they run, so they pick up the new snapshot without being told.
    queue.setSoftLimit(settings.queue().maxSize());
    writer.configure(settings.queue().flushIntervalMs(), settings.queue().batchSize());
  }

  public Settings settings() {
    return settings;
  }

  public Messages messages() {
    return messages;
  }
}
