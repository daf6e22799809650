/*
 * Stores and reads rows of the `functions` table, where each row maps to one FunctionsEntity: a
 * string id, twelve nullable string columns, and a SyncMeta record flattened into seven
 * bookkeeping columns. Three statement adapters are built once in the constructor and reused: an
 * insert-or-replace for upsert, a delete keyed on id, and a full-row update keyed on id. Writes
 * run as suspending calls inside a transaction. Reads map cursor rows back into entities with one
 * shared column-by-column pattern. observeAll hides rows whose deleted flag is set and re-emits on
 * every change to the table, while byId and dirty return deleted rows as well, so a row marked
 * deleted can still be found and synced.
 */
package com.fenranix.app.data.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenranix.app.data.db.entity.FunctionsEntity;
import com.fenranix.app.data.db.entity.SyncMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements the FunctionsDao suspend and Flow contract over a RoomDatabase. Each suspend method
 * takes a trailing Continuation and returns Object, so Kotlin callers see ordinary suspend
 * functions. The class holds no per-call state: only the database and the three prepared adapters
 * shared by every call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FunctionsDao_Impl implements FunctionsDao {
  // Database handle used for transactions, queries and change notification; every adapter below is
  // bound to this same instance.
  private final RoomDatabase __db;

  // Shared by every upsert call. The adapter caches its compiled statement, so bind must fully
  // overwrite all 20 parameters each time, including explicit NULLs.
  private final EntityInsertionAdapter<FunctionsEntity> __insertionAdapterOfFunctionsEntity;

  // Deletion adapter that only reads the entity's id, so the other fields of the passed entity
  // have no effect on which row is removed.
  private final EntityDeletionOrUpdateAdapter<FunctionsEntity> __deletionAdapterOfFunctionsEntity;

  // Update adapter binding 21 parameters: the 20 column values followed by the id again for the
  // WHERE clause.
  private final EntityDeletionOrUpdateAdapter<FunctionsEntity> __updateAdapterOfFunctionsEntity;

  // Builds all three adapters eagerly. None of them runs SQL here, so construction is cheap and
  // does not touch the database.
  public FunctionsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFunctionsEntity = new EntityInsertionAdapter<FunctionsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, an existing row that conflicts on a unique key such as the same id is
        // removed and the new row is written in its place. Insert and update therefore both go
        // through here without the caller checking whether the row exists first.
        return "INSERT OR REPLACE INTO `functions` (`id`,`noticeCollect`,`campusCard`,`campusNet`,`classTable`,`library`,`campusNav`,`gradeQuery`,`cloudPrint`,`canteenQueue`,`onlineCourse`,`ai`,`fileStorage`,`createdAt`,`updatedAt`,`version`,`deleted`,`dirty`,`pendingOp`,`lastSyncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FunctionsEntity entity) {
        // The id is bound with bindString and without a null check, so the entity must carry a
        // non-null id. The parameter numbers follow the column order in the INSERT text: 1 is id,
        // 2 to 13 are the feature columns, 14 to 20 are the sync columns.
        statement.bindString(1, entity.getId());
        // Each nullable string column is bound as SQL NULL when absent rather than skipped.
        // Because the cached statement keeps old bindings, skipping a parameter would carry over
        // the previous call's value.
        if (entity.getNoticeCollect() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNoticeCollect());
        }
        if (entity.getCampusCard() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCampusCard());
        }
        if (entity.getCampusNet() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCampusNet());
        }
        if (entity.getClassTable() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getClassTable());
        }
        if (entity.getLibrary() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLibrary());
        }
        if (entity.getCampusNav() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCampusNav());
        }
        if (entity.getGradeQuery() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getGradeQuery());
        }
        if (entity.getCloudPrint() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCloudPrint());
        }
        if (entity.getCanteenQueue() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCanteenQueue());
        }
        if (entity.getOnlineCourse() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getOnlineCourse());
        }
        if (entity.getAi() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAi());
        }
        if (entity.getFileStorage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFileStorage());
        }
        // SyncMeta is stored inline in the same row, not in a separate table. Its first three
        // fields are primitive longs and are bound directly, while pendingOp and lastSyncedAt are
        // nullable and need checks.
        final SyncMeta _tmpSync = entity.getSync();
        statement.bindLong(14, _tmpSync.getCreatedAt());
        statement.bindLong(15, _tmpSync.getUpdatedAt());
        statement.bindLong(16, _tmpSync.getVersion());
        // SQLite has no boolean type, so flags are stored as integers: true becomes 1 and false
        // becomes 0. The readers below turn any non-zero value back into true.
        final int _tmp = _tmpSync.getDeleted() ? 1 : 0;
        statement.bindLong(17, _tmp);
        final int _tmp_1 = _tmpSync.getDirty() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        // pendingOp is free text here. The code does not check it against any fixed set of values,
        // so whatever string the caller sets is written as is.
        if (_tmpSync.getPendingOp() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _tmpSync.getPendingOp());
        }
        // lastSyncedAt is a boxed Long. A null value, meaning the field is absent, is stored as
        // SQL NULL, not as 0, so the readers can tell the two cases apart.
        if (_tmpSync.getLastSyncedAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmpSync.getLastSyncedAt());
        }
      }
    };
    this.__deletionAdapterOfFunctionsEntity = new EntityDeletionOrUpdateAdapter<FunctionsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Deletion is a hard delete matched on id alone. This differs from setting the deleted
        // flag in SyncMeta, which goes through upsert or update and keeps the row.
        return "DELETE FROM `functions` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FunctionsEntity entity) {
        // Only parameter 1 is bound, matching the single placeholder in the DELETE text.
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfFunctionsEntity = new EntityDeletionOrUpdateAdapter<FunctionsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint failure abort this statement. If no row has the given id,
        // zero rows change and no error is raised, unlike upsert, which would create the row.
        return "UPDATE OR ABORT `functions` SET `id` = ?,`noticeCollect` = ?,`campusCard` = ?,`campusNet` = ?,`classTable` = ?,`library` = ?,`campusNav` = ?,`gradeQuery` = ?,`cloudPrint` = ?,`canteenQueue` = ?,`onlineCourse` = ?,`ai` = ?,`fileStorage` = ?,`createdAt` = ?,`updatedAt` = ?,`version` = ?,`deleted` = ?,`dirty` = ?,`pendingOp` = ?,`lastSyncedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FunctionsEntity entity) {
        // Parameters 1 to 20 repeat the insert binding exactly, column for column. SET `id` = ?
        // rewrites the key with the same value, since parameter 21 below is that id too.
        statement.bindString(1, entity.getId());
        if (entity.getNoticeCollect() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getNoticeCollect());
        }
        if (entity.getCampusCard() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCampusCard());
        }
        if (entity.getCampusNet() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCampusNet());
        }
        if (entity.getClassTable() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getClassTable());
        }
        if (entity.getLibrary() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLibrary());
        }
        if (entity.getCampusNav() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCampusNav());
        }
        if (entity.getGradeQuery() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getGradeQuery());
        }
        if (entity.getCloudPrint() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCloudPrint());
        }
        if (entity.getCanteenQueue() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getCanteenQueue());
        }
        if (entity.getOnlineCourse() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getOnlineCourse());
        }
        if (entity.getAi() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getAi());
        }
        if (entity.getFileStorage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFileStorage());
        }
        // The sync fields use the same positions 14 to 20 as in the insert, so both adapters write
        // identical column layouts.
        final SyncMeta _tmpSync = entity.getSync();
        statement.bindLong(14, _tmpSync.getCreatedAt());
        statement.bindLong(15, _tmpSync.getUpdatedAt());
        statement.bindLong(16, _tmpSync.getVersion());
        final int _tmp = _tmpSync.getDeleted() ? 1 : 0;
        statement.bindLong(17, _tmp);
        final int _tmp_1 = _tmpSync.getDirty() ? 1 : 0;
        statement.bindLong(18, _tmp_1);
        if (_tmpSync.getPendingOp() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, _tmpSync.getPendingOp());
        }
        if (_tmpSync.getLastSyncedAt() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmpSync.getLastSyncedAt());
        }
        // Binds the WHERE key last. For example, an entity with id "x" binds "x" at both 1 and 21,
        // so the update matches and rewrites only row "x".
        statement.bindString(21, entity.getId());
      }
    };
  }

  // Upsert is the only write path that can create a row. It passes the entity straight to the
  // insertion adapter, so the caller must already have set the sync fields such as version and
  // dirty.
  @Override
  public Object upsert(final FunctionsEntity e, final Continuation<? super Unit> $completion) {
    // The true argument asks CoroutinesRoom to run the callable as a write transaction off the
    // calling thread. The suspended caller resumes with Unit when it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction makes the single statement atomic. If insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFunctionsEntity.insert(e);
          // This must run before endTransaction in the finally block, or the insert would be
          // rolled back even after succeeding.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row whose id matches e.getId(). A missing id is not an error: handle simply
  // affects zero rows.
  @Override
  public Object delete(final FunctionsEntity e, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows affected, and that count is discarded here, so
          // callers cannot tell whether a row was removed.
          __deletionAdapterOfFunctionsEntity.handle(e);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites an existing row in full. Columns are never merged, so a null field in e clears that
  // column in the database.
  @Override
  public Object update(final FunctionsEntity e, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The affected-row count is discarded here as well, so updating an id that is absent
          // completes normally without changing anything.
          __updateAdapterOfFunctionsEntity.handle(e);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a cold Flow that queries again whenever Room reports a write to the `functions` table.
  // Each emission is a fresh list of every row whose deleted flag is 0.
  @Override
  public Flow<List<FunctionsEntity>> observeAll() {
    // Soft-deleted rows, stored with deleted = 1, are left out, so a row marked deleted by upsert
    // or update drops out of the next emission.
    final String _sql = "SELECT * FROM functions WHERE deleted = 0";
    // The statement is acquired once, and the flow reruns it on each invalidation, so it cannot be
    // released after a single query, unlike in byId and dirty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means no transaction wraps the query. The string array names the tables whose changes
    // trigger a new emission, and writes to other tables do not trigger one.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"functions"}, new Callable<List<FunctionsEntity>>() {
      @Override
      @NonNull
      public List<FunctionsEntity> call() throws Exception {
        // The query runs with no cancellation signal. The cursor is closed in finally on every
        // run, including when mapping throws partway through.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The column indexes are looked up once per query, not once per row.
          // getColumnIndexOrThrow fails right away if the table no longer has a column of that
          // name, for example after a schema change.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNoticeCollect = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeCollect");
          final int _cursorIndexOfCampusCard = CursorUtil.getColumnIndexOrThrow(_cursor, "campusCard");
          final int _cursorIndexOfCampusNet = CursorUtil.getColumnIndexOrThrow(_cursor, "campusNet");
          final int _cursorIndexOfClassTable = CursorUtil.getColumnIndexOrThrow(_cursor, "classTable");
          final int _cursorIndexOfLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "library");
          final int _cursorIndexOfCampusNav = CursorUtil.getColumnIndexOrThrow(_cursor, "campusNav");
          final int _cursorIndexOfGradeQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeQuery");
          final int _cursorIndexOfCloudPrint = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudPrint");
          final int _cursorIndexOfCanteenQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "canteenQueue");
          final int _cursorIndexOfOnlineCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineCourse");
          final int _cursorIndexOfAi = CursorUtil.getColumnIndexOrThrow(_cursor, "ai");
          final int _cursorIndexOfFileStorage = CursorUtil.getColumnIndexOrThrow(_cursor, "fileStorage");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfPendingOp = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingOp");
          final int _cursorIndexOfLastSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAt");
          // The list is sized from the cursor's row count, so no resizing happens while rows are
          // added. With zero rows the result is an empty list, never null.
          final List<FunctionsEntity> _result = new ArrayList<FunctionsEntity>(_cursor.getCount());
          // moveToNext starts just before the first row, so the loop visits every row in cursor
          // order. The SQL has no ORDER BY, so that order is whatever SQLite returns.
          while (_cursor.moveToNext()) {
            final FunctionsEntity _item;
            final String _tmpId;
            // The id is read without a null check, which relies on the same non-null id that the
            // binders assume.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpNoticeCollect;
            // isNull is checked first because getString alone cannot tell an SQL NULL apart from
            // stored text, and the entity keeps the missing case as null.
            if (_cursor.isNull(_cursorIndexOfNoticeCollect)) {
              _tmpNoticeCollect = null;
            } else {
              _tmpNoticeCollect = _cursor.getString(_cursorIndexOfNoticeCollect);
            }
            final String _tmpCampusCard;
            if (_cursor.isNull(_cursorIndexOfCampusCard)) {
              _tmpCampusCard = null;
            } else {
              _tmpCampusCard = _cursor.getString(_cursorIndexOfCampusCard);
            }
            final String _tmpCampusNet;
            if (_cursor.isNull(_cursorIndexOfCampusNet)) {
              _tmpCampusNet = null;
            } else {
              _tmpCampusNet = _cursor.getString(_cursorIndexOfCampusNet);
            }
            final String _tmpClassTable;
            if (_cursor.isNull(_cursorIndexOfClassTable)) {
              _tmpClassTable = null;
            } else {
              _tmpClassTable = _cursor.getString(_cursorIndexOfClassTable);
            }
            final String _tmpLibrary;
            if (_cursor.isNull(_cursorIndexOfLibrary)) {
              _tmpLibrary = null;
            } else {
              _tmpLibrary = _cursor.getString(_cursorIndexOfLibrary);
            }
            final String _tmpCampusNav;
            if (_cursor.isNull(_cursorIndexOfCampusNav)) {
              _tmpCampusNav = null;
            } else {
              _tmpCampusNav = _cursor.getString(_cursorIndexOfCampusNav);
            }
            final String _tmpGradeQuery;
            if (_cursor.isNull(_cursorIndexOfGradeQuery)) {
              _tmpGradeQuery = null;
            } else {
              _tmpGradeQuery = _cursor.getString(_cursorIndexOfGradeQuery);
            }
            final String _tmpCloudPrint;
            if (_cursor.isNull(_cursorIndexOfCloudPrint)) {
              _tmpCloudPrint = null;
            } else {
              _tmpCloudPrint = _cursor.getString(_cursorIndexOfCloudPrint);
            }
            final String _tmpCanteenQueue;
            if (_cursor.isNull(_cursorIndexOfCanteenQueue)) {
              _tmpCanteenQueue = null;
            } else {
              _tmpCanteenQueue = _cursor.getString(_cursorIndexOfCanteenQueue);
            }
            final String _tmpOnlineCourse;
            if (_cursor.isNull(_cursorIndexOfOnlineCourse)) {
              _tmpOnlineCourse = null;
            } else {
              _tmpOnlineCourse = _cursor.getString(_cursorIndexOfOnlineCourse);
            }
            final String _tmpAi;
            if (_cursor.isNull(_cursorIndexOfAi)) {
              _tmpAi = null;
            } else {
              _tmpAi = _cursor.getString(_cursorIndexOfAi);
            }
            final String _tmpFileStorage;
            if (_cursor.isNull(_cursorIndexOfFileStorage)) {
              _tmpFileStorage = null;
            } else {
              _tmpFileStorage = _cursor.getString(_cursorIndexOfFileStorage);
            }
            // These three longs are read with no null check. A NULL in these columns would come
            // back as 0 from getLong instead of failing.
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpVersion;
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final boolean _tmpDeleted;
            final int _tmp;
            // Reads the stored integer and turns it back into a boolean: 0 gives false, and 1 or
            // any other non-zero value gives true.
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            final boolean _tmpDirty;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_1 != 0;
            final String _tmpPendingOp;
            if (_cursor.isNull(_cursorIndexOfPendingOp)) {
              _tmpPendingOp = null;
            } else {
              _tmpPendingOp = _cursor.getString(_cursorIndexOfPendingOp);
            }
            // lastSyncedAt is read as a boxed Long so that SQL NULL stays null. A bare getLong
            // would turn it into 0.
            final Long _tmpLastSyncedAt;
            if (_cursor.isNull(_cursorIndexOfLastSyncedAt)) {
              _tmpLastSyncedAt = null;
            } else {
              _tmpLastSyncedAt = _cursor.getLong(_cursorIndexOfLastSyncedAt);
            }
            // Rebuilds the entity with its embedded SyncMeta. The constructor argument order must
            // match the entity's declaration order, and the sync fields go in the order createdAt,
            // updatedAt, version, deleted, dirty, pendingOp, lastSyncedAt.
            _item = new FunctionsEntity(_tmpId,_tmpNoticeCollect,_tmpCampusCard,_tmpCampusNet,_tmpClassTable,_tmpLibrary,_tmpCampusNav,_tmpGradeQuery,_tmpCloudPrint,_tmpCanteenQueue,_tmpOnlineCourse,_tmpAi,_tmpFileStorage,new SyncMeta(_tmpCreatedAt,_tmpUpdatedAt,_tmpVersion,_tmpDeleted,_tmpDirty,_tmpPendingOp,_tmpLastSyncedAt));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The statement stays acquired for the next
          // invalidation.
          _cursor.close();
        }
      }

      // The shared statement is released only when the callable itself is garbage-collected, that
      // is, once the flow and its collectors no longer reference it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one row by id, whatever its deleted flag, so a soft-deleted row is still returned.
  // The result is null when no row matches.
  @Override
  public Object byId(final String id, final Continuation<? super FunctionsEntity> $completion) {
    // The lookup has no deleted filter, unlike observeAll. Callers that want only live rows must
    // check getSync().getDeleted() themselves.
    final String _sql = "SELECT * FROM functions WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before the callable runs, so the statement is fully prepared when
    // CoroutinesRoom schedules it. The single placeholder takes index 1.
    _statement.bindString(_argIndex, id);
    // The signal lets cancelling the calling coroutine interrupt the SQLite query while it is
    // running, not only before it starts.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs the read off the calling thread and outside any transaction, then resumes the caller
    // with the entity or null.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FunctionsEntity>() {
      @Override
      @Nullable
      public FunctionsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNoticeCollect = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeCollect");
          final int _cursorIndexOfCampusCard = CursorUtil.getColumnIndexOrThrow(_cursor, "campusCard");
          final int _cursorIndexOfCampusNet = CursorUtil.getColumnIndexOrThrow(_cursor, "campusNet");
          final int _cursorIndexOfClassTable = CursorUtil.getColumnIndexOrThrow(_cursor, "classTable");
          final int _cursorIndexOfLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "library");
          final int _cursorIndexOfCampusNav = CursorUtil.getColumnIndexOrThrow(_cursor, "campusNav");
          final int _cursorIndexOfGradeQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeQuery");
          final int _cursorIndexOfCloudPrint = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudPrint");
          final int _cursorIndexOfCanteenQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "canteenQueue");
          final int _cursorIndexOfOnlineCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineCourse");
          final int _cursorIndexOfAi = CursorUtil.getColumnIndexOrThrow(_cursor, "ai");
          final int _cursorIndexOfFileStorage = CursorUtil.getColumnIndexOrThrow(_cursor, "fileStorage");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfPendingOp = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingOp");
          final int _cursorIndexOfLastSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAt");
          final FunctionsEntity _result;
          // Only the first row is read. Since the WHERE clause matches on id, there is at most one
          // row if id is the table's key.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpNoticeCollect;
            if (_cursor.isNull(_cursorIndexOfNoticeCollect)) {
              _tmpNoticeCollect = null;
            } else {
              _tmpNoticeCollect = _cursor.getString(_cursorIndexOfNoticeCollect);
            }
            final String _tmpCampusCard;
            if (_cursor.isNull(_cursorIndexOfCampusCard)) {
              _tmpCampusCard = null;
            } else {
              _tmpCampusCard = _cursor.getString(_cursorIndexOfCampusCard);
            }
            final String _tmpCampusNet;
            if (_cursor.isNull(_cursorIndexOfCampusNet)) {
              _tmpCampusNet = null;
            } else {
              _tmpCampusNet = _cursor.getString(_cursorIndexOfCampusNet);
            }
            final String _tmpClassTable;
            if (_cursor.isNull(_cursorIndexOfClassTable)) {
              _tmpClassTable = null;
            } else {
              _tmpClassTable = _cursor.getString(_cursorIndexOfClassTable);
            }
            final String _tmpLibrary;
            if (_cursor.isNull(_cursorIndexOfLibrary)) {
              _tmpLibrary = null;
            } else {
              _tmpLibrary = _cursor.getString(_cursorIndexOfLibrary);
            }
            final String _tmpCampusNav;
            if (_cursor.isNull(_cursorIndexOfCampusNav)) {
              _tmpCampusNav = null;
            } else {
              _tmpCampusNav = _cursor.getString(_cursorIndexOfCampusNav);
            }
            final String _tmpGradeQuery;
            if (_cursor.isNull(_cursorIndexOfGradeQuery)) {
              _tmpGradeQuery = null;
            } else {
              _tmpGradeQuery = _cursor.getString(_cursorIndexOfGradeQuery);
            }
            final String _tmpCloudPrint;
            if (_cursor.isNull(_cursorIndexOfCloudPrint)) {
              _tmpCloudPrint = null;
            } else {
              _tmpCloudPrint = _cursor.getString(_cursorIndexOfCloudPrint);
            }
            final String _tmpCanteenQueue;
            if (_cursor.isNull(_cursorIndexOfCanteenQueue)) {
              _tmpCanteenQueue = null;
            } else {
              _tmpCanteenQueue = _cursor.getString(_cursorIndexOfCanteenQueue);
            }
            final String _tmpOnlineCourse;
            if (_cursor.isNull(_cursorIndexOfOnlineCourse)) {
              _tmpOnlineCourse = null;
            } else {
              _tmpOnlineCourse = _cursor.getString(_cursorIndexOfOnlineCourse);
            }
            final String _tmpAi;
            if (_cursor.isNull(_cursorIndexOfAi)) {
              _tmpAi = null;
            } else {
              _tmpAi = _cursor.getString(_cursorIndexOfAi);
            }
            final String _tmpFileStorage;
            if (_cursor.isNull(_cursorIndexOfFileStorage)) {
              _tmpFileStorage = null;
            } else {
              _tmpFileStorage = _cursor.getString(_cursorIndexOfFileStorage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpVersion;
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            final boolean _tmpDirty;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_1 != 0;
            final String _tmpPendingOp;
            if (_cursor.isNull(_cursorIndexOfPendingOp)) {
              _tmpPendingOp = null;
            } else {
              _tmpPendingOp = _cursor.getString(_cursorIndexOfPendingOp);
            }
            final Long _tmpLastSyncedAt;
            if (_cursor.isNull(_cursorIndexOfLastSyncedAt)) {
              _tmpLastSyncedAt = null;
            } else {
              _tmpLastSyncedAt = _cursor.getLong(_cursorIndexOfLastSyncedAt);
            }
            _result = new FunctionsEntity(_tmpId,_tmpNoticeCollect,_tmpCampusCard,_tmpCampusNet,_tmpClassTable,_tmpLibrary,_tmpCampusNav,_tmpGradeQuery,_tmpCloudPrint,_tmpCanteenQueue,_tmpOnlineCourse,_tmpAi,_tmpFileStorage,new SyncMeta(_tmpCreatedAt,_tmpUpdatedAt,_tmpVersion,_tmpDeleted,_tmpDirty,_tmpPendingOp,_tmpLastSyncedAt));
          } else {
            // An empty cursor yields null, not an exception. The method is annotated @Nullable to
            // match.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This statement serves a single run, so it is released right after the cursor is
          // closed, whether the call returned or threw.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row with dirty = 1, for the sync side to push. Rows with deleted = 1 are
  // included too, so pending deletions appear alongside pending edits.
  @Override
  public Object dirty(final Continuation<? super List<FunctionsEntity>> $completion) {
    // Matches dirty = 1 exactly. Since the binders store flags only as 0 or 1, this is the same as
    // selecting every row whose flag is true.
    final String _sql = "SELECT * FROM functions WHERE dirty = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A one-shot read with its own cancellation signal. Unlike observeAll, it does not watch the
    // table, so callers must call it again to see later changes.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FunctionsEntity>>() {
      @Override
      @NonNull
      public List<FunctionsEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNoticeCollect = CursorUtil.getColumnIndexOrThrow(_cursor, "noticeCollect");
          final int _cursorIndexOfCampusCard = CursorUtil.getColumnIndexOrThrow(_cursor, "campusCard");
          final int _cursorIndexOfCampusNet = CursorUtil.getColumnIndexOrThrow(_cursor, "campusNet");
          final int _cursorIndexOfClassTable = CursorUtil.getColumnIndexOrThrow(_cursor, "classTable");
          final int _cursorIndexOfLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "library");
          final int _cursorIndexOfCampusNav = CursorUtil.getColumnIndexOrThrow(_cursor, "campusNav");
          final int _cursorIndexOfGradeQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "gradeQuery");
          final int _cursorIndexOfCloudPrint = CursorUtil.getColumnIndexOrThrow(_cursor, "cloudPrint");
          final int _cursorIndexOfCanteenQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "canteenQueue");
          final int _cursorIndexOfOnlineCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineCourse");
          final int _cursorIndexOfAi = CursorUtil.getColumnIndexOrThrow(_cursor, "ai");
          final int _cursorIndexOfFileStorage = CursorUtil.getColumnIndexOrThrow(_cursor, "fileStorage");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfPendingOp = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingOp");
          final int _cursorIndexOfLastSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedAt");
          // Returns an empty list, never null, when no row is dirty. The mapping below is the same
          // as in observeAll, column for column.
          final List<FunctionsEntity> _result = new ArrayList<FunctionsEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FunctionsEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpNoticeCollect;
            if (_cursor.isNull(_cursorIndexOfNoticeCollect)) {
              _tmpNoticeCollect = null;
            } else {
              _tmpNoticeCollect = _cursor.getString(_cursorIndexOfNoticeCollect);
            }
            final String _tmpCampusCard;
            if (_cursor.isNull(_cursorIndexOfCampusCard)) {
              _tmpCampusCard = null;
            } else {
              _tmpCampusCard = _cursor.getString(_cursorIndexOfCampusCard);
            }
            final String _tmpCampusNet;
            if (_cursor.isNull(_cursorIndexOfCampusNet)) {
              _tmpCampusNet = null;
            } else {
              _tmpCampusNet = _cursor.getString(_cursorIndexOfCampusNet);
            }
            final String _tmpClassTable;
            if (_cursor.isNull(_cursorIndexOfClassTable)) {
              _tmpClassTable = null;
            } else {
              _tmpClassTable = _cursor.getString(_cursorIndexOfClassTable);
            }
            final String _tmpLibrary;
            if (_cursor.isNull(_cursorIndexOfLibrary)) {
              _tmpLibrary = null;
            } else {
              _tmpLibrary = _cursor.getString(_cursorIndexOfLibrary);
            }
            final String _tmpCampusNav;
            if (_cursor.isNull(_cursorIndexOfCampusNav)) {
              _tmpCampusNav = null;
            } else {
              _tmpCampusNav = _cursor.getString(_cursorIndexOfCampusNav);
            }
            final String _tmpGradeQuery;
            if (_cursor.isNull(_cursorIndexOfGradeQuery)) {
              _tmpGradeQuery = null;
            } else {
              _tmpGradeQuery = _cursor.getString(_cursorIndexOfGradeQuery);
            }
            final String _tmpCloudPrint;
            if (_cursor.isNull(_cursorIndexOfCloudPrint)) {
              _tmpCloudPrint = null;
            } else {
              _tmpCloudPrint = _cursor.getString(_cursorIndexOfCloudPrint);
            }
            final String _tmpCanteenQueue;
            if (_cursor.isNull(_cursorIndexOfCanteenQueue)) {
              _tmpCanteenQueue = null;
            } else {
              _tmpCanteenQueue = _cursor.getString(_cursorIndexOfCanteenQueue);
            }
            final String _tmpOnlineCourse;
            if (_cursor.isNull(_cursorIndexOfOnlineCourse)) {
              _tmpOnlineCourse = null;
            } else {
              _tmpOnlineCourse = _cursor.getString(_cursorIndexOfOnlineCourse);
            }
            final String _tmpAi;
            if (_cursor.isNull(_cursorIndexOfAi)) {
              _tmpAi = null;
            } else {
              _tmpAi = _cursor.getString(_cursorIndexOfAi);
            }
            final String _tmpFileStorage;
            if (_cursor.isNull(_cursorIndexOfFileStorage)) {
              _tmpFileStorage = null;
            } else {
              _tmpFileStorage = _cursor.getString(_cursorIndexOfFileStorage);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpVersion;
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final boolean _tmpDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp != 0;
            final boolean _tmpDirty;
            final int _tmp_1;
            // The dirty flag is read back even though the query already filtered on it, because
            // the entity is rebuilt whole with every SyncMeta field.
            _tmp_1 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_1 != 0;
            final String _tmpPendingOp;
            if (_cursor.isNull(_cursorIndexOfPendingOp)) {
              _tmpPendingOp = null;
            } else {
              _tmpPendingOp = _cursor.getString(_cursorIndexOfPendingOp);
            }
            final Long _tmpLastSyncedAt;
            if (_cursor.isNull(_cursorIndexOfLastSyncedAt)) {
              _tmpLastSyncedAt = null;
            } else {
              _tmpLastSyncedAt = _cursor.getLong(_cursorIndexOfLastSyncedAt);
            }
            _item = new FunctionsEntity(_tmpId,_tmpNoticeCollect,_tmpCampusCard,_tmpCampusNet,_tmpClassTable,_tmpLibrary,_tmpCampusNav,_tmpGradeQuery,_tmpCloudPrint,_tmpCanteenQueue,_tmpOnlineCourse,_tmpAi,_tmpFileStorage,new SyncMeta(_tmpCreatedAt,_tmpUpdatedAt,_tmpVersion,_tmpDeleted,_tmpDirty,_tmpPendingOp,_tmpLastSyncedAt));
            _result.add(_item);
          }
          // The list is built fresh on each call, so a caller can change it without affecting
          // later results.
          return _result;
        } finally {
          _cursor.close();
          // The statement is released once per call here, which matches its single use, unlike the
          // long-lived statement in observeAll.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports that this DAO uses no type converters, which fits that every column is read and
  // written with the plain string and long calls above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
