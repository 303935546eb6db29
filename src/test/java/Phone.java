import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator without a window, once per test JVM (again after it exits),
 * and presses its keys the way the canvas receives them.
 */
public class Phone {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static GameMIDlet midlet() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        }
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static GameCanvas canvas() {
        return midlet().canvas;
    }

    public static void press(int... keys) throws Exception {
        GameCanvas canvas = canvas();
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            Thread.sleep(50);
        }
    }

    /** Fails unless the condition comes true within the time given. */
    public static void waitUntil(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Reads a private field, for state the screens keep to themselves. */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The main menu with its first item selected, after any loading has ended. */
    public static MenuScreen mainMenu() throws Exception {
        final GameCanvas canvas = canvas();
        waitUntil(20000, () -> !canvas.loading);
        if (canvas.currentScreen != canvas.titleScreen) {
            canvas.changeScreen((byte) 0, (byte) 4);
            waitUntil(20000, () -> !canvas.loading);
        }
        MenuScreen.state = 4;
        while (((Byte) field(canvas.titleScreen, "menuIndex")).byteValue() != 0) {
            press(-4);
        }
        return canvas.titleScreen;
    }
}
