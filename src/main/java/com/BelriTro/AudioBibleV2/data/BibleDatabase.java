/*
 * Gives the app a bundled SQLite Bible database, with text search by book range and updates to
 * per-verse colour and per-chapter done marks. initialize() copies the file from the assets into
 * the databases folder when no readable copy exists. openDatabase() must run next, because the
 * query and update methods use the database field, which is null until then. The helper version 10
 * drives onUpgrade, which recopies the asset when the stored version is older.
 */
package com.BelriTro.AudioBibleV2.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.BelriTro.AudioBibleV2.App;
import com.BelriTro.AudioBibleV2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BibleDatabase extends SQLiteOpenHelper {

    private final Context context;
    String path = null;
    private SQLiteDatabase database;
    /**
     * Read from a string resource when the class loads, so App.getAppContext() must already return
     * a context before BibleDatabase is first used.
     */
    private static String dbName = App.getAppContext().getString(R.string.Db_name);

    public BibleDatabase(final Context context) {
        super(context, dbName, null, 10);
        this.context = context;
        // Parent folder of the helper's database file, with a trailing slash so a file name can be
        // appended directly.
        path = context.getDatabasePath(dbName).getParent() + "/";
        Log.e("Path 1", path);
    }

    // Copies the bundled database from the assets into the databases folder.
    private void copyDatabase() throws IOException {
        InputStream mInput = context.getAssets().open(dbName);
        String outFileName = path + dbName;
        OutputStream mOutput = new FileOutputStream(outFileName);
        byte[] mBuffer = new byte[1024];
        int mLength;
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    public Cursor runQuery(String query) {
        Cursor cursor = database.rawQuery(query, null);
        // On an empty result moveToFirst returns false and the cursor holds no row, so callers
        // still need to check the count.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor searchBible(String query, int book) {
        String books;
        // Codes map to Book ranges for BETWEEN: 1 covers 1 to 66, 2 covers 1 to 39, 3 covers 40 to
        // 66, 4 to 12 cover narrower spans, and 99 covers book 1 alone. Any other code up to 100
        // falls back to 1 to 66.
        switch (book) {
            case 1:
                books = " 1 and 66 ";
                break;
            case 2:
                books = " 1 and 39 ";
                break;
            case 3:
                books = " 40 and 66";
                break;
            case 4:
                books = " 1 and 5 ";
                break;
            case 5:
                books = " 6 and 17 ";
                break;
            case 6:
                books = " 18 and 22 ";
                break;
            case 7:
                books = " 23 and 27 ";
                break;
            case 8:
                books = " 28 and 39 ";
                break;
            case 9:
                books = " 40 and 44 ";
                break;
            case 10:
                books = " 45 and 58 ";
                break;
            case 11:
                books = " 59 and 65 ";
                break;
            case 12:
                books = " 66 and 66 ";
                break;
            case 99:
                books = " 1 and 1 ";
                break;
            default:
                books = "1 and 66";
                break;
        }
        // values above 100 select a single book (book - 100)
        if (book > 100) {
            books = "" + (book - 100);
            books = books + " and " + books;
        }
        String q = "SELECT * FROM Bible where Book BETWEEN " + books + " and Scripture LIKE ? limit 200";
        // Only the search text is bound as a parameter. It is lowercased and wrapped in % so LIKE
        // matches it anywhere in Scripture, and at most 200 rows come back.
        Cursor cursor = database.rawQuery(q, new String[]{"%" + query.toLowerCase() + "%"});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }


    public Cursor query(String table, String[] tableColumns, String whereClause, String[] whereArgs, String groupBy,
                        String having, String orderBy) {

        return database.query(table,
                tableColumns, whereClause, whereArgs, groupBy, having, orderBy);
    }

    public void setColor(String book, String chp, String verse, String color) {
        // book, chp and verse go into the SQL text unquoted, so they must be numeric strings; only
        // color is bound. The transaction is marked successful only after execute returns, so a
        // failed update is rolled back by endTransaction.
        String strSQL = "UPDATE Bible SET color = ? WHERE Book =" + book + " and Chapter = " + chp + " and Verse =" + verse;
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement(strSQL);
        statement.bindString(1, String.valueOf(color));
        try {
            statement.execute();
            database.setTransactionSuccessful();
        } finally {
            statement.close();
            database.endTransaction();
        }
    }

    // Check if the database exist to prevent re-copy the data
    public boolean databaseExists() {
        SQLiteDatabase database = null;
        try {
            // A missing or unreadable file throws SQLiteException, which is swallowed so the
            // method reports false.
            database = SQLiteDatabase.openDatabase(path + dbName, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ignored) {
        }
        if (database != null) {
            database.close();
        }
        return database != null;
    }

    public void initialize() throws IOException {
        boolean dbExist = databaseExists();
        File externalstorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/Data/com.BelriTro.BibleAudioEN/");
        File Mydatabase = new File(path);
        if (!externalstorage.exists())
            externalstorage.mkdir();
        if (!Mydatabase.exists())
            Mydatabase.mkdir();
        if (!dbExist) {
            // Opening through the helper creates the file and its folder; onCreate is empty, so
            // the copy that follows supplies every table.
            this.getReadableDatabase();
            try {
                copyDatabase();
            } catch (IOException e) {
                // A copy failure becomes an Error, which handlers that catch Exception around
                // initialize() do not catch.
                throw new Error("Error copying database" + e);
            }
        }
    }

    public void setDone(String book, String chp, String date, String done) {
        // A chapter is marked by writing done only on its verse-1 row.
        String strSQL = "UPDATE Bible SET done = ? WHERE Book =" + book + " and Chapter = " + chp + " and Verse =1";
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement(strSQL);
        statement.bindString(1, String.valueOf(done));
        try {
            statement.execute();
            database.setTransactionSuccessful();
        } finally {
            statement.close();
            database.endTransaction();
        }
    }

    public void openDatabase() {
        database = SQLiteDatabase.openDatabase(path + dbName, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {

        // database is null when openDatabase() was never called, hence the check; super.close()
        // then closes the helper's own connection.
        if (database != null) {
            database.close();
        }
        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The whole file is replaced by the asset, so colour and done marks in the old copy are
        // lost, and a copy failure is only printed.
        if (newVersion > oldVersion) {
            try {
                copyDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
