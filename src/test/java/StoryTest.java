/*
 * Plays the story script with key 53 and checks what each kind of line does: images, waits,
 * frame-delay changes, falling into the next segment, and choice lists. It also covers riddles
 * answered in a Form, stepping back with 48, the next chapter and the ending. Each test seeds its
 * own chapter and segment through Phone.play, because the MIDlet and its statics carry over
 * between tests. typed() is called between presses so that 53 advances a line rather than
 * finishing the typing of the current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class StoryTest {
    private static Object field(String name) throws Exception {
        return Phone.field(Phone.canvas().gameplayScreen, name);
    }

    @Test
    public void newGameLoadsThenPlaysLinesAndRunsTheirCommands() throws Exception {
        final GameCanvas canvas = Phone.canvas();
        Phone.mainMenu();
        long start = System.currentTimeMillis();
        Phone.press(53);
        // loading must already be set when press returns, so the load starts during the key
        // handling. The elapsed time is measured from before the press and must exceed 10 s.
        assertTrue(canvas.loading);
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertTrue(System.currentTimeMillis() - start > 10000);
        PuzzleScreen screen = canvas.gameplayScreen;
        assertEquals(0, screen.charPos); // 开 始
        assertEquals(10, Integer.parseInt(PuzzleScreen.records[0][0]));
        assertEquals(-1, canvas.loadTextFile("1").indexOf('\0'));

        // The first 53 at 开 始 sets the background and starts a transition before the line is
        // typed, so all three can be checked straight after the press.
        Phone.press(53);
        assertEquals("ke.png", screen.imageName);
        assertNotNull(screen.backgroundImage);
        assertTrue(screen.showingTransition);
        assertEquals("深夜，雨下个不停。我刚回到家，客厅的电话就响了。", Phone.typed());

        start = System.currentTimeMillis();
        // press returns only after the event thread has handled the key, so a wait inside the
        // handling shows up in the measured time.
        Phone.press(53); // /w 5, then the next line starts typing
        assertTrue(System.currentTimeMillis() - start >= 500);
        // The next line starts typing by itself after the wait, so typingDone goes false without
        // another press.
        Phone.waitUntil(1000, () -> !((Boolean) field("typingDone")).booleanValue());
        Phone.press(53); // finishes the typing
        // A 53 while typing jumps typeIndex to the full length. typeIndex is a byte, hence the
        // cast.
        assertEquals((byte) "“喂？是谁？”听筒里只传来沙沙的电流声。".length(), field("typeIndex"));
        // The typed text is unchanged because the press was ignored. The sleep below lets the
        // following 53 count.
        Phone.press(53); // within a second of that: ignored
        assertEquals("“喂？是谁？”听筒里只传来沙沙的电流声。", field("typedText"));
        Thread.sleep(1000);

        Phone.press(53);
        // While this line's overlay shows, frameDelay is 300. By the next line it is back to 100,
        // and press sleeps frameDelay + 50 after each key.
        assertNotNull(field("overlayImage"));
        assertEquals(300, GameCanvas.frameDelay);
        Phone.typed();
        Phone.press(53);
        assertEquals(100, GameCanvas.frameDelay);
        assertEquals("对方说完谜语，就挂断了电话。", Phone.typed());
        Phone.press(53); // /iz ends segment 10 and falls through to 20
        // The fall-through into segment 20 also cleared the overlay.
        assertNull(field("overlayImage"));
        assertEquals(20, screen.segmentNumber);
        assertEquals("这个字到底是什么呢？", Phone.typed());
    }

    @Test
    public void choiceListMovesWrapsAndPlaysTheChosenSegment() throws Exception {
        PuzzleScreen screen = Phone.playToChoiceList();
        assertTrue((Boolean) field("listMode"));
        Phone.press(50);
        assertEquals((byte) 1, field("selectedOption"));
        Phone.press(-2);
        assertEquals((byte) 0, field("selectedOption"));
        // 56 then 53 chooses an option, and play jumps to that option's segment, 50.
        Phone.press(56, 53);
        assertEquals(50, screen.segmentNumber);
        assertEquals("我拨通了报警电话。警察赶到后，在湖底发现了一具尸体。", Phone.typed());
        Phone.press(48); // the chosen segment's first line: nothing to go back to
        assertEquals("我拨通了报警电话。警察赶到后，在湖底发现了一具尸体。", Phone.typed());
    }

    @Test
    public void riddleAsksAgainWhenEmptyAndBranchesOnTheAnswer() throws Exception {
        // Segment 20 reaches its /h line on the second 53. The riddle is a Form put on the
        // Display, and commands reach it through DisplayAccess, as a soft-key choice would.
        PuzzleScreen screen = Phone.play("1", 20);
        final Display display = Display.getDisplay(Phone.midlet());
        DisplayAccess access = MIDletBridge.getMIDletAccess(Phone.midlet()).getDisplayAccess();
        Phone.press(53);
        Phone.typed();
        Phone.press(53); // /h
        Phone.waitUntil(5000, () -> display.getCurrent() instanceof Form);
        final Form form = (Form) display.getCurrent();
        assertEquals("请输入：", form.getTitle());
        Command ok = (Command) field("okCommand");

        // OK on an empty field shows an Alert and then returns to the same Form, with the segment
        // still 20.
        access.commandAction(ok, form);
        Phone.waitUntil(5000, () -> display.getCurrent() instanceof Alert);
        assertEquals("请输入您猜的谜底", ((Alert) display.getCurrent()).getString());
        assertEquals(20, screen.segmentNumber);
        Phone.waitUntil(5000, () -> display.getCurrent() == form);

        // riddleCommand shows the riddle text in an Alert, then returns to the Form.
        access.commandAction((Command) field("riddleCommand"), form);
        Phone.waitUntil(5000, () -> display.getCurrent() instanceof Alert);
        assertEquals("左边加一是一千，右边加一是一百，兄弟排行他最大，人人都要尊敬他", ((Alert) display.getCurrent()).getString());
        Phone.waitUntil(5000, () -> display.getCurrent() == form);

        ((TextField) form.get(0)).setString(" 伯 ");
        access.commandAction(ok, form);
        Phone.waitUntil(5000, () -> display.getCurrent() == Phone.canvas());
        assertEquals(370, screen.segmentNumber);
        assertEquals("我在纸上写下一个“伯”字，电话又响了。", Phone.typed());
        Phone.press(53);
        Phone.typed();
        // Stepping back with 0 stays inside segment 370 and replays its first line.
        Phone.press(48);
        assertEquals("我在纸上写下一个“伯”字，电话又响了。", Phone.typed());

        ((TextField) form.get(0)).setString("百");
        access.commandAction(ok, form);
        assertEquals(380, screen.segmentNumber);
        assertEquals("我想了很久，还是猜不出来，电话又响了。", Phone.typed());
    }

    @Test
    public void zeroStepsBackOneLineEvenAfterTheStoryWasLeftMidSegment() throws Exception {
        // One line is played, then segment 70 is entered afresh. After three lines, two presses of
        // 0 must go back exactly one line each, and 53 then goes forward to the second line again.
        Phone.play("2", 70);
        Phone.press(53);
        Phone.typed();
        Phone.play("2", 70);
        for (int i = 0; i < 3; i++) {
            Phone.press(53);
            Phone.typed();
        }
        Phone.press(48);
        assertEquals("照片上的人，戴着一个一样的蝴蝶面具。", Phone.typed());
        Phone.press(48);
        assertEquals("第二天，我在警局看到了死者生前的照片。", Phone.typed());
        Phone.press(53);
        assertEquals("照片上的人，戴着一个一样的蝴蝶面具。", Phone.typed());
    }

    @Test
    public void nextChapterLoadsAndPlayGoesOnThere() throws Exception {
        final GameCanvas canvas = Phone.canvas();
        PuzzleScreen screen = Phone.play("1", 60);
        Phone.press(53);
        Phone.typed();
        // /N2 starts loading chapter 2 during the key handling. Its records then begin at segment
        // 70, whose first 53 shows background ju.png.
        Phone.press(53); // /N2
        assertTrue(canvas.loading);
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertEquals("2", PuzzleScreen.chapter);
        assertEquals(70, Integer.parseInt(PuzzleScreen.records[0][0]));
        Phone.press(53);
        assertEquals("ju.png", screen.imageName);
        assertEquals("第二天，我在警局看到了死者生前的照片。", Phone.typed());
    }

    @Test
    public void endClosesTheStoryAndTheNextKeyReturnsToTheMainMenu() throws Exception {
        final GameCanvas canvas = Phone.canvas();
        Phone.play("2", 70);
        // Four lines of segment 70 come before its /E line.
        for (int i = 0; i < 4; i++) {
            Phone.press(53);
            Phone.typed();
        }
        Phone.press(53); // /E
        assertTrue((Boolean) field("endingFlag"));
        Phone.waitUntil(5000, () -> ((Byte) field("frame")).byteValue() == 20); // 剧  终
        // The key is pressed only once frame reaches 20. It leaves the story for the title screen,
        // with the main menu (state 4) showing.
        Phone.press(53);
        Phone.waitUntil(60000, () -> !canvas.loading);
        assertSame(canvas.titleScreen, canvas.currentScreen);
        assertEquals(4, MenuScreen.state);
    }
}
