/*
 * Room's generated EmergencyEventDao, written by hand in the form Room 2.6.1's processor emits.
 * upsert inserts an emergency_events row or, when its id exists, updates it in place. Reads map the
 * six columns into an EmergencyEventEntity (resolved_at may be NULL), once or as Flows that re-run
 * when emergency_events changes.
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
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.peldetia.core.data.entity.EmergencyEventEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Writes run on Room's transaction executor inside an explicit transaction, one-shot reads carry a
 * cancellation signal, and observing reads return Flows tied to the emergency_events table. A new
 * column must be added to both SQL strings, the shared binder and the reader together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EmergencyEventDao_Impl implements EmergencyEventDao {
  private final RoomDatabase __db;

  // Built once in the constructor, it pairs an insert statement with an update statement. On each
  // upsert it tries the insert first, and runs the update only when the insert fails on a
  // unique-key conflict.
  private final EntityUpsertionAdapter<EmergencyEventEntity> __upsertionAdapterOfEmergencyEventEntity;

  public EmergencyEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfEmergencyEventEntity = new EntityUpsertionAdapter<EmergencyEventEntity>(new EntityInsertionAdapter<EmergencyEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The six placeholders are positions 1 to 6, filled by __bindEmergencyEventEntity in this
        // same column order.
        return "INSERT INTO `emergency_events` (`id`,`activated_by_user_id`,`incident_type`,`status`,`triggered_at`,`resolved_at`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmergencyEventEntity entity) {
        __bindEmergencyEventEntity(statement, entity);
      }
    }, new EntityDeletionOrUpdateAdapter<EmergencyEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seven placeholders: the shared binder fills the six SET values at positions 1 to 6, and
        // the WHERE id takes position 7. SET id writes back the same key it is matched on, so the
        // row keeps its id.
        return "UPDATE `emergency_events` SET `id` = ?,`activated_by_user_id` = ?,`incident_type` = ?,`status` = ?,`triggered_at` = ?,`resolved_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmergencyEventEntity entity) {
        __bindEmergencyEventEntity(statement, entity);
        // Repeating the id from position 1 here makes the update land on the row whose id caused
        // the insert to conflict.
        statement.bindString(7, entity.getId());
      }
    });
  }

  @Override
  public Object upsert(final EmergencyEventEntity event,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the adapter throws, setTransactionSuccessful is skipped, and endTransaction in the
          // finally rolls the write back instead of committing it.
          __upsertionAdapterOfEmergencyEventEntity.upsert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<EmergencyEventEntity> observeById(final String id) {
    final String _sql = "SELECT * FROM emergency_events WHERE id = ?";
    // The pooled statement must outlive each query because the Flow re-runs it on every change. It
    // is released only in the callable's finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The table list tells Room's invalidation tracker which writes trigger a re-query. Any write
    // to emergency_events, even an upsert of another id, re-runs call and emits its result.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"emergency_events"}, new Callable<EmergencyEventEntity>() {
      @Override
      @Nullable
      public EmergencyEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty result gives null, so the Flow emits null while no row has this id or after
          // it is removed. With several matches, only the first row is read.
          return _cursor.moveToFirst() ? __readEmergencyEventEntity(_cursor) : null;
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

  @Override
  public Object getById(final String id,
      final Continuation<? super EmergencyEventEntity> $completion) {
    final String _sql = "SELECT * FROM emergency_events WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Handed to CoroutinesRoom.execute so that cancelling the calling coroutine can abort a query
    // still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EmergencyEventEntity>() {
      @Override
      @Nullable
      public EmergencyEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() ? __readEmergencyEventEntity(_cursor) : null;
        } finally {
          _cursor.close();
          // A one-shot query uses its statement once, so it goes back to the pool here rather than
          // in a finalizer.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<EmergencyEventEntity>> observeByUser(final String userId) {
    // Newest first: events triggered at 1000, 3000 and 2000 come back as 3000, 2000, 1000.
    final String _sql = "SELECT * FROM emergency_events WHERE activated_by_user_id = ? ORDER BY triggered_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"emergency_events"}, new Callable<List<EmergencyEventEntity>>() {
      @Override
      @NonNull
      public List<EmergencyEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front; a user with no events yields an empty list, never
          // null.
          final List<EmergencyEventEntity> _result = new ArrayList<EmergencyEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__readEmergencyEventEntity(_cursor));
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

  // Binds the six columns in the order of the INSERT and UPDATE column lists.
  private static void __bindEmergencyEventEntity(@NonNull final SupportSQLiteStatement statement,
      @NonNull final EmergencyEventEntity entity) {
    statement.bindString(1, entity.getId());
    statement.bindString(2, entity.getUserId());
    statement.bindString(3, entity.getIncidentType());
    statement.bindString(4, entity.getStatus());
    // The entity's createdAtEpochMillis is stored in triggered_at, and __readEmergencyEventEntity
    // reads triggered_at back into the same constructor slot.
    statement.bindLong(5, entity.getCreatedAtEpochMillis());
    // The getter returns a boxed Long, so it is tested before bindLong unboxes it, which would
    // throw on null. bindNull stores SQL NULL for an unresolved event instead.
    if (entity.getResolvedAtEpochMillis() == null) {
      statement.bindNull(6);
    } else {
      statement.bindLong(6, entity.getResolvedAtEpochMillis());
    }
  }

  private static EmergencyEventEntity __readEmergencyEventEntity(@NonNull final Cursor _cursor) {
    // Indexes are found by column name, so the order of SELECT * does not matter and a missing
    // column throws rather than reading the wrong field. In observeByUser this lookup repeats for
    // every row.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "activated_by_user_id");
    final int _cursorIndexOfIncidentType = CursorUtil.getColumnIndexOrThrow(_cursor, "incident_type");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfCreatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "triggered_at");
    final int _cursorIndexOfResolvedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "resolved_at");
    final Long _tmpResolvedAtEpochMillis;
    // getLong cannot return null, so NULL is tested first to keep an unresolved event as null
    // rather than a number.
    if (_cursor.isNull(_cursorIndexOfResolvedAtEpochMillis)) {
      _tmpResolvedAtEpochMillis = null;
    } else {
      _tmpResolvedAtEpochMillis = _cursor.getLong(_cursorIndexOfResolvedAtEpochMillis);
    }
    return new EmergencyEventEntity(
        _cursor.getString(_cursorIndexOfId),
        _cursor.getString(_cursorIndexOfUserId),
        _cursor.getString(_cursorIndexOfIncidentType),
        _cursor.getString(_cursorIndexOfStatus),
        _cursor.getLong(_cursorIndexOfCreatedAtEpochMillis),
        _tmpResolvedAtEpochMillis);
  }

  // Empty because every column maps to a String or a long without any TypeConverter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
