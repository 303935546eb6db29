/*
 * Drives the in-game menu that the left soft key (-6) opens. It has six items during an ordinary
 * line and four while a choice list shows. Items are counted from the top: 56 moves one item on,
 * and 50 moves one back, wrapping from the first to the last. 53 chooses the item. Menu state is
 * private, so it is read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {
    /**
     * The field is looked up on each call, so it follows whatever gameplayScreen the canvas holds
     * at that moment.
     */
    private static Object field(String name) throws Exception {
        return Phone.field(Phone.canvas().gameplayScreen, name);
    }

    private static int menuLength() throws Exception {
        return ((String[]) field("menuItems")).length;
    }

    @Test
    public void sixItemMenuContinuesShowsHelpRestartsAndReturnsToMainMenu() throws Exception {
        final GameCanvas canvas = Phone.canvas();
        PuzzleScreen screen = Phone.play("2", 70);
        Phone.press(53);
        Phone.typed();
        Phone.press(-6);
        assertTrue((Boolean) field("menuVisible"));
        assertEquals(6, menuLength());
        Phone.press(53); // 继续游戏
        assertFalse((Boolean) field("menuVisible"));

        Phone.press(-6, 56, 53); // 游戏说明
        assertTrue(screen.helpVisible);
        Phone.press(-7);
        assertFalse(screen.helpVisible);

        Phone.press(-6, 56, 56, 56, 56, 53); // 重新开始
        // Restarting reloads chapter 1, so the wait comes before records and charPos are read. The
        // restart seeds segment 10 at its start (charPos 0).
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertEquals("1", PuzzleScreen.chapter);
        assertEquals(10, Integer.parseInt(PuzzleScreen.records[0][0]));
        assertEquals(0, screen.charPos);
        Phone.press(-6); // at 开 始 the soft key plays the first line
        assertEquals("深夜，雨下个不停。我刚回到家，客厅的电话就响了。", Phone.typed());

        Phone.press(-6, 50, 53); // 回主选单
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertSame(canvas.titleScreen, canvas.currentScreen);
    }

    @Test
    public void duringAChoiceListTheMenuHasFourItemsAndLeavesTheListBehind() throws Exception {
        final GameCanvas canvas = Phone.canvas();
        PuzzleScreen screen = Phone.playToChoiceList();
        Phone.press(-6);
        assertEquals(4, menuLength());
        Phone.press(50, 53); // 回主选单
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertSame(canvas.titleScreen, canvas.currentScreen);

        Phone.mainMenu();
        Phone.press(53); // 新的游戏 starts at 开 始, not in the old list
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertFalse((Boolean) field("listMode"));
        // Segment 10 shows that 新的游戏 reset the segment the choice list had reached (30).
        assertEquals(10, screen.segmentNumber);
    }
}
