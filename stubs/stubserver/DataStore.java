// Part of the server stand-ins (stubs/stubserver): the data they answer from and store to, kept as
// JSON files in one folder.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

final class DataStore {

    private final File dir;

    DataStore(File dir) {
        this.dir = dir;
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** The JSON in the file, or the fallback when there is no such file. */
    synchronized JsonElement read(String name, String fallback) throws IOException {
        File file = file(name);
        String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : fallback;
        return JsonParser.parseString(text);
    }

    synchronized void write(String name, JsonElement json) throws IOException {
        File file = file(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds one record as a line of the file under received/. */
    synchronized void append(String name, JsonObject record) throws IOException {
        append(name, (record.toString() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    synchronized void append(String name, byte[] data) throws IOException {
        File file = file("received/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
