/*
 * Subclasses supply table definitions and read or write through the protected helpers, each of
 * which goes through getDatabase. getDatabase holds the class lock. It reopens the shared
 * connection when there is none, when it was closed, or when the path no longer matches. It then
 * runs the missing-table check once per subclass for that connection, as tracked in
 * checkedClasses.
 */
package com.zalrato.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrato.common.bug.DEBug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * Base for the app's SQLite database. All instances share one connection, so callers need not
 * close anything. On first use by each subclass, every table from getTablesDefinition that does
 * not exist yet is created, and onTableCreated runs right after it in the same transaction, so
 * tables added in later versions are created too. Failed queries are reported and return an
 * empty cursor; failed writes are reported and ignored.
 */
public abstract class DEDatabaseBase {

    private static final String DATABASE_NAME = "zalrato.db";

    /**
     * Shared by every instance of every subclass, and only read or replaced inside getDatabase
     * while it holds the DEDatabaseBase class lock.
     */
    private static SQLiteDatabase database;
    /**
     * Subclasses already checked against the current connection. It is cleared when the connection
     * is reopened, because the new file may lack their tables.
     */
    private static final HashSet<Class<?>> checkedClasses = new HashSet<>();

    private final Context context;

    public DEDatabaseBase(Context context) {
        // Keeps the application context so the static connection opened with it does not hold on
        // to an Activity. When there is none, the given context is used.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    protected abstract ArrayList<DEDatabaseTable> getTablesDefinition();

    /**
     * Hook for filling a newly created table. It runs inside the creating transaction, so an
     * unchecked exception here rolls back the CREATE and the table is tried again on a later
     * getDatabase.
     */
    protected void onTableCreated(DEDatabaseTable table) {
    }

    protected SQLiteDatabase getDatabase() {
        synchronized (DEDatabaseBase.class) {
            String path = context.getDatabasePath(DATABASE_NAME).getPath();
            // For example, a context whose data directory differs resolves another path and forces
            // a fresh connection.
            if (database == null || !database.isOpen() || !path.equals(database.getPath())) {
                database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
                checkedClasses.clear();
            }
            // add is true only the first time a subclass is seen for this connection, so creation
            // runs once. On failure the class is removed, so the next call retries.
            if (checkedClasses.add(getClass())) {
                try {
                    doCreateMissingTables(database);
                } catch (RuntimeException e) {
                    checkedClasses.remove(getClass());
                    throw e;
                }
            }
            return database;
        }
    }

    private void doCreateMissingTables(SQLiteDatabase db) {
        for (DEDatabaseTable table : getTablesDefinition()) {
            // An existing table is left as it is; only its absence triggers creation.
            if (tableExists(db, table.getName())) {
                continue;
            }
            // One transaction per table, so a failure rolls back only this table and its
            // onTableCreated work, while tables created earlier in the loop stay.
            db.beginTransaction();
            try {
                db.execSQL(getCreateTableSql(table));
                onTableCreated(table);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", name});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * For key id (integer) and one string column name on table user, this builds CREATE TABLE IF
     * NOT EXISTS "user" ("id" INTEGER PRIMARY KEY, "name" TEXT). A key column must be set.
     */
    private static String getCreateTableSql(DEDatabaseTable table) {
        DEDatabaseColumn key = table.getTableKey();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(table.getName())).append(" (")
                .append(quote(key.getName())).append(' ').append(key.getType()).append(" PRIMARY KEY");
        for (DEDatabaseColumn column : table.getTableColumns()) {
            sql.append(", ").append(quote(column.getName())).append(' ').append(column.getType());
        }
        return sql.append(')').toString();
    }

    private static String quote(String identifier) {
        // Wraps an identifier in double quotes and doubles any inner quote, so my"col becomes
        // "my""col".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    protected boolean insert(DEDatabaseTable table, ContentValues values) {
        try {
            // SQLiteDatabase.insert returns -1 when the row is rejected, for example a duplicate
            // primary key, and that maps to false.
            return getDatabase().insert(table.getName(), null, values) != -1;
        } catch (Exception e) {
            new DEBug(getClass().getName(), "insert", e).doReportBug();
            return false;
        }
    }

    protected void update(DEDatabaseTable table, Object key, ContentValues values) {
        try {
            // The key is bound as its String.valueOf text, so 42 is sent as "42". A key that
            // matches no row changes nothing and reports nothing.
            getDatabase().update(table.getName(), values, quote(table.getTableKey().getName()) + " = ?",
                    new String[]{String.valueOf(key)});
        } catch (Exception e) {
            new DEBug(getClass().getName(), "update", e).doReportBug();
        }
    }

    protected void trunc(DEDatabaseTable table) {
        try {
            // A null where clause deletes every row but keeps the table.
            getDatabase().delete(table.getName(), null, null);
        } catch (Exception e) {
            new DEBug(getClass().getName(), "trunc", e).doReportBug();
        }
    }

    protected Cursor query(DEDatabaseTable table) {
        return query(table, null, null);
    }

    protected Cursor query(DEDatabaseTable table, String key) {
        return query(table, quote(table.getTableKey().getName()) + " = ?", new String[]{key});
    }

    /**
     * Rows whose columns equal all the given values.
     */
    protected Cursor query(DEDatabaseTable table, Map<String, ?> columnValues) {
        StringBuilder selection = new StringBuilder();
        // Each entry binds one argument in iteration order, so the clauses and arguments stay
        // aligned. For example, {a=1, b=x} gives "a" = ? AND "b" = ? with ["1", "x"]. An empty map
        // passes null and selects every row.
        String[] selectionArgs = new String[columnValues.size()];
        int i = 0;
        for (Map.Entry<String, ?> entry : columnValues.entrySet()) {
            if (i > 0) {
                selection.append(" AND ");
            }
            selection.append(quote(entry.getKey())).append(" = ?");
            selectionArgs[i++] = String.valueOf(entry.getValue());
        }
        return query(table, i > 0 ? selection.toString() : null, i > 0 ? selectionArgs : null);
    }

    private Cursor query(DEDatabaseTable table, String selection, String[] selectionArgs) {
        try {
            // Null columns fetch every column. The returned cursor stays open for the caller to
            // close.
            return getDatabase().query(table.getName(), null, selection, selectionArgs, null, null, null);
        } catch (Exception e) {
            new DEBug(getClass().getName(), "query", e).doReportBug();
            // A cursor with no columns and zero rows, so callers loop over nothing instead of
            // getting null.
            return new MatrixCursor(new String[0]);
        }
    }
}
