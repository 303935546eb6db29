/*
 * Shows the title sequence and main menu, driven by the static state. State 1 shows the intro
 * image and 2 shows only white, each for just over a second, before 3 shows the logo for just over
 * a second; 4 is the main menu and 5 the help pages. render loads the images the state needs,
 * paints white and draws the state, and advances the timed states itself. onKeyPressed sends any
 * state below 4 to the menu and otherwise handles menu or help keys. The images are static and
 * stay cached until releaseImages, which the canvas calls on every screen change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends GameScreen {
    /**
     * Static, so all instances share them, and each is loaded at most once between releases.
     */
    private static Image introImage, logoImage, titleImage;

    public GameCanvas canvas;
    /**
     * Current phase: 1 intro, 2 blank wait, 3 logo, 4 main menu, 5 help; it is static, so
     * GameCanvas.changeScreen sets it directly.
     */
    public static byte state = 1;

    /**
     * Start time of the current timed phase in ms, truncated to int; 0 means the phase has not
     * started its clock.
     */
    private int stateStartTime = 0;
    /**
     * Selected main-menu item, 0 to 3 in the order of drawMenu's list.
     */
    private byte menuIndex;
    public byte helpPage;

    public MenuScreen(GameCanvas c) {
        this.canvas = c;
    }

    public void init() {}

    public void releaseImages() {
        // Clearing the references lets the images be collected; helpPage and menuIndex also
        // restart, so the menu reopens on its first item.
        introImage = logoImage = titleImage = null;
        helpPage = menuIndex = 0;
    }

    public void render(Graphics g) {
        int timeDelta;

        loadImages();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);

        switch (state) {
            case 1: // Intro screen
                if (stateStartTime == 0) {
                    stateStartTime = (int) System.currentTimeMillis();
                }
                drawIntro(g);
                // Casting the difference to int keeps the elapsed time correct even though the
                // start time was truncated to int, because both values agree in their low 32 bits.
                timeDelta = (int) (System.currentTimeMillis() - stateStartTime);
                if (timeDelta > 1000) {
                    state = 3;
                    // Reset so that the next timed phase starts its own clock.
                    stateStartTime = 0;
                }
                break;

            case 2:
                if (stateStartTime == 0) {
                    stateStartTime = (int) System.currentTimeMillis();
                }
                timeDelta = (int) (System.currentTimeMillis() - stateStartTime);
                if (timeDelta > 1000) {
                    state = 3;
                    stateStartTime = 0;
                }
                break;

            case 3: // Logo screen
                if (stateStartTime == 0) {
                    stateStartTime = (int) System.currentTimeMillis();
                }
                drawLogo(g);
                timeDelta = (int) (System.currentTimeMillis() - stateStartTime);
                if (timeDelta > 1000) {
                    state = 4;
                    stateStartTime = 0;
                }
                break;

            case 4: // Main menu
                drawMenu(g);
                break;

            case 5: // Help
                drawHelp(g);
                break;
        }
    }

    public void onKeyPressed(int keyCode) {
        // Any key skips the intro, blank and logo phases straight to the menu.
        if (state < 4) {
            state = 4;
            return;
        }

        if (state == 4) {
            switch (keyCode) {
                // Left arrow or key 4: previous menu item
                case -3:
                case Canvas.KEY_NUM4:
                    menuIndex -= 1;
                    // menuIndex is a signed byte, so stepping left from 0 gives -1, which wraps to
                    // 3.
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                    break;

                // Soft key, fire or key 5: select
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    switch (menuIndex) {
                        case 0: // New game
                            // Sets fixed starting values on the puzzle screen before switching to
                            // it.
                            canvas.gameplayScreen.chapter = "1";
                            canvas.gameplayScreen.segmentNumber = 10;
                            canvas.gameplayScreen.charPos = 0;
                            canvas.changeScreen((byte) 1, (byte) 0);
                            break;

                        case 1: // Continue
                            // Loads saved progress into the puzzle screen before switching to it.
                            canvas.gameplayScreen.loadGame();
                            canvas.changeScreen((byte) 1, (byte) 0);
                            break;

                        case 2: // Help
                            helpPage = 0;
                            state = 5;
                            break;

                        case 3: // Exit
                            // The MIDlet is destroyed first, then the platform is told it has
                            // ended.
                            canvas.midlet.destroyApp(true);
                            canvas.midlet.notifyDestroyed();
                            break;
                    }
                    break;

                // Right arrow or key 6: next menu item
                case -4:
                case Canvas.KEY_NUM6:
                    menuIndex += 1;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                    break;
            }

        } else if (state == 5) {
            handleHelpKey(keyCode);
        }
    }

    public void handleHelpKey(int keyCode) {
        switch (keyCode) {
            // Soft keys, fire or key 5: back to the main menu
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                state = 4;
                menuIndex = 0;
                // Leaving help also clears helpVisible on the puzzle screen.
                canvas.gameplayScreen.helpVisible = false;
                break;

            // Down arrow or key 8: next page
            case -2:
            case Canvas.KEY_NUM8:
                helpPage += 1;
                // Pages run from 0 to 5 and wrap both ways, matching the six pages in drawHelp and
                // the six steps of its scroll indicator.
                if (helpPage > 5) {
                    helpPage = 0;
                }
                break;

            // Up arrow or key 2: previous page
            case -1:
            case Canvas.KEY_NUM2:
                helpPage -= 1;
                if (helpPage < 0) {
                    helpPage = 5;
                }
                break;
        }
    }

    private void loadImages() {
        // Loads only what the current state draws; the intro phase also loads the logo so it is
        // ready for state 3. Images already loaded are kept.
        switch (state) {
            case 1:
                if (introImage == null) {
                    introImage = canvas.loadImage("/1");
                    logoImage = canvas.loadImage("/logo/nv.png");
                }
                break;

            case 4:
                if (titleImage == null) {
                    titleImage = canvas.loadImage("/title.png");
                }
                break;
        }
    }

    /**
     * Centers the image using its own size; the logo is drawn the same way.
     */
    private void drawIntro(Graphics g) {
        g.drawImage(introImage, 
                    (canvas.screenWidth - introImage.getWidth()) / 2, 
                    (canvas.screenHeight - introImage.getHeight()) / 2, 
                    Graphics.TOP | Graphics.LEFT);
    }

    private void drawLogo(Graphics g) {
        g.drawImage(logoImage,
                    (canvas.screenWidth - logoImage.getWidth()) / 2, 
                    (canvas.screenHeight - logoImage.getHeight()) / 2, 
                    Graphics.TOP | Graphics.LEFT);
    }

    private void drawMenu(Graphics g) {
        // Centers the label as if it were four CJK characters wide: with the 15-pixel fallback
        // width, (128 - 60) / 2 = 34. The y position is 128 / 5 * 4 + 2 = 102.
        int menuX = (canvas.screenWidth - canvas.getChineseCharWidth() * 4) / 2;
        int menuY = canvas.screenHeight / 5 * 4 + 2;

        String[] menuItems = {"新的游戏", "读取进度", "游戏说明", "退出游戏"};

        g.drawImage(titleImage,
                    (canvas.screenWidth - titleImage.getWidth()) / 2, 
                    (canvas.screenHeight - titleImage.getHeight()) / 2, 
                    0);

        // Only the selected item is shown; the left and right keys change which one.
        canvas.drawShadowText(g, menuItems[menuIndex], menuX, menuY, 0, 0xFFFF00);
    }

    public void drawHelp(Graphics g) {
        int i, indicatorX, indicatorY, indicatorWidth, indicatorHeight, indicatorPos;
        
        g.setColor(0);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);

        // Eight lines per page, a title and then seven text lines; empty strings leave blank rows.
        String[] helpContent = new String[8];
        String[] helpTitles = new String[] {
            "     【游戏简介】  ",
            "     【操作方法】  ",
            "     【游戏说明】",
            "     【关于发行】",
            "     【关于发行】"
        };

        switch (helpPage) {
            case 0:
                helpContent[0] = helpTitles[0];
                helpContent[1] = "6年前的一个明星丑闻";
                helpContent[2] = "引起如今的血案，狰狞";
                helpContent[3] = "的蝴蝶面具，电话谜语";
                helpContent[4] = "，湖底的尸体，扭曲的";
                helpContent[5] = "亲情，所有的线索都是";
                helpContent[6] = "发现真相的关键，只有";
                helpContent[7] = "作出正确的判断，事情";
                break;

            case 1:
                helpContent[0] = helpTitles[0];
                helpContent[1] = "才会水落石出，否则…";
                helpContent[2] = "";
                helpContent[3] = "";
                helpContent[4] = "";
                helpContent[5] = "";
                helpContent[6] = "";
                helpContent[7] = "";
                break;

            case 2:
                helpContent[0] = helpTitles[1];
                helpContent[1] = "上键：向上进行选择";
                helpContent[2] = "下键：向下进行选择";
                helpContent[3] = "";
                helpContent[4] = "5键：确定 ";
                helpContent[5] = "左软键：打开游戏菜单 ";
                helpContent[6] = "右软键：取消";
                helpContent[7] = "0键：返回上句";
                break;

            case 3:
                helpContent[0] = helpTitles[2];
                helpContent[1] = "整个游戏包括四个结局，";
                helpContent[2] = "多个剧情分支。游戏过";
                helpContent[3] = "程中通过做选择的形式";
                helpContent[4] = "得到重要的线索、判断";
                helpContent[5] = "罪犯。只有通过正确的";
                helpContent[6] = "推理，作出正确的判断，";
                helpContent[7] = "才能玩出完整的结局。";
                break;

            case 4:
                helpContent[0] = helpTitles[3];
                helpContent[1] = "示例发行商";
                helpContent[2] = "中国手机娱乐先锋门户";
                helpContent[3] = "中国地区独家发行";
                helpContent[4] = "www.publisher.example";
                helpContent[5] = "客服电话：";
                helpContent[6] = "000－00000000";
                helpContent[7] = "service@publisher.example";
                break;

            case 5:
                helpContent[0] = helpTitles[4];
                helpContent[1] = "阿甲减肥版，在阿乙";
                helpContent[2] = "修改版的基础上完成";
                helpContent[3] = "欢迎访问：";
                helpContent[4] = "game.fan-site.example";
                helpContent[5] = "wap.fan-wap.example";
                helpContent[6] = "";
                helpContent[7] = "";
                break;
        }

        // Lines are 15 pixels apart starting at y = 1, so the eighth line starts at y = 106.
        for (i = 0; i < helpContent.length; i++) {
            canvas.drawShadowText(g, helpContent[i], 1, 1 + i * 15, 0, 0xFFFABA);
        }

        indicatorX = 5;
        indicatorY = 4;

        // Scroll track, 5 pixels wide at x = screenWidth - 6, starting at y = 4 with height
        // screenHeight - 10, which is 118 pixels on a 128-pixel screen.
        g.setColor(0x660000);
        g.fillRect(canvas.screenWidth - indicatorX - 1, indicatorY,
                   indicatorX, canvas.screenHeight - indicatorX * 2);

        g.setColor(0xFFFFFF);
        indicatorWidth = 3;

        // The thumb is a sixth of the track minus 4 pixels: (128 - 10 - 4) / 6 = 19.
        indicatorHeight = (canvas.screenHeight - indicatorX * 2 - 4) / 6;

        // The thumb moves 19 pixels per page from y = 6; page 5 places it from 101 to 120, inside
        // the track that ends at 122.
        indicatorPos = indicatorY + 2 + indicatorHeight * helpPage;

        // The 3-pixel thumb at x = screenWidth - 5 sits one pixel inside each side of the 5-pixel
        // track.
        g.fillRect(canvas.screenWidth - indicatorY - 1, indicatorPos, 
                   indicatorWidth, indicatorHeight);
    }
}
