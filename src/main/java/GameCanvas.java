/*
 * Full-screen canvas that runs the game loop and switches between the title menu screen and the
 * puzzle screen. The constructor builds both screens and the helper objects, then starts a thread.
 * That thread's loop calls the current screen's update, repaints, waits for paint to finish and
 * sleeps to keep about one frame per frameDelay milliseconds. changeScreen turns on the loading
 * flags, so paint draws a fade and a progress bar instead of the screen until fadeStep,
 * loadProgress and loadFinished all reach their end values, and keys are ignored in the meantime.
 * The other methods are drawing, resource-loading, random and logging helpers used by the screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public GameMIDlet midlet;
    public GameScreen currentScreen;
    public MenuScreen titleScreen;
    public PuzzleScreen gameplayScreen;
    public StateUpdater stateUpdater;
    public Watchdog imageLoader;
    public Thread thread;
    private static Random random;

    /**
     * Logical screen size used for all layout; it is fixed at 128 by 128 in the constructor, not
     * read from the device.
     */
    public static short screenWidth;
    public static short screenHeight;
    
    public Font font;
    public byte screenCode;
    /**
     * Fade counter while loading: 1 to 5 grow the black stripes, 6 and up show the progress bar,
     * and it stops at 10.
     */
    private byte fadeStep;
    public boolean loading;
    public boolean loadFinished;
    /**
     * Width in pixels of the red progress fill, raised by one per painted loading frame to at most
     * 106 and reset to 0 whenever a normal frame is painted.
     */
    public short loadProgress;
    /**
     * Target frame period of the run loop in milliseconds.
     */
    public static int frameDelay;

    static {
        frameDelay = 100;
    }

    public GameCanvas(GameMIDlet gameMIDlet) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fadeStep = 0;
        this.loading = false;
        this.loadFinished = false;
        this.loadProgress = 0;
        this.midlet = gameMIDlet;
        this.titleScreen = new MenuScreen(this);
        this.gameplayScreen = new PuzzleScreen(this);
        this.stateUpdater = new StateUpdater(this);
        this.imageLoader = new Watchdog(this);
        screenWidth = 128;
        screenHeight = 128;
        this.thread = new Thread(this);
        random = new Random();
        this.currentScreen = this.titleScreen;
        // Started last, after every field that run and paint read has been set, because run calls
        // currentScreen.update at once.
        this.thread.start();
    }

    public void run() {
        long frameStartTime = 0;

        while (true) {
            frameStartTime = System.currentTimeMillis();
            this.updateScreen();
            this.repaint();
            // serviceRepaints blocks until paint has run, so the measured time covers both update
            // and drawing.
            this.serviceRepaints();
            frameStartTime = System.currentTimeMillis() - frameStartTime;
            // Sleeps for the rest of the frame period, but at least 10 ms: a 30 ms frame sleeps 70
            // ms, a 120 ms frame sleeps 10 ms.
            long sleepTime = ((frameStartTime < frameDelay) ? (frameDelay - frameStartTime) : 10);
            try {
                synchronized (this) {
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {}
        }
    }

    public void paint(Graphics g) {
        int i;
        g.setFont(this.font);
        // Loading ends only when the fade is done, loadFinished is true and the bar is full; this
        // check runs before this frame's increments.
        if (this.fadeStep >= 10 && this.loadFinished && this.loadProgress >= 106) {
            this.loading = false;
            this.fadeStep = 0;
        }
        if (this.loading) {
            if (this.fadeStep < 10) {
                this.fadeStep += 1;
            }
            this.loadProgress += 1;
            // Once the bar is full, each loading frame pauses 200 ms on the painting thread while
            // waiting for loadFinished. At the default 100 ms period the bar needs at least 106
            // frames, about 10.6 s.
            if (this.loadProgress > 106) {
                this.loadProgress = 106;
                sleep(200);
            }
            if (this.fadeStep < 6) {
                g.setColor(0);
                // Black stripes every 5 pixels, each fadeStep pixels tall, so by step 5 they join
                // into a solid black screen.
                for (i = 0; i < (screenHeight / 5) + 1; i++) {
                    g.fillRect(0, 0 + i * 5, getWidth(), this.fadeStep);
                }
            } else {
                g.setColor(0);
                g.fillRect(0, screenHeight / 2, screenWidth, screenHeight / 2);
                g.setColor(0xFFFFFF);
                g.drawString("加载中，请稍候……", screenWidth - 112, (screenHeight / 4) * 3, 0);
                g.setColor(0xFFFFFF);
                // The outline spans x 10 to 118 on a 128-pixel screen; the fill starts one pixel
                // inside it, and its 106-pixel maximum stays within the outline.
                g.drawRect(10, screenHeight / 5 * 4 + 15, screenWidth - 20, 10);
                g.setColor(0xFF0000);
                g.fillRect(11, screenHeight / 5 * 4 + 16, this.loadProgress, 8);
            }
        } else {
            this.loadProgress = 0;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            this.currentScreen.render(g);
        }
    }

    public void changeScreen(byte screen, byte menuState) {
        this.screenCode = screen;
        this.loading = true;
        this.loadFinished = false;
        // Both screens drop their resources before the switch, so the incoming screen reloads what
        // it needs.
        this.releaseResources();
        this.stateUpdater.resume();
        // Codes other than 0 and 1 keep the current screen but still enter the loading state.
        switch (screen) {
            case 0: {
                // state is static on MenuScreen, so this chooses the menu phase shown next, for
                // example 4 for the main menu.
                this.titleScreen.state = menuState;
                this.currentScreen = this.titleScreen;
                break;
            }
            case 1: {
                this.currentScreen = this.gameplayScreen;
                break;
            }
        }
        this.logMemory();
    }

    public void updateScreen() {
        this.currentScreen.update();
    }

    public void keyPressed(int n) {
        // Key events are dropped while the loading animation runs.
        if (!this.loading) {
            this.currentScreen.onKeyPressed(n);
        }
    }

    public void keyReleased(int n) {
        if (!this.loading) {
            this.currentScreen.onKeyReleased(n);
        }
    }

    public void releaseResources() {
        this.titleScreen.releaseImages();
        this.gameplayScreen.reset();
        System.gc();
    }

    /**
     * Splits the text into fixed chunks of charsPerLine characters, with no regard to words, and
     * draws textLength / charsPerLine + 1 lines, lineHeight apart. For 25 characters at 10 per
     * line it draws 0-10, 10-20 and 20-25; endIdx is clamped to the length, so the last chunk is
     * short.
     */
    public void drawWrappedText(Graphics g, String text, int startX, int startY, int color, int charsPerLine, int lineHeight) {
        int endIdx, lineStart;
        
        int textLength = text.length();
        int curY = startY;
        int startIdx = 0;
        int printLength = charsPerLine;
        if (printLength > textLength) {
            printLength = textLength;
        }
        int r = textLength / charsPerLine;
        g.setColor(color);
        endIdx = startIdx + printLength;
        lineStart = startIdx;
        for (int i = 0; i <= r; i++) {
            g.drawString(text.substring(lineStart, endIdx), startX, curY, Graphics.TOP | Graphics.LEFT);
            curY += lineHeight;
            lineStart += printLength;
            endIdx += printLength;
            if (endIdx >= textLength) {
                endIdx = textLength;
            }
        }
    }

    public static void log(String str) {
        System.out.println(str);
    }

    public void logMemory() {
        System.out.println("Total Memory=" + Runtime.getRuntime().totalMemory());
        System.out.println("Free Memory=" + Runtime.getRuntime().freeMemory());
    }

    /**
     * The shadow is drawn one pixel below, right and diagonally before the text.
     */
    public void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
        g.setColor(shadowColor);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * drawRect covers w+1 by h+1 pixels, so the fill, offset by one and sized w-1 by h-1, exactly
     * fills the inside of the border.
     */
    public void drawFramedRect(Graphics g, int x, int y, int w, int h, int borderColor, int innerColor) {
        g.setColor(borderColor);
        g.drawRect(x, y, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
    }

    /**
     * Draws a filled, outlined box tall enough for every item plus 5 pixels and lists the items
     * lineH apart. It then paints a highlight bar over the selected row and draws that row's text
     * again in black, because the bar covers the first copy.
     */
    public void drawMenuBox(Graphics g, String[] items, int y, int x, int w, int lineH, int selectedIndex) {
        g.setColor(5767176);
        g.fillRect(x, y, w, items.length * lineH + 5);
        g.setColor(10878993);
        g.drawRect(x, y, w, items.length * lineH + 5);
        g.setColor(16775866);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int r = 0; r < items.length; r++) {
            g.drawString(items[r], x + 5, r * lineH + y + 6, 0);
        }
        g.setColor(16751001);
        g.fillRect(x + 3, selectedIndex * lineH + y + 4, w - 7, lineH - 2);
        g.setColor(10878993);
        g.drawRect(x + 3, selectedIndex * lineH + y + 4, w - 7, lineH - 2);
        g.setColor(0);
        g.drawString(items[selectedIndex], x + 5, selectedIndex * lineH + y + 6, 0);
    }

    /**
     * Sleeps the calling thread and ignores interruption.
     */
    public void sleep(int n) {
        try {
            Thread.sleep(n);
        } catch (Exception ex) {}
    }

    /**
     * Loads an image bundled with the application; it logs and returns null if the resource is
     * missing or can't be decoded.
     */
    public Image loadImage(String filename) {
        Image img = null;
        try {
            img = Image.createImage(filename);
        } catch (Exception ex) {
            log("load image " + filename + " failed!");
            img = null;
        }
        return img;
    }

    public Image loadRemoteImage(String filename) {
        Image i = null;
        HttpConnection hc = null;
        // The image.server setting (host or host:port) points the loader at another server.
        String server = System.getProperty("image.server");
        if (server == null) {
            server = "203.0.113.1";
        }
        // The filename is appended unescaped to a fixed path on the server.
        String imgUrl = "http://" + server + "/fdnet/res/fd_img/" + filename;
        try {
            hc = (HttpConnection) Connector.open(imgUrl);
            InputStream in = hc.openDataInputStream();
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            int r = 0;
            // Reads one byte at a time until end of stream and buffers the whole response before
            // decoding it as an image.
            while ((r = in.read()) != -1) {
                bOut.write(r);
            }
            in.close();
            byte[] b = bOut.toByteArray();
            i = Image.createImage(b, 0, b.length);
            hc.close();
            bOut.close();
        } catch (Exception ex) {
            log("http load image" + filename + "failed");
            try {
                hc.close();
                hc = null;
            } catch (Exception ex1) {}
            return i;
        }
        // After success hc is already closed; this second close is guarded, so any exception is
        // ignored.
        try {
            hc.close();
            hc = null;
        } catch (Exception ex) {}
        return i;
    }

    public int getChineseCharWidth() {
        // Measures a CJK character for laying out Chinese text, and uses 15 when the font reports
        // no positive width.
        int font_w = this.font.charWidth('新');
        if (font_w <= 0) {
            font_w = 15;
        }
        return font_w;
    }

    public int randomInt(int max) {
        // The remainder keeps the sign of nextInt, so a negative value is flipped to give 0 to
        // max-1: with nextInt -17 and max 5, -17 % 5 is -2, which is returned as 2.
        int number = random.nextInt() % max;
        if (number < 0) {
            number = -number;
        }
        return number;
    }

    public void showAlert(String title, String content) {
        // The alarm alert shows for 2 seconds; with this form of setCurrent the display then goes
        // back to the previous screen.
        Alert a = new Alert(title, content, null, AlertType.ALARM);
        a.setTimeout(2000);
        Display.getDisplay(this.midlet).setCurrent(a);
    }

    public String loadTextFile(String textName) {
        log("text file======" + textName);
        InputStream in = null;
        String text = "";
        try {
            in = this.midlet.getClass().getResourceAsStream("/txt/" + textName + ".txt");
            log("get text file success");
        } catch (Exception e1) {
            log("get text file failed");
            try {
                in.close();
                in = null;
            } catch (Exception e2) {}
            return text;
        }
        try {
            // A single read call fills a 12000-byte buffer, so at most 12000 bytes, and only as
            // many as that call returns, are decoded as UTF-8.
            byte[] b = new byte[12000];
            int len = in.read(b);
            in.close();
            text = new String(b, 0, len, "UTF-8");
            log("text's  len===" + text.length());
        } catch (Exception e) {
            log("error------" + e);
        }
        return text;
    }
}
