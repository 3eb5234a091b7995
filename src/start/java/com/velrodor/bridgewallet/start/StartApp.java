/*
 * Runs a step file through Host as a single Robolectric test and prints a transcript: each
 * non-blank line is echoed, followed by the messages the bridge sent in response. A step that
 * throws is reported with its line number, and the run goes on with the next line. The Host is
 * closed in finally, so the app and the EventBus subscriptions are released even when the file
 * cannot be read to the end.
 */
package com.velrodor.bridgewallet.start;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, driven by a file of JSON lines (-Dsteps=FILE). Each
 * line is a call that the page posts through the bridge, or a host step; each is echoed after "> ",
 * followed by every message the bridge sent the page, one JSON line each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("steps")));
        Host host = new Host();
        try {
            // Counting from 1 over every line, blank ones included, makes the number in an error
            // match the file's line.
            for (int number = 1; number <= lines.size(); number++) {
                String line = lines.get(number - 1).trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                try {
                    // org.json's lenient parser also accepts single quotes and unquoted keys in
                    // step lines.
                    for (JSONObject message : host.step(new JSONObject(line))) System.out.println(message);
                } catch (Exception e) {
                    System.out.println("! step " + number + " not run: " + e);
                }
            }
        } finally {
            host.close();
        }
    }
}
