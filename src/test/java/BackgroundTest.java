/*
 * Plays chapter 2 from segment 70 while the local image server runs, and checks that the
 * background named there arrives. It then stops the server and steps back to the first line. The
 * background image must stay null while the text still replays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class BackgroundTest {
    @Test
    public void aBackgroundTheJarLacksComesFromTheServerOrTheDefaultStays() throws Exception {
        HttpServer server = Phone.startImageServer();
        final PuzzleScreen screen;
        try {
            screen = Phone.play("2", 70);
            Phone.press(53); // /igju.png, /is
            // The image may arrive after press returns, so the test polls for up to five seconds.
            Phone.waitUntil(5000, () -> screen.backgroundImage != null);
            assertEquals("ju.png", screen.imageName);
        } finally {
            server.stop(0);
        }
        Phone.typed();
        Phone.press(53);
        Phone.typed();
        Phone.press(48); // back to the first line, which shows the background again
        Phone.waitUntil(5000, () -> Watchdog.paused);
        assertNull(screen.backgroundImage);
        assertEquals("第二天，我在警局看到了死者生前的照片。", Phone.typed());
    }
}
