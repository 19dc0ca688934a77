/*
 * Room's generated ConversationDao, written by hand in the form Room 2.6.1's processor emits.
 * The upserts insert a row or, when its id exists, update it in place (never delete and re-insert,
 * which would cascade to a conversation's messages). The one-column updates and the delete run as
 * reusable statements. Reads map the columns into ConversationEntity and ConversationMessageEntity,
 * once or as Flows that re-run when their tables change. appendMessage runs the interface's own
 * body inside one transaction.
 */
package com.peldetia.core.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.peldetia.core.data.entity.ConversationEntity;
import com.peldetia.core.data.entity.ConversationMessageEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDao_Impl implements ConversationDao {
  // The database every statement, transaction and Flow here goes through; the same instance is
  // passed to each adapter and shared statement.
  private final RoomDatabase __db;

  // For a ConversationEntity whose id is already stored, the INSERT fails on the primary key and
  // the UPDATE half runs with the same nine values plus the id in its WHERE clause.
  private final EntityUpsertionAdapter<ConversationEntity> __upsertionAdapterOfConversationEntity;

  private final EntityUpsertionAdapter<ConversationMessageEntity> __upsertionAdapterOfConversationMessageEntity;

  // Shared statements are compiled once and handed out by acquire; each method below gives its
  // statement back with release once it is done.
  private final SharedSQLiteStatement __preparedStmtOfDeleteConversation;

  private final SharedSQLiteStatement __preparedStmtOfRenameConversation;

  private final SharedSQLiteStatement __preparedStmtOfSetPinned;

  private final SharedSQLiteStatement __preparedStmtOfSetSyncState;

  // Builds every adapter and shared statement once per DAO; PeldetiaDatabase_Impl keeps a single
  // DAO per database, so all callers share them.
  public ConversationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfConversationEntity = new EntityUpsertionAdapter<ConversationEntity>(new EntityInsertionAdapter<ConversationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // This column order fixes the parameter numbers 1 to 9 that __bindConversationEntity
        // fills.
        return "INSERT INTO `conversations` (`id`,`user_id`,`title`,`last_message_preview`,`created_at`,`updated_at`,`pinned`,`remote_sync_state`,`local_title`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        __bindConversationEntity(statement, entity);
      }
    }, new EntityDeletionOrUpdateAdapter<ConversationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Uses the same nine parameters as the INSERT, then a tenth for the WHERE clause; id is
        // set to its own value, so the key never changes.
        return "UPDATE `conversations` SET `id` = ?,`user_id` = ?,`title` = ?,`last_message_preview` = ?,`created_at` = ?,`updated_at` = ?,`pinned` = ?,`remote_sync_state` = ?,`local_title` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ConversationEntity entity) {
        __bindConversationEntity(statement, entity);
        // Parameter 10 is the WHERE id, bound after the nine column values.
        statement.bindString(10, entity.getId());
      }
    });
    // The same insert-then-update pairing for messages, keyed by the message id.
    this.__upsertionAdapterOfConversationMessageEntity = new EntityUpsertionAdapter<ConversationMessageEntity>(new EntityInsertionAdapter<ConversationMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT INTO `conversation_messages` (`id`,`conversation_id`,`speaker`,`content_text`,`created_at`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ConversationMessageEntity entity) {
        __bindConversationMessageEntity(statement, entity);
      }
    }, new EntityDeletionOrUpdateAdapter<ConversationMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE `conversation_messages` SET `id` = ?,`conversation_id` = ?,`speaker` = ?,`content_text` = ?,`created_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ConversationMessageEntity entity) {
        __bindConversationMessageEntity(statement, entity);
        // Parameter 6 is the WHERE id, after the five message columns.
        statement.bindString(6, entity.getId());
      }
    });
    this.__preparedStmtOfDeleteConversation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With foreign keys on, which PeldetiaDatabase_Impl's onOpen turns on, this delete also
        // removes the conversation's conversation_messages rows.
        final String _query = "DELETE FROM conversations WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRenameConversation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes only local_title; the title column keeps its stored value, and
        // searchConversations matches COALESCE(local_title, title), so a renamed conversation is
        // found by its new name.
        final String _query = "UPDATE conversations SET local_title = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetPinned = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite has no boolean type, so setPinned binds 1 or 0 here.
        final String _query = "UPDATE conversations SET pinned = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetSyncState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE conversations SET remote_sync_state = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsertConversation(final ConversationEntity conversation,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the callable on Room's transaction executor; an upsert can take two
    // statements, a failed insert and then the update, and the explicit transaction commits them
    // as one.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfConversationEntity.upsert(conversation);
          // Reaching setTransactionSuccessful is what lets endTransaction commit; an exception
          // from upsert skips it, and endTransaction then rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertMessage(final ConversationMessageEntity message,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __upsertionAdapterOfConversationMessageEntity.upsert(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface's default appendMessage body through withTransaction, so every write that
  // body makes commits together or is rolled back together.
  @Override
  public Object appendMessage(final ConversationEntity conversation,
      final ConversationMessageEntity message, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ConversationDao.DefaultImpls.appendMessage(ConversationDao_Impl.this, conversation, message, __cont), $completion);
  }

  @Override
  public Object deleteConversation(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction opens; the outer
        // finally returns it even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConversation.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteConversation.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object renameConversation(final String id, final String title,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRenameConversation.acquire();
        int _argIndex = 1;
        // Binding follows the SQL: the new title fills SET local_title = ? as parameter 1 and the
        // id fills WHERE id = ? as parameter 2.
        _stmt.bindString(_argIndex, title);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRenameConversation.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setPinned(final String id, final boolean pinned,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetPinned.acquire();
        int _argIndex = 1;
        // true binds 1 and false 0, the same encoding __readConversationEntity turns back with !=
        // 0.
        final int _tmp = pinned ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetPinned.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setSyncState(final String id, final String syncState,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetSyncState.acquire();
        int _argIndex = 1;
        // syncState is stored exactly as given; conversationsWithSyncState later finds rows only
        // by text equality with it.
        _stmt.bindString(_argIndex, syncState);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetSyncState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Pinned rows (1) come before unpinned (0), newest update first within each group: pinned rows
  // updated at 100 and 300 and an unpinned one at 500 come out as 300, 100, 500.
  @Override
  public Flow<List<ConversationEntity>> observeConversations(final String userId) {
    final String _sql = "SELECT * FROM conversations WHERE user_id = ? ORDER BY pinned DESC, updated_at DESC";
    // Takes a pooled query object sized for one argument; the user id is bound once here, before
    // the Flow starts.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    // false means the query runs outside a transaction; the Flow re-runs the callable whenever the
    // invalidation tracker reports a write to conversations, so a change to conversation_messages
    // alone does not re-emit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"conversations"}, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front; no matching rows gives an empty list, not null.
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__readConversationEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The Flow re-runs the same bound query on every change, so the statement goes back to
      // Room's pool only when this callable is finalized rather than after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getConversation(final String id,
      final Continuation<? super ConversationEntity> $completion) {
    final String _sql = "SELECT * FROM conversations WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal lets coroutine cancellation abort a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ConversationEntity>() {
      @Override
      @Nullable
      public ConversationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // moveToFirst is false when no row has the id, and the call then returns null; id is the
          // primary key, so at most one row can match.
          return _cursor.moveToFirst() ? __readConversationEntity(_cursor) : null;
        } finally {
          _cursor.close();
          // One-shot reads release the statement as soon as their single run ends, unlike the
          // Flows.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object conversationsWithSyncState(final String userId, final String syncState,
      final Continuation<? super List<ConversationEntity>> $completion) {
    // No ORDER BY, so callers get the matching rows in whatever order SQLite reads them.
    final String _sql = "SELECT * FROM conversations WHERE user_id = ? AND remote_sync_state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    _statement.bindString(_argIndex, syncState);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__readConversationEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ConversationMessageEntity>> observeMessages(final String conversationId) {
    // created_at ascending puts the oldest message first; messages with the same created_at have
    // no tie-break, so their relative order is not fixed.
    final String _sql = "SELECT * FROM conversation_messages WHERE conversation_id = ? ORDER BY created_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, conversationId);
    // Re-runs only on writes to conversation_messages; renaming or pinning the conversation does
    // not re-emit the message list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"conversation_messages"}, new Callable<List<ConversationMessageEntity>>() {
      @Override
      @NonNull
      public List<ConversationMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ConversationMessageEntity> _result = new ArrayList<ConversationMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__readConversationMessageEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // The same query and mapping as observeMessages, run once instead of as a Flow.
  @Override
  public Object getMessages(final String conversationId,
      final Continuation<? super List<ConversationMessageEntity>> $completion) {
    final String _sql = "SELECT * FROM conversation_messages WHERE conversation_id = ? ORDER BY created_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, conversationId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationMessageEntity>>() {
      @Override
      @NonNull
      public List<ConversationMessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ConversationMessageEntity> _result = new ArrayList<ConversationMessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__readConversationMessageEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ConversationEntity>> searchConversations(final String userId, final String query) {
    // The LEFT JOIN keeps conversations that have no messages, so they can still match on title or
    // preview; a conversation with three matching messages yields three joined rows, which GROUP
    // BY c.id folds into one, and COALESCE searches the local title when set and the original
    // title otherwise.
    final String _sql = "\n        SELECT c.*\n        FROM conversations c\n        LEFT JOIN conversation_messages m ON m.conversation_id = c.id\n        WHERE c.user_id = ?\n          AND (\n            COALESCE(c.local_title, c.title) LIKE ?\n            OR c.last_message_preview LIKE ?\n            OR m.content_text LIKE ?\n          )\n        GROUP BY c.id\n        ORDER BY c.pinned DESC, c.updated_at DESC\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    // Four parameters: the user id, then the same search text three times.
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    _argIndex = 2;
    // query is bound as-is to all three LIKE parameters, so any wildcards must already be in it:
    // "%fire%" matches any text containing fire, while "fire" alone matches only text equal to it,
    // ignoring ASCII case as SQLite's LIKE does by default.
    _statement.bindString(_argIndex, query);
    _argIndex = 3;
    _statement.bindString(_argIndex, query);
    _argIndex = 4;
    _statement.bindString(_argIndex, query);
    // Watches both tables, so a new or deleted message re-runs the search as well as any
    // conversation change.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"conversations", "conversation_messages"}, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__readConversationEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Binds the nine conversations columns in the order of the INSERT and UPDATE column lists.
  private static void __bindConversationEntity(@NonNull final SupportSQLiteStatement statement,
      @NonNull final ConversationEntity entity) {
    statement.bindString(1, entity.getId());
    statement.bindString(2, entity.getUserId());
    statement.bindString(3, entity.getOriginalTitle());
    statement.bindString(4, entity.getLastMessagePreview());
    statement.bindLong(5, entity.getCreatedAtEpochMillis());
    statement.bindLong(6, entity.getUpdatedAtEpochMillis());
    // Stored as 1 or 0 in the INTEGER pinned column.
    final int _tmp = entity.getPinned() ? 1 : 0;
    statement.bindLong(7, _tmp);
    statement.bindString(8, entity.getSyncState());
    // local_title is the one nullable conversations column; a null value binds SQL NULL, which
    // reads back as null.
    if (entity.getLocalTitle() == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, entity.getLocalTitle());
    }
  }

  private static void __bindConversationMessageEntity(
      @NonNull final SupportSQLiteStatement statement,
      @NonNull final ConversationMessageEntity entity) {
    // The entity's text and sentAtEpochMillis go to content_text and created_at; property and
    // column names differ, so only this order ties them to the INSERT and UPDATE lists.
    statement.bindString(1, entity.getId());
    statement.bindString(2, entity.getConversationId());
    statement.bindString(3, entity.getSpeaker());
    statement.bindString(4, entity.getText());
    statement.bindLong(5, entity.getSentAtEpochMillis());
  }

  private static ConversationEntity __readConversationEntity(@NonNull final Cursor _cursor) {
    // Column indexes are looked up by name for each row; SELECT c.* in searchConversations gives
    // the same column names as SELECT *, so this one reader serves all three conversation queries.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfOriginalTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfLastMessagePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_preview");
    final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
    final int _cursorIndexOfUpdatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
    final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
    final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_sync_state");
    final int _cursorIndexOfLocalTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "local_title");
    final String _tmpLocalTitle;
    // Null check first because local_title may be NULL; every other column is NOT NULL in the
    // table and is read directly.
    if (_cursor.isNull(_cursorIndexOfLocalTitle)) {
      _tmpLocalTitle = null;
    } else {
      _tmpLocalTitle = _cursor.getString(_cursorIndexOfLocalTitle);
    }
    return new ConversationEntity(
        _cursor.getString(_cursorIndexOfId),
        _cursor.getString(_cursorIndexOfUserId),
        _cursor.getString(_cursorIndexOfOriginalTitle),
        _cursor.getString(_cursorIndexOfLastMessagePreview),
        _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis),
        _cursor.getLong(_cursorIndexOfUpdatedAtEpochMillis),
        _cursor.getInt(_cursorIndexOfPinned) != 0,
        _cursor.getString(_cursorIndexOfSyncState),
        _tmpLocalTitle);
  }

  private static ConversationMessageEntity __readConversationMessageEntity(
      @NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
    final int _cursorIndexOfSpeaker = CursorUtil.getColumnIndexOrThrow(_cursor, "speaker");
    final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "content_text");
    // created_at in conversation_messages becomes sentAtEpochMillis on the entity.
    final int _cursorIndexOfSentAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
    return new ConversationMessageEntity(
        _cursor.getString(_cursorIndexOfId),
        _cursor.getString(_cursorIndexOfConversationId),
        _cursor.getString(_cursorIndexOfSpeaker),
        _cursor.getString(_cursorIndexOfText),
        _cursor.getLong(_cursorIndexOfSentAtEpochMillis));
  }

  // No type converters are needed: every field is a String, long or boolean bound directly.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
