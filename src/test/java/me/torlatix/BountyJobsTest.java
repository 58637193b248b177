/*
 * Drives the whole plug-in through StandInServer. Each test feeds lines such as "join Alice", "as
 * Bob bounty info", "kill Alice Bob", "tp", "wait" or "quit" to server.handle. It then asserts on
 * substrings of the printed lines gathered in out and on the data.yml left under the temporary
 * folder. A fresh server is enabled before every test and disabled after it, and a test may call
 * stop and start itself to act as a restart over the same files.
 */
package me.torlatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each job as an admin runs it: lines into the stand-in server's console, and what it prints. */
class BountyJobsTest {
    @TempDir
    File root;
    /**
     * A CopyOnWriteArrayList, so lines added from another thread while a test reads out do not
     * break its iteration.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // root is a new @TempDir for each test, so every test begins with no plug-in files on
        // disk.
        server = new StandInServer(root, out::add);
        server.enable();
    }

    @AfterEach
    void stop() {
        server.disable();
    }

    /** The checks after it see only what these lines printed. */
    private void run(String... lines) {
        out.clear();
        for (String line : lines) {
            server.handle(line);
        }
    }

    private long count(String text) {
        return out.stream().filter(line -> line.contains(text)).count();
    }

    private boolean printed(String text) {
        return count(text) > 0;
    }

    private void assertPrinted(String... texts) {
        for (String text : texts) {
            assertTrue(printed(text), text + " in " + out);
        }
    }

    private File file(String name) {
        return new File(root, "plugins/ZackBounty/" + name);
    }

    private void edit(String name, String path, Object value) throws IOException {
        // The file is read, changed at one path and rewritten, and the running plug-in sees config
        // changes only after a reload or restart.
        FileConfiguration configuration = YamlConfiguration.loadConfiguration(file(name));
        configuration.set(path, value);
        configuration.save(file(name));
    }

    private void configure(String path, Object value) throws IOException {
        edit("config.yml", path, value);
        run("bounty reload");
    }

    private FileConfiguration data() {
        return YamlConfiguration.loadConfiguration(file("data.yml"));
    }

    @Test
    void restartRestoresTheRunningBountyWithItsTimeLeft() throws Exception {
        // Enabling alone must have copied both default files out of the jar.
        assertTrue(file("config.yml").isFile() && file("messages.yml").isFile());
        run("join Alice", "bounty start Alice 10m");
        // stop and start build a new plug-in instance, so Alice's bounty can only come back from
        // the saved data.
        stop();
        start();
        run("join Alice");
        // A few milliseconds pass, so 9m 59s remain, and formatMillis drops the part below a
        // second, so "9m" is what both lines must show.
        assertPrinted("Alice> [boss bar shown] Bounty on Alice 9m", "Alice> Time left: 9m");
    }

    @Test
    void startDropsPassedOrBadSavedBounties() throws Exception {
        run("join Alice", "bounty start Alice 10m");
        stop();
        // A deadline 1 ms after the epoch has long passed, so the saved bounty must not be
        // restored.
        edit("data.yml", "deadline-epoch-millis", 1L);
        start();
        assertFalse(printed("Restored") || data().getBoolean("active"));
        stop();
        edit("data.yml", "active", true);
        edit("data.yml", "target-id", "not-an-id");
        start();
        assertPrinted("[WARNING] [ZackBounty] Ignoring invalid saved bounty data");
        // After the warning only the active key is left, so the invalid fields were cleared from
        // data.yml.
        assertEquals(List.of("active"), List.copyOf(data().getKeys(false)));
    }

