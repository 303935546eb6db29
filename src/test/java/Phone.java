/*
 * The test harness shared by every test class. It boots GameMIDlet headless in MicroEmulator on
 * first use and drives it by key presses. It sets the game's static and package fields to jump
 * into the story and reads private fields by reflection. Each helper waits on the game rather than
 * on a fixed delay where it can: press waits for the event thread, play and mainMenu wait for
 * loading to clear, and typed waits for a whole line. The MIDlet and its statics live for the
 * whole JVM, so tests start from what the previous test left, and helpers reset the parts they
 * rely on.
 */
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator without a window, once per test JVM (again after it exits),
 * and presses its keys the way the canvas receives them.
 */
public class Phone {
    /**
     * A check that may throw, so conditions can read fields by reflection inside a lambda.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static GameMIDlet midlet() {
        // The emulator starts only when no GameMIDlet is current. That happens on the first call,
        // or after a test made the MIDlet exit and the launcher took its place. Records are kept
        // in memory. The MIDlet is loaded through the system class loader, so the tests and the
        // game share the same classes and statics.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        }
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static GameCanvas canvas() {
        return midlet().canvas;
    }

    /**
     * Presses and releases each key through the emulator's event thread, as its keypad does, and
     * waits until the game has handled it and drawn a frame.
     */
    public static void press(int... keys) throws Exception {
        GameMIDlet midlet = midlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            // callSerially queues the task behind the key events already posted, so the latch
            // opening means the key handling has run.
            CountDownLatch handled = new CountDownLatch(1);
            midlet.display.callSerially(handled::countDown);
            handled.await(10, TimeUnit.SECONDS);
            // frameDelay is read on every press, so a line that changes it (StoryTest sees 300 and
            // 100) also changes this pause.
            Thread.sleep(GameCanvas.frameDelay + 50); // a frame, as between a player's presses
        }
    }

    /** Fails unless the condition comes true within the time given. */
    public static void waitUntil(long millis, Condition condition) throws Exception {
        // A condition that already holds returns at once, even with millis 0. Otherwise it is
        // checked again every 20 ms until the deadline passes.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the image server stand-in where the tests' image.server setting points. */
    public static HttpServer startImageServer() throws IOException {
        // The setting is read as host:port, and only the part after the first colon is parsed, so
        // "host:8080" gives port 8080. A missing property makes substring throw
        // NullPointerException.
        String setting = System.getProperty("image.server");
        return ImageServer.start(Integer.parseInt(setting.substring(setting.indexOf(':') + 1)),
                new File("stubs/imageserver/fd_img"));
    }

    /** Reads a private field, for state the screens keep to themselves. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses, so the field
        // must be declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Enters the story at a chapter and segment, seeded the way 新的游戏 seeds chapter 1 segment 10,
     * and waits for the loading to end.
     */
    public static PuzzleScreen play(String chapter, int segment) throws Exception {
        final GameCanvas canvas = canvas();
        // Waiting first keeps a load that is still running from overwriting the chapter and
        // segment set below.
        waitUntil(60000, () -> !canvas.loading);
        // These fields are set before changeScreen so that the load uses them. charPos 0 is the 开
        // 始 position, where the next 53 plays the segment's first line.
        PuzzleScreen.chapter = chapter;
        canvas.gameplayScreen.segmentNumber = segment;
        canvas.gameplayScreen.charPos = 0;
        canvas.changeScreen((byte) 1, (byte) 0);
        waitUntil(60000, () -> !canvas.loading);
        return canvas.gameplayScreen;
    }

    /** Plays chapter 1 from segment 30 up to its choice list. */
    public static PuzzleScreen playToChoiceList() throws Exception {
        // Segment 30 reaches its /b line on the third 53. Each typed() lets a line finish, so the
        // next 53 moves on instead of completing the typing.
        PuzzleScreen screen = play("1", 30);
        press(53);
        typed();
        press(53);
        typed();
        press(53); // /b
        return screen;
    }

    /**
     * Waits until a line is on screen, typed out, and no transition shows, and returns it. Right
     * after a load the line is still empty until the next frame plays it.
     */
    public static String typed() throws Exception {
        final PuzzleScreen screen = canvas().gameplayScreen;
        // The transition must also be over, so a line is not returned while a background
        // transition still covers it.
        waitUntil(20000, () -> !screen.showingTransition && ((Boolean) field(screen, "typingDone")).booleanValue()
                && ((String) field(screen, "typedText")).length() > 0
                && ((Byte) field(screen, "typeIndex")).byteValue() >= ((String) field(screen, "typedText")).length());
        return (String) field(screen, "typedText");
    }

    /** The main menu with its first item selected, after any loading has ended. */
    public static MenuScreen mainMenu() throws Exception {
        final GameCanvas canvas = canvas();
        waitUntil(60000, () -> !canvas.loading);
        // Leaving the story goes through a load too, so the wait is repeated after changeScreen.
        if (canvas.currentScreen != canvas.titleScreen) {
            canvas.changeScreen((byte) 0, (byte) 4);
            waitUntil(60000, () -> !canvas.loading);
        }
        // Forcing state 4 skips any intro or logo still running. -4 then steps menuIndex forward
        // until it wraps to 0; from 2 with four items that is 3, then 0.
        MenuScreen.state = 4;
        while (((Byte) field(canvas.titleScreen, "menuIndex")).byteValue() != 0) {
            press(-4);
        }
        return canvas.titleScreen;
    }
}
