/*
 * Tests of the logging pipeline run under Robolectric, with the app started and asha signed in
 * before each test. A call through Logger is checked in two places. One is the rows of the logs
 * table in the DatabaseHandler database, read back with a read-only SQLite query. The other is the
 * last line of the logs file, which is a JSON object followed by a comma. Further tests cover the
 * level threshold, changing the logger factory after a logger was taken, size-based rollover in
 * RotatingFileHandler, and width and truncation in PatternLayout formatters.
 */
package com.quadaza.mowbly.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrera.reliancemf.AppRun;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.log.handler.DatabaseHandler;
import com.quadaza.mowbly.android.log.handler.RotatingFileHandler;
import com.quadaza.mowbly.log.DefaultLoggerFactory;
import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.log.layout.PatternLayout;
import com.quadaza.mowbly.log.layout.pattern.formatter.FormatInformation;
import com.quadaza.mowbly.log.layout.pattern.formatter.LevelPatternFormatter;
import com.quadaza.mowbly.log.layout.pattern.formatter.LiteralPatternFormatter;
import com.quadaza.mowbly.log.layout.pattern.formatter.TagPatternFormatter;
import com.quadaza.mowbly.log.layout.pattern.formatter.UsernamePatternFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Before
    public void startApp() throws Exception {
        AppRun.start();
        AppRun.signIn("asha", "secret-1");
    }

    /**
     * This counts the rows whose message equals the given text. When a row exists, the first one
     * is also checked for username asha, space prod and pack system. The database is opened
     * read-only and closed on every call.
     */
    private static int rows(String message) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(DatabaseHandler.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT username, space, pack, level FROM logs WHERE message = ?", new String[] {message});
        int count = cursor.getCount();
        if (cursor.moveToFirst()) {
            assertEquals("asha", cursor.getString(0));
            assertEquals("prod", cursor.getString(1));
            assertEquals("system", cursor.getString(2));
        }
        cursor.close();
        db.close();
        return count;
    }

    private static String lastLine() throws Exception {
        // The whole logs file is read, and the file is assumed to hold at least one line.
        List<String> lines = Files.readAllLines(Mowbly.getFileService().getLogsFile().toPath());
        return lines.get(lines.size() - 1);
    }

    @Test
    public void aLogCallGivesOneRowAndOneJsonLineWithUserSpaceAndPack() throws Exception {
        Logger.getLogger().warn("Orders", "order placed");
        assertEquals(1, rows("order placed"));
        String line = lastLine();
        // Each entry ends with a comma after the closing brace, so the last character is removed
        // before the line is parsed as JSON.
        assertTrue(line.endsWith("},"));
        JsonObject json = JsonParser.parseString(line.substring(0, line.length() - 1)).getAsJsonObject();
        assertEquals("WARN", json.get("level").getAsString());
        assertEquals("Orders", json.get("tag").getAsString());
        assertEquals("asha", json.get("username").getAsString());
        assertEquals("system", json.get("pack").getAsString());
    }

    @Test
    public void belowTheLevelNothingIsWritten() throws Exception {
        // With the level at ERROR, the info call is expected in neither the table nor the file.
        Logger.setLevel(Level.ERROR);
        Logger.getLogger().info("Orders", "quiet");
        assertEquals(0, rows("quiet"));
        assertFalse(lastLine().contains("quiet"));
    }

    @Test
    public void aLoggerTakenBeforeTheFactoryWasSetLogsEnterpriseEvents() throws Exception {
        // The logger is taken while the default factory is set. After the switch to
        // EnterpriseAndroidLoggerFactory, that same instance is expected to write a row to the
        // database.
        Logger.setLoggerFactory(new DefaultLoggerFactory());
        Logger early = Logger.getLogger();
        Logger.setLoggerFactory(new EnterpriseAndroidLoggerFactory());
        early.error("Orders", "from an early logger");
        assertEquals(1, rows("from an early logger"));
    }

    @Test
    public void theFileRollsOverAtItsMaximumSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "roll/logs.txt");
        RotatingFileHandler handler = new RotatingFileHandler(file.getPath());
        handler.setLayout(new JsonLayout());
        // With a 300-byte limit and three copies of the event, the file is expected to roll over.
        // logs.txt.1 then holds at least 300 bytes, while the new logs.txt stays under the limit.
        // The sizes are read only after shutdown().
        handler.setMaxFileSize(300);
        EnterpriseLogEvent event = new EnterpriseLogEvent("system", "Orders", Level.INFO, "a message of some length");
        for (int i = 0; i < 3; i++) {
            handler.handle(event);
        }
        handler.shutdown();
        assertTrue(new File(file.getPath() + ".1").length() >= 300);
        assertTrue(file.length() < 300);
    }

    @Test
    public void patternFormattersRenderTheirFieldsToWidth() {
        EnterpriseLogEvent event = new EnterpriseLogEvent("system", "Orders", Level.WARN, "m");
        event.setUsername("asha");
        // The expected string shows how each setting works. WARN is padded on the right to 6
        // because the flag is true. Orders is cut to its last 3 characters, ers, by the maximum of
        // 3. asha is padded on the left to 6 because the flag is false.
        PatternLayout layout = new PatternLayout(new LevelPatternFormatter(new FormatInformation(6, 10, true)),
                new LiteralPatternFormatter("|"), new TagPatternFormatter(new FormatInformation(0, 3, false)),
                new LiteralPatternFormatter("|"), new UsernamePatternFormatter(new FormatInformation(6, 10, false)));
        assertEquals("WARN  |ers|  asha", layout.format(event));
    }
}