    @Test
    void startAnnouncesTheBountyOrSaysWhyNot() {
        // Alice joins with op, which later lets her pass the admin check. Each refused line then
        // fails one check in turn: permission, missing duration, unknown player, and the abc, zero
        // and trailing-word durations.
        run("join Alice op", "join Bob", "as Bob bounty start Alice 10m", "bounty start Alice",
                "bounty start Carl 10m", "bounty start Alice abc", "bounty start Alice 0s", "bounty start Alice 1h x");
        assertPrinted("Bob> [Bounty] You do not have permission", "CONSOLE> [Bounty] Usage: /bounty start <player>",
                "named Carl.", "Invalid duration: abc.", "Invalid duration: 0s.", "Invalid duration: 1h x.");
        assertFalse(printed("A bounty is on"));
        run("bounty start Alice 10m", "as Alice bounty start Bob 10m", "bounty start Bob 10m");
        assertPrinted("CONSOLE> [Bounty] A bounty is on Alice, set by CONSOLE, for ", "Bob> [title] Bounty! / Alice is wanted",
                "Bob> [sound] minecraft:entity.wither.spawn", "Bob> [Bounty] Alice is at 0 64 0 in world (OVERWORLD)",
                "Alice> [Bounty] A bounty is already running.");
        assertEquals(1, count("already running"));
    }

    @Test
    void removeEndsTheBounty() {
        // The second remove finds no bounty and must print the no-bounty line, and after removal
        // the compass points back to 0 64 0 rather than to Alice's 10 70 10.
        run("join Alice", "tp Alice world 10 70 10", "bounty start Alice 10m", "wait 1.1", "bounty remove", "bounty remove");
        assertPrinted("CONSOLE> [Bounty] The bounty on Alice was removed.", "Alice> [boss bar hidden]",
                "Alice> [compass] 0 64 0", "CONSOLE> [Bounty] There is no bounty running.");
        assertFalse(data().getBoolean("active"));
    }

    @Test
    void infoRendersTheLinesForTheReader() throws IOException {
        // Both refusals are checked before any bounty exists: Bob is told there is none, and the
        // console is not a player.
        run("join Bob", "as Bob bounty info", "bounty info");
        assertPrinted("Bob> [Bounty] There is no bounty running.", "CONSOLE> [Bounty] Only players can see");
        // The new line has %player_name% show the reader's own name through the PlaceholderAPI
        // stub, while %prefix% and %target% are filled by the plug-in.
        edit("messages.yml", "info.lines", List.of("%prefix%%target% is wanted, %player_name%"));
        run("bounty reload", "join Alice", "bounty start Alice 10m", "as Bob bounty info");
        assertPrinted("Bob> [Bounty] Alice is wanted, Bob");
    }

    @Test
    void reloadAfterTheDeadlineEndsTheBountyAsExpired() throws Exception {
        run("join Alice", "bounty start Alice 1s");
        // The sleep runs past the 1s deadline and only the reload follows, so the reload itself
        // must end the bounty as expired.
        Thread.sleep(1100);
        run("bounty reload");
        assertPrinted("The bounty on Alice has expired.", "CONSOLE> [Bounty] ZackBounty reloaded.");
        assertFalse(data().getBoolean("active"));
    }

    @Test
    void aKillClaimsTheBountyAndRunsTheRewards() {
        // kill takes the victim and then the killer. Bob's death to Alice is ignored because Bob
        // is no target, and only Alice's death to Bob claims the bounty.
        run("join Alice", "join Bob", "bounty start Alice 10m", "kill Bob Alice", "kill Alice Bob");
        assertEquals(1, count("CONSOLE> [Bounty] Bob claimed the bounty on Alice!"));
        assertPrinted("Alice> [title] Bounty claimed / Bob got Alice", "Bob> [sound] minecraft:ui.toast.challenge_complete",
                "CONSOLE> Unknown command: give Bob diamond 5");
    }

    @Test
    void deathsFollowTheConfig() throws IOException {
        // With the default settings, a death with no killer ends the bounty as expired rather than
        // claimed.
        run("join Alice", "bounty start Alice 10m", "kill Alice");
        assertPrinted("The bounty on Alice has expired.");
        configure("bounty.reward-environmental-deaths", true);
        run("bounty start Alice 10m", "kill Alice");
        assertPrinted("Unknown command: give Environment diamond 5");
        configure("rewards.enabled", false);
        run("join Bob", "bounty start Alice 10m", "kill Alice Bob");
        assertPrinted("Bob claimed the bounty on Alice!");
        assertFalse(printed("Unknown command"));
        configure("bounty.end-on-death", false);
        run("bounty start Alice 10m", "kill Alice Bob");
        // With end-on-death off, a kill neither claims the bounty nor ends it.
        assertFalse(printed("claimed") || !data().getBoolean("active"));
    }

