/*
 * Room's generated UserDao, written by hand in the form Room 2.6.1's processor emits. upsert
 * inserts a users row or, when its id exists, updates it in place; delete matches by id. Reads map
 * the four columns into a UserEntity, once or as a Flow that re-runs when users changes.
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

import com.peldetia.core.data.entity.UserEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Writes run on Room's transaction executor inside an explicit transaction, and the three JSON
 * columns are stored and read back as plain strings with no parsing here. Insert and update bind
 * their columns separately, so a new column must be added to both bind methods, both SQL strings
 * and __readUserEntity.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  private final RoomDatabase __db;

  // Used only by delete, it binds just the id, so the other fields of the entity passed in play no
  // part in which row is removed.
  private final EntityDeletionOrUpdateAdapter<UserEntity> __deletionAdapterOfUserEntity;

  private final EntityUpsertionAdapter<UserEntity> __upsertionAdapterOfUserEntity;

  public UserDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__deletionAdapterOfUserEntity = new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // One placeholder, the id; deleting an id that has no row changes nothing and raises no
        // error.
        return "DELETE FROM `users` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UserEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    // The adapter tries the INSERT first and runs the UPDATE only when the insert hits a
    // unique-key conflict on the same id.
    this.__upsertionAdapterOfUserEntity = new EntityUpsertionAdapter<UserEntity>(new EntityInsertionAdapter<UserEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Positions 1 to 4 follow this column list and must match the binds below.
        return "INSERT INTO `users` (`id`,`profile_json`,`emergency_profile_json`,`permissions_json`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UserEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getProfileJson());
        statement.bindString(3, entity.getEmergencyProfileJson());
        statement.bindString(4, entity.getPermissionsJson());
      }
    }, new EntityDeletionOrUpdateAdapter<UserEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The four SET values take positions 1 to 4, and the WHERE id takes position 5.
        return "UPDATE `users` SET `id` = ?,`profile_json` = ?,`emergency_profile_json` = ?,`permissions_json` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UserEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getProfileJson());
        statement.bindString(3, entity.getEmergencyProfileJson());
        statement.bindString(4, entity.getPermissionsJson());
        // Binding the id again at position 5 makes the update target the row whose id caused the
        // insert to conflict.
        statement.bindString(5, entity.getId());
      }
    });
  }

  @Override
  public Object delete(final UserEntity user, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows removed, which is discarded here; the transaction
          // commits only if it returns without throwing.
          __deletionAdapterOfUserEntity.handle(user);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final UserEntity user, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the upsert throws, setTransactionSuccessful is skipped and endTransaction rolls the
          // write back.
          __upsertionAdapterOfUserEntity.upsert(user);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<UserEntity> observeById(final String id) {
    final String _sql = "SELECT * FROM users WHERE id = ?";
    // Released only in finalize, because the Flow keeps re-running this statement for every change
    // to users.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Any write to users, including a delete or an upsert of another id, re-runs call; a missing
    // row is emitted as null.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"users"}, new Callable<UserEntity>() {
      @Override
      @Nullable
      public UserEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() ? __readUserEntity(_cursor) : null;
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
  public Object getById(final String id, final Continuation<? super UserEntity> $completion) {
    final String _sql = "SELECT * FROM users WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Lets cancellation of the calling coroutine abort the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<UserEntity>() {
      @Override
      @Nullable
      public UserEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() ? __readUserEntity(_cursor) : null;
        } finally {
          _cursor.close();
          // Returned to the pool after its single use, unlike the Flow query above.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Columns are found by name, so SELECT * column order does not matter. Every column is read with
  // getString, since all four are bound as strings on write.
  private static UserEntity __readUserEntity(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfProfileJson = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_json");
    final int _cursorIndexOfEmergencyProfileJson = CursorUtil.getColumnIndexOrThrow(_cursor, "emergency_profile_json");
    final int _cursorIndexOfPermissionsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "permissions_json");
    return new UserEntity(
        _cursor.getString(_cursorIndexOfId),
        _cursor.getString(_cursorIndexOfProfileJson),
        _cursor.getString(_cursorIndexOfEmergencyProfileJson),
        _cursor.getString(_cursorIndexOfPermissionsJson));
  }

  // Empty because all four columns are strings that need no TypeConverter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
