/*
 * Checks the title screen's states as the tests use them. States 1 and 3 are the intro and the
 * logo, each moving on by itself after about a second. State 4 is the main menu and state 5 its
 * help pages. MenuScreen.state is static, so tests set it directly to replay the intro.
 * Phone.mainMenu puts the menu back on its first item before each check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    private static byte menuIndex(MenuScreen menu) throws Exception {
        return ((Byte) Phone.field(menu, "menuIndex")).byteValue();
    }

    @Test
    public void introShowsLogoThenMainMenuAfterAboutASecondEach() throws Exception {
        Phone.mainMenu();
        long start = System.currentTimeMillis();
        // The intro is timed from setting state 1 until state 3, and the logo from then until
        // state 4, so each bound covers one phase.
        MenuScreen.state = 1; // as the MIDlet starts
        Phone.waitUntil(3000, () -> MenuScreen.state == 3);
        long intro = System.currentTimeMillis() - start;
        Phone.waitUntil(3000, () -> MenuScreen.state == 4);
        long logo = System.currentTimeMillis() - start - intro;
        assertTrue("intro lasted " + intro, intro >= 900);
        assertTrue("logo lasted " + logo, logo >= 900);
    }

    @Test
    public void anyKeyDuringIntroOrLogoJumpsToMenuWithoutMovingSelection() throws Exception {
        MenuScreen menu = Phone.mainMenu();
        MenuScreen.state = 1;
        // Any key, here 54, only jumps to the menu. menuIndex stays 0 even though 54 and -4 move
        // it once the menu shows.
        Phone.press(54);
        assertEquals(4, MenuScreen.state);
        assertEquals(0, menuIndex(menu));
        MenuScreen.state = 3;
        Phone.press(-4);
        assertEquals(4, MenuScreen.state);
        assertEquals(0, menuIndex(menu));
    }

    @Test
    public void mainMenuStepsThroughFourItemsAndWraps() throws Exception {
        MenuScreen menu = Phone.mainMenu();
        // The four items wrap both ways: -3 from 0 gives 3, and 54 from 3 gives 0. -4 and 54 move
        // forward and 52 moves back.
        Phone.press(-3);
        assertEquals(3, menuIndex(menu));
        Phone.press(54);
        assertEquals(0, menuIndex(menu));
        Phone.press(-4, 54, 54);
        assertEquals(3, menuIndex(menu));
        Phone.press(52);
        assertEquals(2, menuIndex(menu));
    }

    @Test
    public void helpOpensOnFirstPagePagesThroughSixAndGoesBack() throws Exception {
        MenuScreen menu = Phone.mainMenu();
        // Setting page 3 first shows that opening help resets it to 0. 54, 54, 53 chooses item 2.
        menu.helpPage = 3;
        Phone.press(54, 54, 53);
        assertEquals(5, MenuScreen.state);
        assertEquals(0, menu.helpPage);
        // The six pages wrap: -1 from 0 gives 5, and 56 from 5 gives 0. Then -2, 56, 50 ends on
        // page 1, so -2 and 56 move forward and 50 moves back.
        Phone.press(-1);
        assertEquals(5, menu.helpPage);
        Phone.press(56);
        assertEquals(0, menu.helpPage);
        Phone.press(-2, 56, 50);
        assertEquals(1, menu.helpPage);
        Phone.press(-6);
        assertEquals(4, MenuScreen.state);
    }

    @Test
    public void exitDestroysTheMidletAndTheLauncherComesBack() throws Exception {
        GameMIDlet midlet = Phone.midlet();
        Phone.mainMenu();
        // -3 wraps to the last item, exit. After the MIDlet is destroyed the launcher comes back,
        // and the next Phone.midlet() call starts the game again.
        Phone.press(-3, 53);
        Phone.waitUntil(3000, () -> MIDletBridge.getCurrentMIDlet() != midlet
                && MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"));
    }
}