    @Test
    void theTargetsLogoutPausesTheBountyUntilTheTargetIsBack() throws IOException {
        // Bob leaving changes nothing. Alice leaves with 1.99s of 2s left, which prints as 1s, and
        // wait 2.5 passes the old deadline without expiring the paused bounty.
        run("join Alice", "join Bob", "bounty start Alice 2s", "quit Bob", "quit Alice", "wait 2.5");
        assertEquals(1, count("CONSOLE> [Bounty] Alice logged out: the bounty is paused with 1s left."));
        assertFalse(printed("expired") || !data().getBoolean("paused"));
        run("join Alice");
        assertPrinted("CONSOLE> [Bounty] Alice is back: the bounty goes on with 1s left.");
        run("bounty remove");
        configure("bounty.end-on-logout", true);
        run("bounty start Alice 10m", "quit Alice");
        assertPrinted("CONSOLE> [Bounty] Alice logged out: the bounty has ended.");
    }

    @Test
    void aJoiningPlayerGetsTheBarTheCompassAndTheInfo() throws IOException {
        run("join Alice", "tp Alice world 10 70 10", "bounty start Alice 10m", "join Bob");
        assertPrinted("Bob> [boss bar shown] Bounty on Alice", "Bob> [compass] 10 70 10", "Bob> [Bounty] Bounty on Alice, set by");
        configure("bounty.send-info-on-join", false);
        run("join Carol");
        assertFalse(printed("Carol> [Bounty]"));
    }

    @Test
    void aWorldChangeRefreshesTheBarAndTheCompass() {
        run("join Bob", "tp Bob world_nether 5 40 5");
        assertPrinted("Bob> [compass] 0 32 0");
        run("join Alice", "tp Alice world 10 70 10", "bounty start Alice 10m", "tp Bob world 1 64 1");
        assertPrinted("Bob> [boss bar shown] Bounty on Alice", "Bob> [compass] 10 70 10");
    }

    @Test
    void theHeartbeatTracksTheTargetUntilTheDeadline() throws IOException {
        configure("announcements.interval", "2s");
        configure("action-bar.interval", "1s");
        run("join Alice", "join Bob", "join Carol", "tp Carol world_nether 1 40 1", "tp Alice world 10 70 10",
                "bounty start Alice 3s", "wait 2.5");
        assertPrinted("Bob> [compass] 10 70 10", "Bob> [action bar] Bounty on Alice: ");
        assertFalse(printed("Carol> [compass] 10 70 10"));
        assertEquals(2, count("Bob> [Bounty] Alice is at 10 70 10 in world (OVERWORLD)"));
        float progress = server.player("Bob").bossBars().iterator().next().progress();
        // With 0.5s of 3s left the bar reads 0.17, and with 1s left it reads 0.33, so the bounds
        // hold wherever the last update fell but fail if the bar stayed full.
        assertTrue(progress > 0.1F && progress < 0.5F, "progress " + progress);
        // wait 1.5 runs past the 3s deadline, so expiry must hide the bar and point the compass
        // back to 0 64 0.
        run("wait 1.5");
        assertPrinted("CONSOLE> [Bounty] The bounty on Alice has expired.", "Bob> [title] Bounty expired",
                "Bob> [boss bar hidden]", "Bob> [compass] 0 64 0");
        assertFalse(data().getBoolean("active"));
    }

    @Test
    void theWebhookPostsWhenOnAndOnlyThen() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, and the handler queues each request body and
        // answers 204 with no body.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            configure("discord.webhook-url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/");
            run("join Alice", "bounty start Alice 10m", "bounty remove");
            configure("discord.enabled", true);
            run("bounty start Alice 10m", "kill Alice");
            // The three posts leave at once, so they may come in any order.
            String received = posts.poll(5, TimeUnit.SECONDS) + posts.poll(5, TimeUnit.SECONDS) + posts.poll(5, TimeUnit.SECONDS);
            assertTrue(received.contains("{\"content\":\"A bounty is on Alice, set by CONSOLE") && received.contains("Alice is at 0 64 0")
                    && received.contains("{\"content\":\"The bounty on Alice has expired.\"}"), received);
        } finally {
            receiver.stop(0);
        }
    }
}
