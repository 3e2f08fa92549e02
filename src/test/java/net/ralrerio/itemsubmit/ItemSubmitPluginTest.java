/*
 * Runs the ItemSubmit plug-in end to end through host.ServerConsole. Each test may first seed
 * config.yml or data.yml in a temporary plugins folder, then passes console lines to run. run
 * feeds those lines one at a time and collects everything the console and the senders print, as a
 * list of lines. Assertions check those lines and the YAML files on disk. The console disables the
 * plug-in when it reaches stop or runs out of lines, so a file read after run shows what the
 * plug-in left there on disable.
 */
package net.ralrerio.itemsubmit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import host.ServerConsole;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in through the console, as the program does, and types lines to it. */
class ItemSubmitPluginTest {

    /**
     * Printed for /itemsubmit with no argument, with an unknown subcommand, or for reload with an
     * extra argument, as missingOrExtraArgumentsShowUsage checks.
     */
    private static final String USAGE = "[console] §cUsage: /itemsubmit <reload|open|close|set|clear|clearall>";

    /**
     * A fresh folder for each test stands for the server's plugins folder; the plug-in's files sit
     * in its ItemSubmit subfolder, which write and read resolve.
     */
    @TempDir
    Path plugins;

    @Test
    void enableWritesItsFilesAndStopSavesData() throws Exception {
        // The Runnable deletes data.yml after the plug-in has loaded it, so finding an empty
        // players map afterwards shows that stop saved the data. The console loop ends at stop, so
        // the open command after it is never read and prints nothing.
        final List<String> out = run("join alice", "console /itemsubmit", "papi alice %itemsubmit_item%",
                (Runnable) () -> write("data.yml", null), "stop", "console /itemsubmit open");
        assertEquals(List.of(USAGE, "grass_block"), out);
        assertTrue(read("config.yml").contains("item: GRASS_BLOCK"));
        assertTrue(read("config.yml").contains("format: 'Top %position% user: %name% with score %amount%'"));
        assertEquals("players: {}\n", read("data.yml"));
    }

    @Test
    void submitTakesEveryStackOfTheItemAndAddsToTheTotal() throws Exception {
        write("data.yml", "players:\n  alice: 6\n");
        final List<String> out = run("join alice", "give alice grass_block 64", "give alice dirt 5",
                "give alice grass_block 10", "console /itemsubmit open", "alice /submit", "alice /submit");
        // alice starts at 6. The grass_block stacks of 64 and 10 make 74 submitted, and 6 + 74 =
        // 80, while the dirt stack is left alone. out.get(0) is the open message, and the second
        // /submit finds no grass block left.
        assertEquals("[alice] §aSubmitted §e74 §agrass block§a. Your total: §e80", out.get(1));
        assertEquals("[alice] §cYou do not have any §egrass block§c to submit.", out.get(2));
        assertEquals("players:\n  alice: 80\n", read("data.yml"));
    }

    @Test
    void openStartCloseAndEndSwitchSubmissions() throws Exception {
        // start and end answer with the same messages as open and close, and %itemsubmit_isopen%
        // follows each switch.
        final List<String> out = run("join bob", "console /itemsubmit start", "papi bob %itemsubmit_isopen%",
                "console /itemsubmit end", "papi bob %itemsubmit_isopen%", "console /itemsubmit open", "console /itemsubmit close");
        assertEquals(List.of("[console] §aItem submissions are now open.", "true", "[console] §cItem submissions are now closed.",
                "false", "[console] §aItem submissions are now open.", "[console] §cItem submissions are now closed."), out);
    }

    @Test
    void setSavesTheItemInConfig() throws Exception {
        // The material is typed in mixed case, stored upper case in config.yml and shown lower
        // case.
        final List<String> out = run("join a", "console /itemsubmit set Diamond", "papi a %itemsubmit_item%");
        assertEquals(List.of("[console] §aSubmit item set to §ediamond§a.", "diamond"), out);
        assertTrue(read("config.yml").contains("item: DIAMOND"));
    }

    @Test
    void clearDropsOnePlayersTotal() throws Exception {
        write("data.yml", "players:\n  alice: 5\n  bob: 7\n");
        assertEquals(List.of("[console] §aCleared ItemSubmit total for §ealice§a."), run("console /itemsubmit clear alice"));
        assertEquals("players:\n  bob: 7\n", read("data.yml"));
    }

    @Test
    void clearallDropsEveryTotal() throws Exception {
        write("data.yml", "players:\n  alice: 5\n  bob: 7\n");
        assertEquals(List.of("[console] §aCleared all ItemSubmit player totals."), run("console /itemsubmit clearall"));
        assertEquals("players: {}\n", read("data.yml"));
    }

