/*
 * Saves and loads progress through the in-game menu and the main menu. It checks both the record
 * written to the "store" record store and what plays after a load. The image server runs for the
 * whole class because a saved line names the background and overlay it shows. The fields of the
 * record are pinned here in the order the game writes them: chapter, segment, offset, background,
 * overlay.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    private static HttpServer server;

    @BeforeClass
    public static void startImageServer() throws Exception {
        server = Phone.startImageServer();
    }

    @AfterClass
    public static void stopImageServer() {
        server.stop(0);
    }

    /**
     * Opens the store without creating it, so calling this before any save throws
     * RecordStoreNotFoundException. Record 1 is read as five UTF strings in order, and a shorter
     * record throws EOFException.
     */
    private static String[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("store", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        String[] record = {in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()};
        store.closeRecordStore();
        return record;
    }

    /** Where a line starts in the body of the given segment of the chapter loaded now. */
    private static String offsetOf(String segment, String line) {
        // Segment numbers are compared as ints, not strings. The result is indexOf as a string, so
        // a segment's first line gives "0" and a line not in that body gives "-1".
        for (int i = 0; i < PuzzleScreen.records.length; i++) {
            if (Integer.parseInt(PuzzleScreen.records[i][0]) == Integer.parseInt(segment)) {
                return String.valueOf(PuzzleScreen.records[i][1].indexOf(line));
            }
        }
        throw new AssertionError("no segment " + segment);
    }

    /**
     * Expects saveStatus 2 right after the keys, then waits up to 4 s for it to return to 0, so
     * the test continues with no save notice pending.
     */
    private static void saveFromMenu(int... keysToSave) throws Exception {
        final PuzzleScreen screen = Phone.canvas().gameplayScreen;
        Phone.press(keysToSave);
        assertEquals((byte) 2, Phone.field(screen, "saveStatus")); // 保存成功
        Phone.waitUntil(4000, () -> ((Byte) Phone.field(screen, "saveStatus")).byteValue() == 0);
    }

    @Test
    public void loadWithNothingSavedStartsChapterOneAtSegmentTen() throws Exception {
        try {
            // Deleting the store makes the load find nothing. The catch covers a run in which no
            // test has saved yet.
            RecordStore.deleteRecordStore("store");
        } catch (RecordStoreNotFoundException nothingSaved) {
        }
        final GameCanvas canvas = Phone.canvas();
        // Entering chapter 2 first lets the asserts below show that the load replaced chapter,
        // segment and charPos rather than keeping them.
        Phone.play("2", 70);
        Phone.press(53);
        Phone.typed();
        Phone.press(-6, 50, 53); // 回主选单
        Phone.mainMenu();
        // 54 moves the main menu one item on, so index 1 is chosen.
        Phone.press(54, 53); // 读取进度
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertEquals("1", PuzzleScreen.chapter);
        assertEquals(10, canvas.gameplayScreen.segmentNumber);
        assertEquals(0, canvas.gameplayScreen.charPos); // 开 始
    }

    @Test
    public void saveInGameThenLoadFromMainMenuAndFromTheGameReplaysTheSavedLine() throws Exception {
        final GameCanvas canvas = Phone.canvas();
        final PuzzleScreen screen = Phone.play("2", 70);
        Phone.press(53);
        Phone.typed();
        Phone.press(53);
        String saved = Phone.typed();
        // Two presses of 56 pick index 2 of the six items. The line on screen is the second of
        // segment 70, since two 53 presses were made.
        saveFromMenu(-6, 56, 56, 53); // 存储游戏
        // offsetOf runs after the save, while chapter 2 is still loaded, so it measures the same
        // body the game saved from.
        assertArrayEquals(new String[] {"2", "70", offsetOf("70", saved), "ju.png", "ren.png"}, savedRecord());

        Phone.press(-6, 50, 53); // 回主选单
        Phone.mainMenu();
        Phone.press(54, 53); // 读取进度
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertEquals(saved, Phone.typed());
        // The background is fetched by name from the server after the load, so it is polled for.
        Phone.waitUntil(5000, () -> screen.backgroundImage != null);
        assertNotNull(Phone.field(screen, "overlayImage"));

        Phone.press(53);
        Phone.typed();
        // Index 3 reloads the same record after the story has moved on a line, so the saved line
        // plays again, not the current one.
        Phone.press(-6, 56, 56, 56, 53); // 读取档案
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertEquals(saved, Phone.typed());
        assertEquals("ju.png", screen.imageName);
    }

    @Test
    public void saveDuringAChoiceListKeepsTheListLineAndNoOverlay() throws Exception {
        Phone.playToChoiceList();
        assertTrue((Boolean) Phone.field(Phone.canvas().gameplayScreen, "listMode"));
        saveFromMenu(-6, 56, 56, 53); // 存储游戏 in the four-item menu
        // The offset is that of the /b line. With no overlay showing, the fifth field is written
        // as "0".
        assertArrayEquals(new String[] {"1", "30", offsetOf("30", "/b"), "hu.png", "0"}, savedRecord());
        Phone.press(-6, 50, 53); // 回主选单
    }

    @Test
    public void saveAfterSteppingBackStoresTheLineOnScreen() throws Exception {
        // Segment 370 is entered at charPos 0. After two lines and a step back with 0, the first
        // line shows again, so the saved offset is that line's start in the body, 0.
        Phone.play("1", 370);
        Phone.press(53);
        String first = Phone.typed();
        Phone.press(53);
        Phone.typed();
        Phone.press(48);
        assertEquals(first, Phone.typed());
        saveFromMenu(-6, 56, 56, 53); // 存储游戏
        assertEquals("0", savedRecord()[2]);
    }

    @Test
    public void aSaveThatFailsLeavesTheKeysWorking() throws Exception {
        PuzzleScreen screen = Phone.play("2", 70);
        Phone.press(53);
        Phone.typed();
        screen.imageName = null; // no background named yet, so writing the save fails
        Phone.press(-6, 56, 56, 53); // 存储游戏
        // Unlike a successful save, the status stays 0, the value saveFromMenu waits for before
        // going on.
        assertEquals((byte) 0, Phone.field(screen, "saveStatus"));
    }
}
