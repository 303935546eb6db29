/*
 * Runs a scripted text adventure screen. It splits a chapter's script into numbered segments and
 * reads one line at a time. Plain lines are typed out one character per render call. Lines
 * starting with a slash run commands: change images, play a transition, show a choice list, open a
 * riddle form, switch chapter or end the game. Key presses drive everything through onKeyPressed,
 * nextLine and runScriptLine, and segmentNumber, charPos, prevCharPos and lineStarts tie reading,
 * stepping back, saving and loading together. init must run before render, since it loads the
 * default images and fills the segment table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// 游戏主界面（文字解谜）
public class PuzzleScreen extends GameScreen implements CommandListener {

    public GameCanvas game; // 主游戏画布引用
    // 资源
    private Image pointerImage; // 光标图片
    public Image backgroundImage; // 背景图
    private Image defaultBackground; // 默认背景
    private Image overlayImage; // 叠加图
    private byte overlayX = 0; // 叠加图X坐标
    private Command okCommand, riddleCommand; // 按钮
    private TextField guessField; // 输入框
    public String imageName; // 背景图片名
    private String overlayImageName; // 叠加图片名
    // 状态变量
    public boolean showingTransition = false; // 正在播放转场动画
    /**
     * Values below 10 draw in black and 10 and above in white; 1 to 4 and 11 to 14 pick the
     * pattern in paintTransition.
     */
    private byte transitionType = 0; // 动画类型
    /**
     * Shared by paintTransition, which counts to 25 and then resets it, and paintEnding, which
     * holds it at 20.
     */
    private byte frame = 0; // 动画帧
    /**
     * Static, so it outlives this screen object; it names the script file to load and is written
     * into saves.
     */
    public static String chapter = "1"; // 当前章节编号
    /**
     * The sentence built by runScriptLine; paintTyping reveals it as a growing prefix.
     */
    private String typedText = ""; // 待输出的文字
    /**
     * Set once a whole plain line is appended; the next runScriptLine clears typedText first, so
     * sentences do not pile up.
     */
    private boolean textFinished = false; // 文字输出完毕标志
    private boolean listMode = false; // 是否显示选项列表
    /**
     * Each entry is raw script text from an "m" up to the next carriage return; characters 2 to 5
     * hold the target segment number.
     */
    private Vector optionItems = new Vector(); // 选项列表
    private byte selectedOption = 0; // 当前选中项
    /**
     * Each row is {segment number text, segment body}, filled by parseRecords.
     */
    public static String[][] records = null; // 脚本段表
    public int segmentNumber = 10; // 当前脚本段编号
    /**
     * Offset in the current segment of the next line to read; 0 means the segment start, where the
     * start prompt is drawn.
     */
    public int charPos = 0; // 当前读取位置
    /**
     * Start offset of the line last read; saveGame stores this, so a loaded game re-reads that
     * same line.
     */
    private int prevCharPos = 0; // 上一次读取位置
    /**
     * History of charPos values, as strings, added after each plain text line; KEY_NUM0 uses it to
     * step back.
     */
    private Vector lineStarts = new Vector(); // 每句起始位置
    private byte typeIndex = 0; // 打字序号
    private String shownText = ""; // 已显示文字
    private char[] shownChars = new char[0]; // 已显示字符
    private boolean typingDone = false; // 本句打字完成
    private boolean endingFlag = false; // 游戏结束标志
    private RecordStore recordStore; // 存档库
    /**
     * 0 means idle, 1 saving and 2 saved; while non-zero, onKeyPressed ignores keys.
     */
    private byte saveStatus = 0; // 存档状态
    private boolean menuVisible = false; // 菜单显示
    public boolean helpVisible = false; // 显示游戏说明
    private byte menuIndex = 0; // 菜单光标
    /**
     * Milliseconds cut to int; 0 means the two second "saved" notice has not started.
     */
    private int saveStartTime = 0; // 存档时间
    /**
     * Time of the last skip press; reset to 0 after advancing so the next press passes the 1000 ms
     * checks.
     */
    public int lastKeyTime = 0; // 按键时间
    private String[] menuItems = new String[0]; // 菜单项目

    // 构造，传入主画布
    public PuzzleScreen(GameCanvas game) {
        this.game = game;
    }

    // 初始化资源和脚本
    public void init() {
        pointerImage = game.loadImage("/pointer.png"); // 光标
        defaultBackground = game.loadImage("/a.png"); // 默认背景
        // chapter is both the script file name and the chapter number that sets the table size in
        // parseRecords.
        parseRecords(game.loadTextFile(chapter), Integer.parseInt(chapter)); // 读取本章脚本
        // Clears the back history so KEY_NUM0 cannot replay offsets from another chapter.
        lineStarts.removeAllElements(); // 清空上一局的返回记录
        // Restores an overlay named by loadGame; the length check skips the "0" placeholder that
        // saveGame writes when no overlay is shown.
        if (overlayImageName != null && overlayImageName.length() > 2) {
            overlayImage = game.loadImage("/" + overlayImageName); // 加载叠加图
            overlayX = (byte) game.randomInt(60); // 随机X
        }
    }

    // 释放资源
    public void reset() {
        // Drops images and typing state but keeps chapter, segmentNumber and charPos, so a later
        // init resumes at the same place.
        backgroundImage = null;
        defaultBackground = null;
        pointerImage = null;
        overlayImage = null;
        shownChars = null;
        showingTransition = false;
        frame = 0;
        typedText = "";
        shownText = "";
        endingFlag = false;
    }

    // 绘制主界面
    public void render(Graphics g) {
        // The ending animation replaces all other drawing.
        if (endingFlag) {
            paintEnding(g); // 结束动画
            return;
        }
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(defaultBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (overlayImage != null) {
            g.drawImage(overlayImage, overlayX, 0, Graphics.LEFT | Graphics.TOP);
        }
        // During a transition the text box frame is drawn empty.
        if (showingTransition) {
            paintTransition(g, transitionType);
            game.drawFramedRect(g, 0, 78, 127, 49, 0x999999, 0);
        } else if (listMode) {
            paintOptions(g);
        } else {
            paintTyping(g);
        }
        if (saveStatus != 0) {
            game.drawFramedRect(g, 35, 30, 60, 30, 0x999999, 0);
            if (saveStatus == 1) {
                game.drawShadowText(g, "正在保存", 40, 40, 0xFF0000, 0xFFFFFF);
            }
            if (saveStatus == 2) {
                // The two second timer starts on the first render after a save succeeds; clearing
                // saveStatus afterwards unblocks key input.
                if (saveStartTime == 0) {
                    saveStartTime = (int) System.currentTimeMillis();
                }
                if ((int) System.currentTimeMillis() - saveStartTime < 2000) {
                    game.drawShadowText(g, "保存成功", 40, 40, 0xFF0000, 0xFFFFFF);
                } else {
                    saveStatus = 0;
                    saveStartTime = 0;
                }
            }
        }
        // Menu and help are drawn last so they sit on top of everything else.
        if (menuVisible) {
            paintMenu(g);
        }
        if (helpVisible) {
            game.titleScreen.drawHelp(g);
        }
    }

    // 绘制文字输出
    private void paintTyping(Graphics g) {
        try {
            // A line has been read but gave no text, as after a command, so a simulated confirm
            // press fetches the next line.
            if (charPos != 0 && typedText.length() < 1) {
                onKeyPressed(Canvas.KEY_NUM5);
            }
            game.drawFramedRect(g, 0, 78, 127, 49, 0x999999, 0);
            // The blinking pointer shows only once the sentence is complete and 500 ms have passed
            // since the last skip.
            if (typingDone && shownText.length() > 1) {
                if (Math.abs((int) System.currentTimeMillis() - lastKeyTime) >= 500) {
                    drawPointer(g, 2, game.screenWidth - 6, game.screenHeight - 6);
                }
            }
            // One more character per call; for a 12 character sentence, call 12 shows all of it
            // and sets typeIndex to 12, and call 13 sets typingDone.
            if (typeIndex < typedText.length()) {
                typingDone = false;
                shownText = typedText.substring(0, typeIndex + 1);
                shownChars = shownText.toCharArray();
                typeIndex++;
            } else {
                shownText = typedText.substring(0, typedText.length());
                shownChars = shownText.toCharArray();
                typingDone = true;
            }
            g.setColor(0xffffff);
            // At a segment start the box shows the start prompt instead of text.
            if (charPos == 0) {
                game.drawShadowText(g, "开   始", 45, 100, 0xFFFC00, 0xFFFFFF);
            } else {
                // Ten characters per row, 12 px apart, rows 15 px apart from y 80; character 23
                // lands at x 2 + 3*12 = 38, y 80 + 2*15 = 110.
                for (int i = 0; i < shownChars.length; i++) {
                    // An opening quote turns the colour light cyan, and a character after a
                    // closing quote (checked from the third character on) turns it back to white,
                    // so speech stands out.
                    if (String.valueOf(shownChars[i]).equals("“")) {
                        g.setColor(0xa8fffa);
                    } else if (i - 1 > 0 && String.valueOf(shownChars[i - 1]).equals("”")) {
                        g.setColor(0xffffff);
                    }
                    g.drawString(String.valueOf(shownChars[i]), 2 + i % 10 * 12, 80 + i / 10 * 15, 0);
                }
            }
        } catch (Exception e) {
            game.log("error====" + e);
        }
    }

    // 绘制光标动画
    private void drawPointer(Graphics g, int dir, int x, int y) {
        // The pointer image holds two frames stacked vertically; the clip shows a window half the
        // image tall.
        g.setClip(x, y, pointerImage.getWidth(), pointerImage.getHeight() / 2);
        if (dir == 1) {
            g.drawImage(pointerImage, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (dir == 2) {
            // Direction 2 shifts the image up by half its height so the lower frame fills the
            // window.
            g.drawImage(pointerImage, x, y - pointerImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the full screen clip for later drawing.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    // 绘制选项列表
    private void paintOptions(Graphics g) {
        int i;
        g.setColor(0);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        int addY = 0;
        // Row spacing depends on the count: 60 px for 2 options, 40 for 3, 30 for 4; other counts
        // keep 0.
        if (optionItems.size() == 2) {
            addY = 60;
        } else if (optionItems.size() == 3) {
            addY = 40;
        } else if (optionItems.size() == 4) {
            addY = 30;
        }
        for (i = 0; i < optionItems.size(); i++) {
            String optStr = "";
            // The first four options get letter labels; any further option gets none.
            if (i == 0) {
                optStr = "A:";
            } else if (i == 1) {
                optStr = "B:";
            } else if (i == 2) {
                optStr = "C:";
            } else if (i == 3) {
                optStr = "D:";
            }
            String str = String.valueOf(optionItems.elementAt(i));
            // Characters 0 to 6 of the raw option hold the marker and segment number, so only the
            // rest is shown.
            String menuText = optStr + str.substring(7, str.length()).trim();
            if (i == selectedOption) {
                game.drawWrappedText(g, menuText, 20, 15 + i * addY, 0xf402a1, 8, 15);
            } else {
                game.drawWrappedText(g, menuText, 20, 15 + i * addY, 0xffffff, 8, 15);
            }
        }
    }

    // 绘制游戏菜单
    private void paintMenu(Graphics g) {
        int top;
        // Normal mode has six entries; list mode drops load and restart and moves the box down.
        // menuItems also bounds cursor wrapping in onKeyPressed.
        if (!listMode) {
            menuItems = new String[6];
            menuItems[0] = "继续游戏";
            menuItems[1] = "游戏说明";
            menuItems[2] = "存储游戏";
            menuItems[3] = "读取档案";
            menuItems[4] = "重新开始";
            menuItems[5] = "回主选单";
            top = 21;
        } else {
            menuItems = new String[4];
            menuItems[0] = "继续游戏";
            menuItems[1] = "游戏说明";
            menuItems[2] = "存储游戏";
            menuItems[3] = "回主选单";
            top = 55;
        }
        game.drawMenuBox(g, menuItems, top, 0, 60, 17, menuIndex);
    }

    // 绘制结束动画
    private void paintEnding(Graphics g) {
        int w = game.screenWidth;
        int h = game.screenHeight;
        // Two black panels slide in from the left and right edges by h/30 px per frame; with h 128
        // the speed is 4, so after 20 frames each covers 80 px.
        int speed = h / 30;
        frame++;
        if (frame > 20) {
            frame = 20;
        }
        g.setColor(0);
        g.fillRect(-w + speed * frame, 0, w, h);
        g.fillRect(w - speed * frame, 0, w, h);
        // The end text appears once the animation stops at frame 20.
        if (frame == 20) {
            g.setColor(0xffffff);
            game.drawShadowText(g, "剧  终", 45, 60, 0xFF0000, 0xFFFFFF);
        }
    }

    // 命令按钮处理
    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // An empty guess shows an alert and leaves the form on screen.
            if (guessField.getString().trim().length() < 1) {
                game.showAlert("", "请输入您猜的谜底");
                return;
            }
            // The trimmed guess is compared with one fixed answer: a match jumps to segment 370,
            // anything else to 380. A simulated confirm reads its first line before the canvas
            // returns.
            segmentNumber = guessField.getString().trim().equals("伯") ? 370 : 380;
            charPos = 0;
            lineStarts.removeAllElements();
            typedText = "";
            onKeyPressed(Canvas.KEY_NUM5);
            Display.getDisplay(game.midlet).setCurrent(game);
        } else if (c == riddleCommand) {
            game.showAlert("谜面", "左边加一是一千，右边加一是一百，兄弟排行他最大，人人都要尊敬他");
        }
    }

    // 按键按下处理
    public void onKeyPressed(int key) {
        // On the ending screen any key drops the images and leaves through changeScreen(0, 4).
        if (endingFlag) {
            overlayImageName = null;
            imageName = null;
            overlayImage = null;
            backgroundImage = null;
            game.imageLoader.pause();
            game.changeScreen((byte) 0, (byte) 4);
            return;
        }
        if (showingTransition || saveStatus != 0) return;
        // A press while text is still typing completes the sentence at once and records the time,
        // which drives the pointer delay and the 1000 ms advance guard.
        if (!typingDone) {
            typeIndex = (byte) typedText.length();
            typingDone = true;
            lastKeyTime = (int) System.currentTimeMillis();
            return;
        }
        if (menuVisible) {
            switch (key) {
                // The negative codes are handset soft and navigation keys.
                case -1: case Canvas.KEY_NUM2:
                    menuIndex--;
                    // Both directions wrap around using the length of the current menuItems.
                    if (menuIndex < 0)
                        menuIndex = (byte) (menuItems.length - 1);
                    break;
                case -2: case Canvas.KEY_NUM8:
                    menuIndex++;
                    if (menuIndex > (byte) (menuItems.length - 1))
                        menuIndex = 0;
                    break;
                case -6: case -5: case Canvas.KEY_NUM5:
                    if (!listMode) {
                        switch (menuIndex) {
                            case 0: // 继续游戏
                                menuVisible = false;
                                break;
                            case 1: // 游戏说明
                                helpVisible = true;
                                break;
                            case 2: // 存储游戏
                                // Saves prevCharPos, the start of the line on screen, so loading
                                // replays it.
                                saveGame(String.valueOf(segmentNumber), String.valueOf(prevCharPos));
                                break;
                            case 3: // 读取档案
                                game.imageLoader.pause();
                                loadGame();
                                game.changeScreen((byte) 1, (byte) 0);
                                break;
                            case 4: // 重新开始
                                chapter = "1";
                                segmentNumber = 10;
                                charPos = 0;
                                overlayImageName = null;
                                imageName = null;
                                overlayImage = null;
                                backgroundImage = null;
                                game.changeScreen((byte) 1, (byte) 0);
                                break;
                            case 5: // 回主选单
                                overlayImageName = null;
                                imageName = null;
                                overlayImage = null;
                                backgroundImage = null;
                                game.imageLoader.pause();
                                game.changeScreen((byte) 0, (byte) 4);
                                break;
                        }
                    } else {
                        switch (menuIndex) {
                            case 0: // 继续游戏
                                menuVisible = false;
                                break;
                            case 1: // 游戏说明
                                helpVisible = true;
                                break;
                            case 2: // 存储游戏
                                saveGame(String.valueOf(segmentNumber), String.valueOf(prevCharPos));
                                break;
                            case 3: // 回主选单
                                overlayImageName = null;
                                listMode = false;
                                game.changeScreen((byte) 0, (byte) 4);
                                break;
                        }
                    }
                    // After any choice the menu closes and the cursor resets; help, once shown,
                    // gets keys through handleHelpKey.
                    menuIndex = 0;
                    menuVisible = false;
                    break;
                case -7:
                    menuIndex = 0;
                    menuVisible = false;
                    break;
            }
            return;
        }
        if (helpVisible) {
            game.titleScreen.handleHelpKey(key);
            return;
        }
        if (listMode) {
            switch (key) {
                // Option cursor moves wrap around the option count.
                case -1: case Canvas.KEY_NUM2:
                    selectedOption--;
                    if (selectedOption < 0)
                        selectedOption = (byte) (optionItems.size() - 1);
                    break;
                case -2: case Canvas.KEY_NUM8:
                    selectedOption++;
                    if (selectedOption > (byte) (optionItems.size() - 1))
                        selectedOption = 0;
                    break;
                case -6:
                    menuVisible = true; // 弹出菜单
                    break;
                case -5: case Canvas.KEY_NUM5:
                    listMode = false;
                    // Characters 2 to 5 of the chosen raw option give the next segment, which is
                    // read from its start.
                    segmentNumber = Integer.parseInt(String.valueOf(optionItems.elementAt(selectedOption)).substring(2, 6));
                    charPos = 0;
                    lineStarts.removeAllElements();
                    runScriptLine(nextLine(findSegmentText(records, segmentNumber), charPos));
                    selectedOption = 0;
                    break;
            }
            return;
        }
        // Advancing needs 1000 ms since the last skip press; resetting lastKeyTime to 0 then lets
        // the next press through at once.
        if (key == Canvas.KEY_NUM5 || key == -7 || key == -5) {
            if (Math.abs((int) System.currentTimeMillis() - lastKeyTime) >= 1000) {
                runScriptLine(nextLine(findSegmentText(records, segmentNumber), charPos));
                lastKeyTime = 0;
            }
        }
        // At a segment start this key reads the first line; otherwise it opens the menu.
        if (key == -6) {
            if (charPos == 0) {
                runScriptLine(nextLine(findSegmentText(records, segmentNumber), charPos));
            } else {
                menuVisible = true;
            }
        } else if (key == Canvas.KEY_NUM0) {
            // 回到上一句
            if (Math.abs((int) System.currentTimeMillis() - lastKeyTime) >= 1000) {
                if (lineStarts.size() == 2) {
                    lineStarts.removeAllElements();
                    runScriptLine(nextLine(findSegmentText(records, segmentNumber), 0));
                }
                if (lineStarts.size() > 2) {
                    lineStarts.removeElementAt(lineStarts.size() - 1);
                    overlayImage = null;
                    runScriptLine(nextLine(findSegmentText(records, segmentNumber), Integer.parseInt(lineStarts.elementAt(lineStarts.size() - 2).toString())));
                    lineStarts.removeElementAt(lineStarts.size() - 1);
                }
                lastKeyTime = 0;
            }
        }
    }

    // 按键释放（未用）
    public void onKeyReleased(int key) {}

    // 拆分脚本段表
    private void parseRecords(String data, int chapterNumber) {
        int idx = 0;
        byte cnt = 0;
        // Sizes the offset array for a chapter's segment count; chapters other than 1 to 4 give
        // size 0.
        if (chapterNumber == 1) {
            cnt = 25;
        } else if (chapterNumber == 2) {
            cnt = 23;
        } else if (chapterNumber == 3) {
            cnt = 23;
        } else if (chapterNumber == 4) {
            cnt = 16;
        }
        int[] pos = new int[cnt];
        // Each colon marks a segment start; segment i runs from its colon up to the next colon or
        // the end of the data.
        for (int i = 0; i < data.length(); i++) {
            if (data.substring(i, i + 1).equals(":")) {
                pos[idx] = i;
                idx++;
            }
        }
        pos[idx] = data.length();
        records = new String[idx][2];
        for (int i = 0; i < records.length; i++) {
            records[i][1] = data.substring(pos[i], pos[i + 1]);
            // Characters 3 to 6 of a segment hold its number; the body starts at character 7 and
            // is trimmed.
            records[i][0] = records[i][1].substring(3, 7).trim();
            records[i][1] = records[i][1].substring(7, records[i][1].length()).trim();
        }
    }

    // 按编号查找脚本段
    private String findSegmentText(String[][] table, int key) {
        // Scans the table in order for the first row whose number equals key; if none matches or
        // parsing fails, it returns a fixed fallback string.
        String text = null;
        try {
            for (int i = 0; i < table.length; i++) {
                if (Integer.parseInt(records[i][0]) == key) {
                    text = table[i][1];
                    if (text == null) text = "奶奶的胸";
                    return text;
                }
            }
        } catch (Exception e) {
            return "奶奶的胸";
        }
        if (text == null) text = "奶奶的胸";
        return text;
    }

    // 读取下一行脚本
    private String nextLine(String txt, int pos) {
        String res;
        try {
            // Lines end at character 13; the next line begins two characters later, skipping a CR
            // LF pair. For "ab\r\ncd" from 0 it returns "ab" with charPos 4; from 4 it returns
            // "cd", and since no CR is left, segmentNumber rises by 10 and charPos becomes 0.
            int idx = txt.indexOf(13, pos);
            if (idx == -1) {
                idx = txt.length();
                // The end of a segment falls through to the next one, so segment numbers step by
                // 10 (10, 20, 30...). The read position, saved position and back history restart
                // with it.
                segmentNumber += 10;
                charPos = 0;
                prevCharPos = 0;
                lineStarts.removeAllElements();
            } else {
                prevCharPos = pos;
                charPos = idx + 2;
            }
            res = txt.substring(pos, idx);
        } catch (Exception e) {
            // Failures such as a null segment return a fixed fallback string instead of throwing.
            return "他妈的";
        }
        if (res == null) res = "他妈的";
        return res;
    }

    // 拆分选项
    private void parseOptions(String text) {
        try {
            optionItems.removeAllElements();
            int idx = 0;
            // Each option runs from the next "m" to the following carriage return; the text is cut
            // at that CR, and the loop goes on while more than 5 characters remain.
            while (text.length() > 5) {
                idx = text.indexOf("m");
                int p = text.indexOf(13, idx);
                optionItems.addElement(text.substring(idx, p));
                idx = p;
                text = text.substring(idx, text.length());
            }
        } catch (Exception e) {
            // A missing carriage return throws, which ends parsing and keeps the options collected
            // so far.
            game.log("error==" + e);
        }
    }

    // 执行脚本命令
    private void runScriptLine(String line) {
        if (line == null) return;
        String data = null;
        try {
            // The old sentence is cleared only after a finished one, so the new line replaces it.
            if (textFinished) {
                textFinished = false;
                typeIndex = 0;
                typedText = "";
            }
            // A leading slash marks a command; its second character picks which one.
            if (line.substring(0, 1).equals("/")) {
                String type = null;
                try {
                    type = line.substring(1, 2);
                } catch (Exception e) {
                    game.log("s1 error==" + e);
                }
                if (type.equals("i")) {
                    // Image subcommands: g stores the background name, s loads it (resuming the
                    // image loader if loadImage gives null), h stores the overlay name, d loads
                    // the overlay at a new random x, and z hides it.
                    String sub = line.substring(2, 3);
                    if (sub.equals("g")) {
                        imageName = line.substring(3, line.length()).trim();
                    } else if (sub.equals("s")) {
                        backgroundImage = null;
                        backgroundImage = game.loadImage("/" + imageName);
                        if (backgroundImage == null) {
                            game.imageLoader.resume();
                        }
                    } else if (sub.equals("h")) {
                        overlayImageName = line.substring(3, line.length()).trim();
                    } else if (sub.equals("d")) {
                        overlayImage = null;
                        overlayImage = game.loadImage("/" + overlayImageName);
                        overlayX = (byte) game.randomInt(60);
                    } else if (sub.equals("z")) {
                        overlayImage = null;
                    }
                } else if (type.equals("g")) {
                    // The digits after "/g" pick the transition; input is paused until it ends.
                    transitionType = (byte) Integer.parseInt(line.substring(2, line.length()));
                    showingTransition = true;
                } else if (type.equals("w")) {
                    // Waits in 100 ms units, read from the fourth character on.
                    game.sleep(Integer.parseInt(line.substring(3, line.length())) * 100);
                } else if (type.equals("b")) {
                    // Options come from the segment segmentNumber names now; if the /b line ended
                    // its segment, nextLine has already moved that on by 10.
                    listMode = true;
                    parseOptions(findSegmentText(records, segmentNumber));
                } else if (type.equals("j")) {
                    if (line.substring(2, 4).equals("np")) {
                        // Jump target is read from character 7 on, and reading restarts at that
                        // segment's start.
                        segmentNumber = Integer.parseInt(line.substring(7, line.length()).trim());
                        charPos = 0;
                        lineStarts.removeAllElements();
                    }
                } else if (type.equals("h")) {
                    // Replaces the canvas with a riddle form; commandAction handles its buttons
                    // and brings the canvas back.
                    Form form = new Form("请输入：");
                    guessField = new TextField("谜底：", "", 4, TextField.ANY);
                    okCommand = new Command("好了", Command.SCREEN, 1);
                    riddleCommand = new Command("查看谜面", Command.SCREEN, 1);
                    form.append(guessField);
                    form.addCommand(okCommand);
                    form.addCommand(riddleCommand);
                    form.setCommandListener(this);
                    Display.getDisplay(game.midlet).setCurrent(form);
                } else if (type.equals("n")) {
                    String sub = line.substring(2, 3);
                    // One digit sets the frame delay to digit*100 + 100, so "/n3" gives 400.
                    game.frameDelay = Integer.parseInt(sub.trim()) * 100 + 100;
                } else if (type.equals("N")) {
                    // Switches chapter by name and clears the table; returning here skips the
                    // automatic advance below.
                    chapter = line.substring(2, line.length());
                    records = null;
                    overlayImageName = null;
                    game.changeScreen((byte) 1, (byte) 0);
                    return;
                } else if (type.equals("E")) {
                    endingFlag = true;
                    return;
                }
                // Outside list mode a simulated confirm runs the next line at once, so commands
                // never wait for a key.
                if (!listMode) {
                    onKeyPressed(Canvas.KEY_NUM5);
                }
            } else {
                // Plain text is appended character by character with slashes dropped.
                for (int i = 0; i < line.length(); i++) {
                    data = line.substring(i, i + 1);
                    if (data.equals("/")) {
                        line.substring(i + 1, i + 2);
                    } else {
                        typedText = typedText + data;
                    }
                    if (i == line.length() - 1) {
                        textFinished = true;
                    }
                }
                // Records charPos, now the start of the next line, as the back history entry for
                // this line.
                lineStarts.addElement(String.valueOf(charPos));
            }
        } catch (Exception e) {
            // On failure it logs, marks the sentence finished and moves on to the next line.
            game.log("do one line string error==" + e);
            typeIndex = 0;
            textFinished = true;
            onKeyPressed(Canvas.KEY_NUM5);
        }
    }

    // 绘制转场动画
    private void paintTransition(Graphics g, int type) {
        int w = game.screenWidth;
        int h = game.screenHeight;
        if (type < 10) {
            g.setColor(0);
        } else {
            g.setColor(255, 255, 255);
        }
        // Patterns move 3 px per frame: type 1 is a curtain falling, type 2 opens the top 78 px
        // from the middle, type 3 narrows 15 px columns by 1 px per frame, and type 4 slides
        // alternate 10 px columns up and down.
        int moveX = 3;
        frame++;
        // After 25 frames the transition ends, the frame counter resets and the script moves to
        // the next line.
        if (frame > 25) {
            showingTransition = false;
            onKeyPressed(Canvas.KEY_NUM5);
            frame = 0;
            return;
        }
        switch (type) {
            case 1: case 11:
                g.fillRect(0, moveX * frame, w, h);
                break;
            case 2: case 12:
                g.fillRect(0, 0, w / 2 - moveX * frame, 78);
                g.fillRect(w / 2 + moveX * frame, 0, w / 2, 78);
                break;
            case 3: case 13:
                for (int i = 0; i < w / 15 + 1; i++) {
                    g.fillRect(i * 15, 0, 15 - frame, h);
                }
                break;
            case 4: case 14:
                for (int i = 0; i < w / 10 + 1; i++) {
                    if (i % 2 == 0) {
                        g.fillRect(i * 10, 0, 10, 78 - frame * moveX);
                    } else {
                        g.fillRect(i * 10, frame * moveX, 10, 78 - frame * moveX);
                    }
                }
                break;
        }
        // Each drawn frame pauses through game.sleep(200).
        game.sleep(200);
    }

    // 保存游戏
    public void saveGame(String segment, String lineStart) {
        // The "saving" notice stays up, and keys stay blocked, until the write finishes or fails.
        saveStatus = 1;
        try {
            recordStore = RecordStore.openRecordStore("store", true);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DataOutputStream dOut = new DataOutputStream(bOut);
            // Field order is chapter, segment, line start, background name, overlay name. loadGame
            // reads them in the same order.
            dOut.writeUTF(chapter);
            dOut.writeUTF(segment);
            dOut.writeUTF(lineStart);
            dOut.writeUTF(imageName);
            // "0" stands for no overlay when none is shown or the option list is up; init skips
            // names that short.
            if (overlayImage == null || listMode) {
                dOut.writeUTF("0");
            } else {
                dOut.writeUTF(overlayImageName);
            }
            byte[] b = bOut.toByteArray();
            // A single save slot: the first save adds record 1 and later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(b, 0, b.length);
            } else {
                recordStore.setRecord(1, b, 0, b.length);
            }
            recordStore.closeRecordStore();
            saveStatus = 2;
        } catch (Exception e) {
            game.log("open rs error:" + e.getMessage());
            // On failure the status clears so no notice shows, and the store is closed if it was
            // opened.
            saveStatus = 0;
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
                game.log("close rs error:" + e2.getMessage());
            }
        }
    }

    // 读取游戏
    public void loadGame() {
        try {
            // Opening without create throws when no save exists, which the catch turns into a
            // fresh start.
            recordStore = RecordStore.openRecordStore("store", false);
            // An empty store also resets to chapter 1, segment 10, offset 0.
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                chapter = "1";
                segmentNumber = 10;
                charPos = 0;
            } else {
                byte[] b = recordStore.getRecord(1);
                ByteArrayInputStream bIn = new ByteArrayInputStream(b);
                DataInputStream dIn = new DataInputStream(bIn);
                // Fields are read in the order saveGame wrote them; the saved line start goes into
                // charPos, so the next read replays that line.
                chapter = dIn.readUTF();
                segmentNumber = Integer.parseInt(dIn.readUTF());
                charPos = Integer.parseInt(dIn.readUTF());
                imageName = dIn.readUTF();
                overlayImageName = dIn.readUTF();
                recordStore.closeRecordStore();
                // The image loader is resumed so the loaded background name can be fetched.
                game.imageLoader.resume();
            }
        } catch (Exception e) {
            // Any read or parse failure resets the position to the start of the game.
            chapter = "1";
            segmentNumber = 10;
            charPos = 0;
            game.log("open rs error:" + e.getMessage());
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
                game.log("close rs error:" + e.getMessage());
            }
        }
    }
}