    @Test
    void reloadReadsConfigAndDataAgain() throws Exception {
        // The Runnable rewrites both files after the plug-in has loaded them. The first papi
        // therefore still shows the defaults, and only reload brings in DIAMOND and a's total of
        // 3.
        final List<String> out = run("join a", (Runnable) () -> {
            write("config.yml", "item: DIAMOND\nplaceholders:\n  update-interval-seconds: 5\n");
            write("data.yml", "players:\n  a: 3\n");
        }, "papi a %itemsubmit_item% %itemsubmit_total%", "console /itemsubmit reload", "papi a %itemsubmit_item% %itemsubmit_total%");
        assertEquals(List.of("grass_block 0", "[console] §aItemSubmit config/data reloaded.", "diamond 3"), out);
        // The update-interval-seconds key that the Runnable wrote is gone from config.yml by the
        // end of the run, so the plug-in's own writes do not keep it.
        assertFalse(read("config.yml").contains("update-interval-seconds"));
    }

    @Test
    void tabCompletesSubcommandsMaterialsAndStoredNames() throws Exception {
        write("data.yml", "players:\n  alice: 5\n  Bob: 7\n");
        // Each tab line prints its suggestions joined by spaces. Subcommands must start with cl.
        // Materials beginning diamond_ come in the enum's order. Stored names match without regard
        // to case, so b finds Bob. wat finds water_bucket but not WATER, which is no item.
        assertEquals(List.of("close clear clearall", "diamond_ore diamond_sword diamond_pickaxe", "Bob", "water_bucket"),
                run("tab console /itemsubmit cl", "tab console /itemsubmit set diamond_", "tab console /itemsubmit clear b",
                        "tab console /itemsubmit set wat"));
    }

    @Test
    void placeholdersShowTotalsStateAndItem() throws Exception {
        write("data.yml", "players:\n  alice: 30\n  bob: 50\n");
        // alice's 30 against bob's 50 ranks her 2, and the server total is 30 + 50 = 80.
        // Submissions start closed, and the item defaults to grass_block.
        assertEquals(List.of("30 2 80 false grass_block"), run("join alice",
                "papi alice %itemsubmit_total% %itemsubmit_rank% %itemsubmit_servertotal% %itemsubmit_isopen% %itemsubmit_item%"));
    }

    @Test
    void leaderboardPlaceholdersShowPositions() throws Exception {
        write("data.yml", "players:\n  alice: 30\n  bob: 50\n");
        // formatted_2 fills the config's format with position 2, alice and 30.
        assertEquals(List.of("bob 50 Top 2 user: alice with score 30"), run("join alice",
                "papi alice %itemsubmit_top_1_name% %itemsubmit_top_1_amount% %itemsubmit_formatted_2%"));
    }

    @Test
    void leaderboardOrdersByAmountThenNameAndSkipsEmptyTotals() throws Exception {
        write("data.yml", "players:\n  Bob: 10\n  dave: -5\n  alice: 10\n  carol: 0\n  eve: 20\n");
        // Bob and alice tie at 10 and alice comes first, so ties go by name without regard to
        // case; eve's 20 leads. carol's 0 and dave's -5 are left out of the board and the server
        // total, 20 + 10 + 10 = 40. dave still shows -5 with rank 0, zed has no entry and gets 0
        // and 0, and alice ranks 2.
        assertEquals(List.of("eve alice Bob [] 40", "-5 0", "0 0", "2"), run("join dave", "join zed", "join alice",
                "papi dave %itemsubmit_top_1_name% %itemsubmit_top_2_name% %itemsubmit_top_3_name% [%itemsubmit_top_4_name%] %itemsubmit_servertotal%",
                "papi dave %itemsubmit_total% %itemsubmit_rank%", "papi zed %itemsubmit_total% %itemsubmit_rank%",
                "papi alice %itemsubmit_rank%"));
    }

    @Test
    void badOrPastTheEndPositionsAndUnknownKeys() throws Exception {
        write("data.yml", "players:\n  bob: 10\n");
        // The six bracketed keys are formatted_0, formatted_abc, top_x_name, formatted_2 past the
        // only entry, and then top_2_name and top_2_amount. They give empty text, except
        // formatted_2, which gives -. An unknown key and top_1 with no field stay as typed. The
        // key ignores case, so TOP_1_NAME gives bob.
        assertEquals(List.of("[][][][-][][] %itemsubmit_unknown% %itemsubmit_top_1% bob"), run("join bob",
                "papi bob [%itemsubmit_formatted_0%][%itemsubmit_formatted_abc%][%itemsubmit_top_x_name%]"
                        + "[%itemsubmit_formatted_2%][%itemsubmit_top_2_name%][%itemsubmit_top_2_amount%]"
                        + " %itemsubmit_unknown% %itemsubmit_top_1% %itemsubmit_TOP_1_NAME%"));
    }

