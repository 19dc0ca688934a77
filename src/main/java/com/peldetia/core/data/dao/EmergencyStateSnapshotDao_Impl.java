/*
 * Persists and reads back a single emergency state snapshot in the emergency_state_snapshot table
 * through Room. Writes go through one reusable insert adapter (upsert) or one reusable delete
 * statement (clear), each run inside a transaction on Room's coroutine executor. Reads select the
 * row whose id is 0 and map its nine columns into an EmergencyStateSnapshotEntity, either once
 * (getSnapshot) or as a Flow that re-runs whenever the table changes (observeSnapshot). All
 * members share the one RoomDatabase passed to the constructor, so the database must be open
 * before any method runs.
 */
package com.peldetia.core.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.peldetia.core.data.entity.EmergencyStateSnapshotEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EmergencyStateSnapshotDao_Impl implements EmergencyStateSnapshotDao {
  // Every statement, transaction and query below runs against this database; it is also what the
  // Flow uses to learn that emergency_state_snapshot has been invalidated.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert call, so the insert SQL is compiled
  // only once per DAO instance.
  private final EntityInsertionAdapter<EmergencyStateSnapshotEntity> __insertionAdapterOfEmergencyStateSnapshotEntity;

  // Reusable DELETE statement; acquire and release must be paired around each use so the shared
  // statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public EmergencyStateSnapshotDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmergencyStateSnapshotEntity = new EntityInsertionAdapter<EmergencyStateSnapshotEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes a write with an existing id overwrite that row instead of
        // failing, so repeated writes with id 0 keep at most one row for the reads to find.
        return "INSERT OR REPLACE INTO `emergency_state_snapshot` (`id`,`emergencyEventId`,`mainState`,`locationFlowState`,`unified911FlowState`,`emergencyServiceFlowState`,`familyAlertFlowState`,`companionState`,`lastUpdatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indexes follow the column order in the INSERT text above: 1 is id, 9 is
      // lastUpdatedAtEpochMillis, and reordering either side silently shifts values into the wrong
      // columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmergencyStateSnapshotEntity entity) {
        statement.bindLong(1, entity.getId());
        // emergencyEventId is the only column given a null branch; the seven other values are
        // bound directly with bindString or bindLong.
        if (entity.getEmergencyEventId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEmergencyEventId());
        }
        statement.bindString(3, entity.getMainState());
        statement.bindString(4, entity.getLocationFlowState());
        statement.bindString(5, entity.getUnified911FlowState());
        statement.bindString(6, entity.getEmergencyServiceFlowState());
        statement.bindString(7, entity.getFamilyAlertFlowState());
        statement.bindString(8, entity.getCompanionState());
        statement.bindLong(9, entity.getLastUpdatedAtEpochMillis());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM emergency_state_snapshot";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final EmergencyStateSnapshotEntity snapshot,
      final Continuation<? super Unit> $completion) {
    // The true flag tells Room the work is a write in a transaction, so it runs on Room's
    // transaction executor and the suspended caller resumes with Unit once the commit finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only when insert returns normally; if insert throws,
        // endTransaction in the finally block rolls the write back and the exception reaches the
        // caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfEmergencyStateSnapshotEntity.insert(snapshot);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final Continuation<? super Unit> $completion) {
    // Removes every row in the table, not just id 0, so afterwards getSnapshot returns null and
    // observeSnapshot emits null.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired outside the transaction and released in the outer finally, so
        // it goes back to the shared pool even when the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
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
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getSnapshot(final Continuation<? super EmergencyStateSnapshotEntity> $completion) {
    // The filter is fixed at id = 0: a snapshot stored under any other id is kept by upsert but is
    // never returned here or by observeSnapshot.
    final String _sql = "SELECT * FROM emergency_state_snapshot WHERE id = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets the coroutine's cancellation abort the running SQLite query instead of waiting for it
    // to finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EmergencyStateSnapshotEntity>() {
      @Override
      @Nullable
      public EmergencyStateSnapshotEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so a
          // table that does not match this mapping fails loudly rather than yielding a partly
          // filled entity.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmergencyEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "emergencyEventId");
          final int _cursorIndexOfMainState = CursorUtil.getColumnIndexOrThrow(_cursor, "mainState");
          final int _cursorIndexOfLocationFlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFlowState");
          final int _cursorIndexOfUnified911FlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "unified911FlowState");
          final int _cursorIndexOfEmergencyServiceFlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "emergencyServiceFlowState");
          final int _cursorIndexOfFamilyAlertFlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "familyAlertFlowState");
          final int _cursorIndexOfCompanionState = CursorUtil.getColumnIndexOrThrow(_cursor, "companionState");
          final int _cursorIndexOfLastUpdatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdatedAtEpochMillis");
          final EmergencyStateSnapshotEntity _result;
          // With id as the filter at most one row can match; when none does, the method resumes
          // with null instead of throwing.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpEmergencyEventId;
            // A SQL NULL in emergencyEventId becomes a Java null, matching the null binding used
            // on write.
            if (_cursor.isNull(_cursorIndexOfEmergencyEventId)) {
              _tmpEmergencyEventId = null;
            } else {
              _tmpEmergencyEventId = _cursor.getString(_cursorIndexOfEmergencyEventId);
            }
            final String _tmpMainState;
            _tmpMainState = _cursor.getString(_cursorIndexOfMainState);
            final String _tmpLocationFlowState;
            _tmpLocationFlowState = _cursor.getString(_cursorIndexOfLocationFlowState);
            final String _tmpUnified911FlowState;
            _tmpUnified911FlowState = _cursor.getString(_cursorIndexOfUnified911FlowState);
            final String _tmpEmergencyServiceFlowState;
            _tmpEmergencyServiceFlowState = _cursor.getString(_cursorIndexOfEmergencyServiceFlowState);
            final String _tmpFamilyAlertFlowState;
            _tmpFamilyAlertFlowState = _cursor.getString(_cursorIndexOfFamilyAlertFlowState);
            final String _tmpCompanionState;
            _tmpCompanionState = _cursor.getString(_cursorIndexOfCompanionState);
            final long _tmpLastUpdatedAtEpochMillis;
            _tmpLastUpdatedAtEpochMillis = _cursor.getLong(_cursorIndexOfLastUpdatedAtEpochMillis);
            _result = new EmergencyStateSnapshotEntity(_tmpId,_tmpEmergencyEventId,_tmpMainState,_tmpLocationFlowState,_tmpUnified911FlowState,_tmpEmergencyServiceFlowState,_tmpFamilyAlertFlowState,_tmpCompanionState,_tmpLastUpdatedAtEpochMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read because this query object is used once; releasing
          // returns it to RoomSQLiteQuery's shared pool.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<EmergencyStateSnapshotEntity> observeSnapshot() {
    final String _sql = "SELECT * FROM emergency_state_snapshot WHERE id = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs the Callable each time emergency_state_snapshot is invalidated, for example
    // after upsert or clear, so collectors receive a fresh entity or null after every write.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"emergency_state_snapshot"}, new Callable<EmergencyStateSnapshotEntity>() {
      @Override
      @Nullable
      public EmergencyStateSnapshotEntity call() throws Exception {
        // The same statement object is queried on every re-run, which is why it cannot be released
        // after a single read like in getSnapshot.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmergencyEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "emergencyEventId");
          final int _cursorIndexOfMainState = CursorUtil.getColumnIndexOrThrow(_cursor, "mainState");
          final int _cursorIndexOfLocationFlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "locationFlowState");
          final int _cursorIndexOfUnified911FlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "unified911FlowState");
          final int _cursorIndexOfEmergencyServiceFlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "emergencyServiceFlowState");
          final int _cursorIndexOfFamilyAlertFlowState = CursorUtil.getColumnIndexOrThrow(_cursor, "familyAlertFlowState");
          final int _cursorIndexOfCompanionState = CursorUtil.getColumnIndexOrThrow(_cursor, "companionState");
          final int _cursorIndexOfLastUpdatedAtEpochMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdatedAtEpochMillis");
          final EmergencyStateSnapshotEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpEmergencyEventId;
            if (_cursor.isNull(_cursorIndexOfEmergencyEventId)) {
              _tmpEmergencyEventId = null;
            } else {
              _tmpEmergencyEventId = _cursor.getString(_cursorIndexOfEmergencyEventId);
            }
            final String _tmpMainState;
            _tmpMainState = _cursor.getString(_cursorIndexOfMainState);
            final String _tmpLocationFlowState;
            _tmpLocationFlowState = _cursor.getString(_cursorIndexOfLocationFlowState);
            final String _tmpUnified911FlowState;
            _tmpUnified911FlowState = _cursor.getString(_cursorIndexOfUnified911FlowState);
            final String _tmpEmergencyServiceFlowState;
            _tmpEmergencyServiceFlowState = _cursor.getString(_cursorIndexOfEmergencyServiceFlowState);
            final String _tmpFamilyAlertFlowState;
            _tmpFamilyAlertFlowState = _cursor.getString(_cursorIndexOfFamilyAlertFlowState);
            final String _tmpCompanionState;
            _tmpCompanionState = _cursor.getString(_cursorIndexOfCompanionState);
            final long _tmpLastUpdatedAtEpochMillis;
            _tmpLastUpdatedAtEpochMillis = _cursor.getLong(_cursorIndexOfLastUpdatedAtEpochMillis);
            _result = new EmergencyStateSnapshotEntity(_tmpId,_tmpEmergencyEventId,_tmpMainState,_tmpLocationFlowState,_tmpUnified911FlowState,_tmpEmergencyServiceFlowState,_tmpFamilyAlertFlowState,_tmpCompanionState,_tmpLastUpdatedAtEpochMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays alive for later emissions.
          _cursor.close();
        }
      }

      // The pooled statement goes back to RoomSQLiteQuery only when this Callable is garbage
      // collected, not when a collector stops.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The columns hold only strings and integers, so no type converters are needed and the list is
    // empty.
    return Collections.emptyList();
  }
}
