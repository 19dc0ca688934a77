/*
 * Room's generated database class for PeldetiaDatabase, written by hand in the form Room 2.6.1's
 * processor emits (the processor cannot run in this build). It creates the five tables of schema
 * version 1, turns foreign keys on when the database opens (so deleting a conversation deletes its
 * messages), tells the invalidation tracker which tables the Flows watch, and hands out one
 * instance of each DAO.
 */
package com.peldetia.core.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.peldetia.core.data.dao.ConversationDao;
import com.peldetia.core.data.dao.ConversationDao_Impl;
import com.peldetia.core.data.dao.EmergencyEventDao;
import com.peldetia.core.data.dao.EmergencyEventDao_Impl;
import com.peldetia.core.data.dao.EmergencyStateSnapshotDao;
import com.peldetia.core.data.dao.EmergencyStateSnapshotDao_Impl;
import com.peldetia.core.data.dao.UserDao;
import com.peldetia.core.data.dao.UserDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PeldetiaDatabase_Impl extends PeldetiaDatabase {
  // Each DAO field starts null and is filled on first request by its getter below; volatile lets
  // the unlocked read see the finished object.
  private volatile UserDao _userDao;

  private volatile EmergencyEventDao _emergencyEventDao;

  private volatile ConversationDao _conversationDao;

  private volatile EmergencyStateSnapshotDao _emergencyStateSnapshotDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) carries schema version 1, matching @Database on PeldetiaDatabase; the two
    // trailing "peldetia-v1" arguments are the identity hashes RoomOpenHelper compares with the
    // value createAllTables stores in room_master_table, so those strings have to stay equal.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Profile, emergency profile and permissions are each kept as JSON text, one row per user
        // id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` TEXT NOT NULL, `profile_json` TEXT NOT NULL, `emergency_profile_json` TEXT NOT NULL, `permissions_json` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `emergency_events` (`id` TEXT NOT NULL, `activated_by_user_id` TEXT NOT NULL, `incident_type` TEXT NOT NULL, `status` TEXT NOT NULL, `triggered_at` INTEGER NOT NULL, `resolved_at` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` TEXT NOT NULL, `user_id` TEXT NOT NULL, `title` TEXT NOT NULL, `last_message_preview` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `remote_sync_state` TEXT NOT NULL, `local_title` TEXT, PRIMARY KEY(`id`))");
        // Messages carry no user id of their own; they belong to a user only through
        // conversation_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `conversation_messages` (`id` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `speaker` TEXT NOT NULL, `content_text` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`conversation_id`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Serves the WHERE conversation_id filters in ConversationDao_Impl and the cascade's
        // search for a conversation's child rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_messages_conversation_id` ON `conversation_messages` (`conversation_id`)");
        // id is a plain integer key, each flow state is stored as text, and emergencyEventId is
        // the one column that may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `emergency_state_snapshot` (`id` INTEGER NOT NULL, `emergencyEventId` TEXT, `mainState` TEXT NOT NULL, `locationFlowState` TEXT NOT NULL, `unified911FlowState` TEXT NOT NULL, `emergencyServiceFlowState` TEXT NOT NULL, `familyAlertFlowState` TEXT NOT NULL, `companionState` TEXT NOT NULL, `lastUpdatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single master row, so running createAllTables again overwrites
        // the stored hash rather than adding a second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'peldetia-v1')");
      }

      // Drops the five entity tables but leaves room_master_table in place.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `users`");
        db.execSQL("DROP TABLE IF EXISTS `emergency_events`");
        db.execSQL("DROP TABLE IF EXISTS `conversations`");
        db.execSQL("DROP TABLE IF EXISTS `conversation_messages`");
        db.execSQL("DROP TABLE IF EXISTS `emergency_state_snapshot`");
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // conversation_messages refers to conversations with ON DELETE CASCADE, which SQLite only
        // honours while foreign keys are on.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Starts change tracking on the tables listed in createInvalidationTracker, which is what
        // makes the DAO Flows re-run after a write.
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "peldetia-v1", "peldetia-v1");
    // Builds the SQLite helper under the file name from the configuration, peldetia.db as passed
    // in getInstance, with the callback above driving create, open and migrate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
        .builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views, so every tracked name below is a real table; each table a DAO
    // Flow observes has to appear in this list.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "emergency_events", "conversations", "conversation_messages", "emergency_state_snapshot");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries were allowed, since the deletes,
    // checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Defers foreign-key checks to commit, so the deletes may run in any order; conversations
      // goes first here, and with foreign keys on the cascade has already emptied
      // conversation_messages by the time its own DELETE runs.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `users`");
      _db.execSQL("DELETE FROM `emergency_events`");
      _db.execSQL("DELETE FROM `conversations`");
      _db.execSQL("DELETE FROM `conversation_messages`");
      _db.execSQL("DELETE FROM `emergency_state_snapshot`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in the finally after the transaction ends, so the write-ahead log is checkpointed
      // into the main file even when one of the deletes threw.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller already holds an
      // outer one and endTransaction above only closed a nested level.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO class to the converter classes it needs; ConversationDao_Impl reports an empty
    // list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EmergencyEventDao.class, EmergencyEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConversationDao.class, ConversationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EmergencyStateSnapshotDao.class, EmergencyStateSnapshotDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs and, below, no auto-migrations: at schema version 1 there is no
    // earlier version to migrate from.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  // Double-checked creation: the lock-free read serves every call after the first, and the null
  // check inside the lock keeps two first callers from building two instances; the other three
  // getters follow the same pattern.
  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized (this) {
        if (_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public EmergencyEventDao emergencyEventDao() {
    if (_emergencyEventDao != null) {
      return _emergencyEventDao;
    } else {
      synchronized (this) {
        if (_emergencyEventDao == null) {
          _emergencyEventDao = new EmergencyEventDao_Impl(this);
        }
        return _emergencyEventDao;
      }
    }
  }

  @Override
  public ConversationDao conversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized (this) {
        if (_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }

  @Override
  public EmergencyStateSnapshotDao emergencyStateSnapshotDao() {
    if (_emergencyStateSnapshotDao != null) {
      return _emergencyStateSnapshotDao;
    } else {
      synchronized (this) {
        if (_emergencyStateSnapshotDao == null) {
          _emergencyStateSnapshotDao = new EmergencyStateSnapshotDao_Impl(this);
        }
        return _emergencyStateSnapshotDao;
      }
    }
  }
}