    @Test
    void playersWhoAreNotOpMaySubmitButNotRunTheEvent() throws Exception {
        // pat joins without op, so open is refused, while /submit is allowed and fails only
        // because submissions are closed.
        assertEquals(List.of("[pat] §cYou do not have permission to use this command.", "[pat] §cSubmissions are currently closed."),
                run("join pat", "pat /itemsubmit open", "pat /submit"));
    }

    @Test
    void missingOrExtraArgumentsShowUsage() throws Exception {
        // set and clear with no argument print their own usage lines rather than the general one.
        assertEquals(List.of(USAGE, "[console] §cUsage: /itemsubmit set <material>", "[console] §cUsage: /itemsubmit clear <player>",
                USAGE, USAGE), run("console /itemsubmit", "console /itemsubmit set", "console /itemsubmit clear",
                "console /itemsubmit reload x", "console /itemsubmit foo"));
    }

    @Test
    void submitRefusesTheConsoleAndClosedOrEmptyHands() throws Exception {
        // The console is refused /submit whether or not submissions are open. al holds only dirt,
        // so after opening he still has nothing to submit.
        assertEquals(List.of("[console] §cOnly players can use this command.", "[al] §cSubmissions are currently closed.",
                "[console] §aItem submissions are now open.", "[al] §cYou do not have any §egrass block§c to submit."),
                run("console /submit", "join al", "give al dirt 1", "al /submit", "console /itemsubmit open", "al /submit"));
    }

    @Test
    void unknownAndBlockOnlyMaterialsAreRefused() throws Exception {
        write("config.yml", "item: NOPE\n");
        // config.yml names an unknown item, and the last papi shows the plug-in falling back to
        // grass_block. set refuses both a name Material does not know and WATER, which is no item.
        assertEquals(List.of("[console] §cInvalid item material: §enope§c.", "[console] §cInvalid item material: §ewater§c.",
                "grass_block"), run("join a", "console /itemsubmit set nope", "console /itemsubmit set water", "papi a %itemsubmit_item%"));
    }

    @Test
    void setSuggestionsStopAtFifty() throws Exception {
        // The trailing space becomes an empty last argument, which each of the 70 item materials
        // matches, so the count shows the list is cut at fifty.
        assertEquals(50, run("tab console /itemsubmit set ").get(0).split(" ").length);
    }

    @Test
    void disabledPlaceholdersStayUnresolved() throws Exception {
        write("config.yml", "placeholders:\n  enabled: false\n");
        // With placeholders.enabled false, nothing answers the itemsubmit identifier, so
        // PlaceholderAPI leaves the text as typed.
        assertEquals(List.of("%itemsubmit_item%"), run("join a", "papi a %itemsubmit_item%"));
    }

    /** Types the lines to the console; a Runnable among them runs when the console reads that far. */
    private List<String> run(final Object... steps) throws Exception {
        final Iterator<Object> next = List.of(steps).iterator();
        // readLine hands out the String steps in order and runs each Runnable it passes on the
        // way. A Runnable therefore acts after the lines before it have been handled and before
        // the next line is read. Returning null ends the console loop once the steps run out.
        final BufferedReader in = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                while (next.hasNext()) {
                    final Object step = next.next();
                    if (step instanceof String line) {
                        return line;
                    }
                    ((Runnable) step).run();
                }
                return null;
            }
        };
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Output is read only after run returns, which is after onDisable, so messages printed
        // while disabling are included.
        ServerConsole.run(plugins.toFile(), in, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // lines() drops the final empty piece after the last line break, so each println becomes
        // exactly one list entry.
        return bytes.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** Writes a file of the plug-in's data folder; null deletes it. */
    private void write(final String name, final String text) {
        try {
            final Path file = plugins.resolve("ItemSubmit").resolve(name);
            // Creating the folder lets a test seed files before the plug-in has ever made its data
            // folder.
            Files.createDirectories(file.getParent());
            // Files.delete throws NoSuchFileException when the file is absent, and that surfaces
            // here as an UncheckedIOException.
            if (text == null) {
                Files.delete(file);
            } else {
                Files.writeString(file, text);
            }
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private String read(final String name) throws IOException {
        return Files.readString(plugins.resolve("ItemSubmit").resolve(name));
    }
}
