/*
 * Helpers that build SQLite files from the bundled schema scripts, write to them, and read rows
 * back as strings for assertions. create loads /schema/<name>.sql from the classpath, runs it one
 * statement at a time and returns the absolute path. execute and rows take that path as their
 * database argument. Each call opens and closes its own connection, so no handle stays open
 * between test steps while the activity or a storage uses the same file.
 */
package jp.co.galmemex.pro.sy306.rfidreader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Makes SQLite databases from the schema files in src/main/resources/schema. */
public final class Databases {
    private Databases() {}

    /** Creates (or completes) the database at path from the schema of a storage type, e.g. "generic". */
    public static String create(File path, String schema) throws IOException {
        String sql;
        try (InputStream in = Databases.class.getResourceAsStream("/schema/" + schema + ".sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            // The script is cut at every ';' into pieces that are run one by one.
            for (String statement : sql.split(";")) {
                // A piece runs only if something is left after each '--' comment is cut to its
                // line end and the rest is trimmed. This skips the blank tail after the last ';'
                // and pieces that hold only comments. A piece that does run is passed on with its
                // comments.
                if (statement.replaceAll("--.*", "").trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
        }
        return path.getAbsolutePath();
    }

    /**
     * Opens the file, creating it if absent, runs one statement with its bind arguments, and
     * closes it.
     */
    public static void execute(String path, String sql, Object... args) {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(path), null)) {
            db.execSQL(sql, args);
        }
    }

    /** The rows of a query, each row's columns joined with '|'. */
    public static List<String> rows(String path, String sql) {
        List<String> rows = new ArrayList<>();
        // The file is opened read-only, so a missing file is not created here. Columns are joined
        // in select order, so SELECT jancd, serial_no gives "4912345123459|1".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.append('|').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
