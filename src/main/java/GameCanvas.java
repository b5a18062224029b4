/*
 * Runs the whole game on one full-screen canvas. The thread started in the constructor loops about
 * every 40 ms: updateScreen first carries out any pending screen change (loading and freeing
 * images, saving, resetting state), then the current screen's draw routine renders into a 176x176
 * offscreen buffer and flush pushes it to paint. Key callbacks mostly record keyCode or request a
 * screen through goTo or doAction, and the next frame acts on that. During play, the map grid, the
 * position and the facing drive updateBlocks, which picks the corridor pieces drawGame shows and
 * starts encounters, door jumps and pickups; combat state is shared with WaveManager and Effect
 * through public fields. Progress is kept in two record stores: "save" for the player and "modify"
 * for per-map edits.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends FullCanvas, so paint owns the whole display including the soft-key strip, and the soft
 * keys arrive as raw key codes; the Runnable body is the frame loop in run.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * When true, super-mode shots in handleInput spend no mana and paint adds a green banner; the
     * constructor clears it again.
     */
    public boolean godMode = false;
    /**
     * Screen ids held in screen, prevScreen and nextScreen; run and updateScreen switch on them,
     * and -1 stands for a screen that is being loaded.
     */
    private static final byte STATE_SPLASH = 0;
    private static final byte STATE_MAIN_MENU = 1;
    private static final byte STATE_GAME_MENU = 2;
    private static final byte STATE_HELP = 3;
    private static final byte STATE_SETTINGS = 4;
    private static final byte STATE_GAME = 5;
    private static final byte STATE_ITEMS = 6;
    private static final byte STATE_AREA_MAP = 7;
    private static final byte STATE_DOOR = 8;
    private static final byte STATE_INFO_MENU = 9;
    private static final byte STATE_STORY = 10;
    private static final byte STATE_HINT = 11;
    private static final byte STATE_ENDING = 12;
    /**
     * Sentinel for no pending key. It lies outside every arrow, soft-key and digit code, so
     * handleInput's keyCode - KEY_NUM0 gives -57, outside 0 to 9.
     */
    private static final byte NO_KEY = -9;
    /**
     * Raw codes FullCanvas reports for the four arrows, the centre select key and the two soft
     * keys; the handlers compare incoming key codes with them directly rather than going through
     * game actions.
     */
    private static final byte KEY_UP = -1;
    private static final byte KEY_DOWN = -2;
    private static final byte KEY_LEFT = -3;
    private static final byte KEY_RIGHT = -4;
    private static final byte KEY_SELECT = -5;
    private static final byte KEY_SOFT_LEFT = -6;
    private static final byte KEY_SOFT_RIGHT = -7;
    public static final byte LIMIT_A = 5;
    public static final byte LIMIT_B = 5;
    /**
     * Facing values in clockwise order, so the right arrow adds one and the left arrow subtracts
     * one, wrapping between 0 and 3; they also index heroImages on the maps.
     */
    public static final byte UP = 0;
    public static final byte RIGHT = 1;
    public static final byte DOWN = 2;
    public static final byte LEFT = 3;
    /**
     * Screen positions of the 25 corridor pieces that drawGame draws when blocked[piece] is set.
     * Pieces 12 to 15 are anchored at their centre; all others at their top-left corner. The index
     * is the piece number used throughout updateBlocks.
     */
    public static final short[][] SPRITE_POS = new short[][]{{74, 50}, {51, 40}, {31, 25}, {12, 11}, {44, 44}, {14, 36}, {122, 44}, {145, 36}, {48, 55}, {15, 39}, {117, 55}, {143, 39}, {44, 65}, {26, 64}, {132, 66}, {150, 64}, {57, 21}, {57, 21}, {0, 0}, {167, 0}, {0, 11}, {163, 11}, {86, 53}, {76, 53}, {66, 36}};
    /**
     * One row per map. Entry 0 is the tile set loadMap uses, and the remaining entries are the
     * enemy types loadEnemies loads. Map 0, for example, uses tile set 4 and loads enemy types 3
     * and 7.
     */
    public static final byte[][] MAP_INFO = new byte[][]{{4, 3, 7}, {0, 6, 2}, {0, 7, 5}, {0, 6, 4}, {1, 7, 4}, {2, 1, 3}, {3, 1, 0}};
    /**
     * One row per tile set, mapping each corridor piece number to an index in tiles. Rows 0 and 1
     * reach 21, matching the 22 images loadMap builds for those sets. Rows 2 to 4 reach 17,
     * matching 18 images, and send pieces 12 to 15 to the same images as pieces 4 and 5.
     */
    private static final byte[][] TILE_INDEX = new byte[][]{{0, 1, 2, 3, 4, 5, 4, 5, 11, 13, 12, 14, 9, 7, 10, 8, 17, 18, 6, 6, 15, 16, 19, 20, 21}, {0, 1, 2, 3, 4, 5, 4, 5, 11, 13, 12, 14, 9, 7, 10, 8, 17, 18, 6, 6, 15, 16, 19, 20, 21}, {0, 1, 2, 3, 4, 5, 4, 5, 7, 9, 8, 10, 4, 5, 4, 5, 13, 14, 6, 6, 11, 12, 15, 16, 17}, {0, 1, 2, 3, 4, 5, 4, 5, 7, 9, 8, 10, 4, 5, 4, 5, 13, 14, 6, 6, 11, 12, 15, 16, 17}, {0, 1, 2, 3, 4, 5, 4, 5, 7, 9, 8, 10, 4, 5, 4, 5, 13, 14, 6, 6, 11, 12, 15, 16, 17}};
    private static final byte SPRITE_COUNT = 25;
    /**
     * Horizontal sway of the probe hand after an arrow key: row 0 for up and down, row 1
     * (leftward) for the left arrow, row 2 (rightward) for the right arrow. drawGame reads the
     * entry at bobStep and then lowers bobStep, so a press starting at 5 on row 2 shows 15, 30,
     * 45, 30, 15 and then rests at 0.
     */
    private static final byte[][] BOB_OFFSETS = new byte[][]{{0, 1, 2, 3, 2, 1}, {0, -15, -30, -45, -30, -15}, {0, 15, 30, 45, 30, 15}};
    private MainMid midlet;
    private boolean running;
    private boolean paused;
    /**
     * Target frame length in milliseconds; run sleeps whatever part of it the frame did not use.
     */
    private int frameDelay;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;
    private static final int STEP_5 = 5;
    public Font font;
    private int textWidth;
    private int fontHeight;
    /**
     * Fixed at 176 for the offscreen buffer. paint assumes a canvas 32 px taller, placing the
     * buffer at y 16 and the soft-key labels at y 192.
     */
    public int width;
    public int height;
    /**
     * Offscreen frame; every draw routine writes here through bufferGraphics, and flush puts it on
     * screen.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Screen that run currently draws. loadScreen sets it to -1 while loading, so paint shows no
     * soft-key labels; updateScreen then sets it to nextScreen.
     */
    private byte screen;
    /**
     * Screen to return to from help, settings and the info menu. goTo fills it, while the
     * info-menu sub-screens set nextScreen directly, so it keeps pointing at the game menu.
     */
    private byte prevScreen;
    /**
     * Requested screen; it differs from screen only between a request and the next updateScreen
     * call.
     */
    private byte nextScreen;
    /**
     * Chosen in the main menu and read once when updateScreen starts play: true runs initNewGame,
     * false runs loadSavedGame.
     */
    private boolean newGame;
    /**
     * Cursor index in the current menu, or the help page number; updateScreen zeroes it on most
     * transitions.
     */
    private byte selected;
    /**
     * First of the three info-menu rows on view; navigate keeps selected between scrollTop and
     * scrollTop + 2.
     */
    private byte scrollTop;
    private RecordStore store;
    /**
     * Whether the "save" store holds a record. Without one, the main menu hides its first entry
     * and every visible index shifts down by one.
     */
    private boolean hasSave = false;
    private boolean initialized;
    public WaveManager waves;
    public Effect effect;
    private byte mapCount;
    /**
     * Index into doors of the door just stepped on, or -1 when none; enterDoor consumes it on the
     * STATE_DOOR frame.
     */
    private int doorIndex;
    private byte mapWidth;
    private byte mapHeight;
    /**
     * Grid indexed [x][y]. The ones digit is the terrain code: 1 blocks movement, and 2 to 5 are
     * codes whose role updateBlocks works out from the facing. The tens digit is an item when the
     * ones digit is 0 and a seal when it is 1 to 5. For example, 30 is item type 2 lying on the
     * floor, and 23 is a seal that item type 3 opens.
     */
    private byte[][] map;
    private byte mapIndex;
    /**
     * Taken from MAP_INFO for the current map. It selects the background, the tiles images and the
     * TILE_INDEX row. Only tile sets 0 and 1 get the alternating side pieces 12 to 15.
     */
    private byte tileSet;
    private byte tileCount;
    /**
     * Which of the 25 corridor pieces to draw this frame; updateBlocks clears it and fills it
     * again after each move or turn.
     */
    public boolean[] blocked;
    public byte zoneCount;
    /**
     * Per zone: x, y, wave type, and the starting value of waves.remaining, all read from the map
     * file.
     */
    public byte[][] zones;
    /**
     * Frames left before each zone can start an encounter again. It is set to 200 when one starts,
     * counted down by drawGame only while no wave is active, and reset to 0 by every loadMap.
     */
    public int[] zoneCooldown;
    public byte bonusCount;
    public byte doorCount;
    /**
     * Per door: x, y, target map, target x, target y and the facing on arrival, as loadMap reads
     * them and enterDoor applies them.
     */
    public byte[][] doors;
    public byte overrideCount;
    /**
     * Per entry: x, y and an item or seal type; applyOverrides stores type + 1 as the tens digit
     * of that cell.
     */
    public byte[][] overrides;
    /**
     * Set by each successful step. A zone encounter fires only while it is set, and drawGame
     * clears it on a tenth frame of an encounter after showing the probe.
     */
    private boolean stepped;
    /**
     * Set by each successful step and cleared when a door is taken; doors and pickups act only
     * while it is set.
     */
    private boolean moved;
    /**
     * Per map (7), a list of (x, y, code + 5) triples for visited cells whose code is 2 to 5.
     * drawMiniMap draws column value - 1 of tileImage over each of them. Saved in the "modify"
     * store.
     */
    private byte[][][] overlays;
    /**
     * Per map (7), a list of (x, y, new value) edits from pickups and opened seals. applyOverrides
     * replays them after every loadMap, because reloading restores all cells from the map file.
     */
    private byte[][][] tileChanges;
    /**
     * Pickup banner: drawGame shows itemNames[messageIndex] while messageTimer lasts; a pickup
     * sets it to 4 frames.
     */
    public boolean showMessage;
    public int messageTimer;
    public byte messageIndex;
    private byte playerX;
    private byte playerY;
    private byte facing;
    /**
     * True while the player is alive in a game. When drawGame finds it false, it shows the
     * game-over image and returns to the main menu.
     */
    public boolean started;
    /**
     * Damage of the last digit key: 2 in super mode, otherwise 1.
     */
    public int hitDamage;
    /**
     * Toggled by the star key; handleInput turns it off when mana falls below 2 during an
     * encounter.
     */
    public boolean superMode;
    /**
     * hp and mana start at 50, and the restoring items cap them at 999, the most the three-digit
     * status bar can show.
     */
    public int hp;
    public int mana;
    /**
     * Countdown through BOB_OFFSETS: 5 starts a sway, and 0 means the hand is at rest.
     */
    public int bobStep;
    private int bobAxis;
    /**
     * Set by a digit key during an encounter; drawGame draws the firing frame once and clears it.
     */
    public boolean fired;
    /**
     * Set when a dual-mode boss (zone type 0) is beaten; drawGame then starts the ending once the
     * player stands at (22, 21) on the last map.
     */
    public boolean endingPending;
    /**
     * Inventory as {type, count} pairs with one entry per type. Types 0 and 1 restore hp and mana;
     * types 2 to 6 open seals.
     */
    private byte[][] items;
    private byte itemType;
    private byte itemIndex;
    private byte unusedByte;
    /**
     * Text box geometry shared by item descriptions, story, hints and the ending; initTextBox
     * derives the per-line values from it.
     */
    private int textBoxW;
    private int textBoxH;
    byte lineHeight;
    byte charWidth;
    byte visibleLines;
    byte lineOffset;
    byte charsPerLine;
    byte textX;
    /**
     * Index of the first line drawn; initTextBox sets it to 0, and nothing here changes it.
     */
    private byte scrollLine;
    /**
     * Current text split into 10-character lines by splitText, replaced on every call.
     */
    private String[] lines;
    /**
     * Pixel scroll of the hint text; doAction resets it to 0 when a hint opens.
     */
    private int scrollPos;
    private Image loadBg;
    private Image menuBg;
    private Image[] menuFrames;
    private Image[] menuWords;
    private Image mapBg;
    /**
     * Corridor piece images for the current tile set, looked up through TILE_INDEX.
     */
    private Image[] tiles;
    private Image deadImage;
    /**
     * Frames per enemy type; only the types MAP_INFO lists for the current map are filled.
     */
    public Image[][] enemyFrames;
    public Image[] projectileFrames;
    /**
     * Index 0 is the marker for items farther ahead, 1 and 2 are the hp and mana items, 3 to 12
     * hold two frames for each seal item, and 13 and 14 are drawn under a floating crystal.
     */
    public Image[] itemImages;
    public Image[] unusedImages;
    /**
     * Entries 0 to 4 are seal images chosen by tens digit minus 1; entry 5 is the alternate frame
     * they flash with.
     */
    public Image[] sealImages;
    public Image[] animFrames;
    public Image tileImage;
    public Image[] heroImages;
    public Image[] probeImages;
    public Image pistol0;
    public Image pistol1;
    public Image pistol2;
    public Image pistol3;
    /**
     * Strip of 8 px digit glyphs that drawNumber cuts from.
     */
    public Image numImage;
    public Image xImage;
    public Image statusBar;
    public Image portrait;
    public Image chrFrame;
    public Image leftPanel;
    public Image[] tamaImages;
    private Image topFill;
    private Image bottomFill;
    /**
     * Last key pressed, or NO_KEY. In play it stays set until handleInput or drawGame consumes it;
     * on other screens keyReleased or the handlers clear it.
     */
    private int keyCode = NO_KEY;
    /**
     * Help pages, six lines each; paint draws the page chosen by selected.
     */
    private String[] introLines = new String[]{"   \u6e38\u620f\u4ecb\u7ecd", "\u5e73\u5e38\u72b6\u6001\u4e0b\uff0c", "\u4f7f\u7528\u65b9\u5411\u952e\u6765", "\u63a7\u5236\u79fb\u52a8\uff1b\u6218", "\u6597\u65f6\u901a\u8fc7\u6309\u4e0b", "\u4e0e\u654c\u4eba\u5934\u9876\u6570", "\u5b57\u76f8\u540c\u7684\u6309\u952e", "\u6765\u653b\u51fb\u3002\u968f\u65f6", "\u53ef\u4ee5\u6309\u4e0b\u661f\u53f7", "\u952e\u6765\u6539\u53d8\u653b\u51fb", "\u6a21\u5f0f\u3002\u8bf7\u591a\u6ce8", "\u610f\uff0c\u4f7f\u7528\u5f3a\u529b", "\u653b\u51fb\u6a21\u5f0f\u65f6\uff0c", "\u6bcf\u6b21\u653b\u51fb\u90fd\u8981", "\u6d88\u8017\u7075\u529b\uff0c\u4e00", "\u65e6\u7075\u529b\u8017\u5c3d\uff0c", "\u5219\u81ea\u52a8\u53d8\u4e3a\u666e", "\u901a\u653b\u51fb\u6a21\u5f0f\u3002", "\u6e38\u620f\u8fc7\u7a0b\u4e2d\uff0c", "# \u952e\u53ef\u5feb\u901f\u8fdb", "\u5165\u9053\u5177\u83dc\u5355\uff1b", "\u82e5\u9047\u5c01\u5370\uff0c\u8bf7", "\u7528\u5bf9\u5e94\u7684\u7834\u9b54", "\u6c34\u6676\u89e3\u9664\u95e8\u7684", "\u5c01\u5370\uff0c\u6c34\u6676\u548c", "\u5c01\u5370\u4e4b\u95f4\u662f\u4e00", "\u4e00\u5bf9\u5e94\u7684\uff0c\u4ed4", "\u7ec6\u641c\u5bfb\u5730\u56fe\u3002", "   \u516c\u53f8\u4ecb\u7ecd", "  \u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u6e38\u620f\u5f00\u53d1\u56e2\u961f", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "E-MAIL\uff1a", "svc@studio.example", "   \u9879\u76ee\u5c0f\u7ec4", "\u7b56\u5212\uff1a\u738b\u4e00", "\u7f8e\u672f\uff1a\u674e\u4e8c", "\u7a0b\u5e8f\uff1a\u8d75\u4e09"};
    /**
     * Pickup banner texts, indexed by item type.
     */
    private String[] itemNames = new String[]{"\u5f97\u5230\u6025\u6551\u7bb1", "\u5f97\u5230\u9b54\u529b\u74f6", "\u5f97\u5230\u84dd\u6c34\u6676", "\u5f97\u5230\u7d2b\u6c34\u6676", "\u5f97\u5230\u7ea2\u6c34\u6676", "\u5f97\u5230\u7eff\u6c34\u6676", "\u5f97\u5230\u9ec4\u6c34\u6676"};
    /**
     * Play frame count kept by drawGame: input is read on every fifth value and encounters advance
     * on every tenth.
     */
    private int tick = 1;
    /**
     * Item descriptions, indexed by item type, shown under the item carousel.
     */
    private String[] itemDescs = new String[]{"\u6025\u6551\u7bb1\uff1a\u5185\u542b\u5e38\u7528\u6025\u6551\u7528\u54c1\uff0c\u6062\u590d50\u70b9\u4f53\u529b", "\u9b54\u529b\u74f6\uff1a\u74f6\u4e2d\u7269\u53ef\u51dd\u805a\u7cbe\u795e\uff0c\u6062\u590d50\u70b9\u7075\u529b", "\u84dd\u6c34\u6676\uff1a\u4e00\u9897\u84dd\u8272\u7684\u6c34\u6676\uff0c\u4f3c\u4e4e\u53ef\u4ee5\u7834\u9664\u5c01\u5370", "\u7d2b\u6c34\u6676\uff1a\u4e00\u9897\u7d2b\u8272\u7684\u6c34\u6676\uff0c\u4f3c\u4e4e\u53ef\u4ee5\u7834\u9664\u5c01\u5370", "\u7ea2\u6c34\u6676\uff1a\u4e00\u9897\u7ea2\u8272\u7684\u6c34\u6676\uff0c\u4f3c\u4e4e\u53ef\u4ee5\u7834\u9664\u5c01\u5370", "\u7eff\u6c34\u6676\uff1a\u4e00\u9897\u7eff\u8272\u7684\u6c34\u6676\uff0c\u4f3c\u4e4e\u53ef\u4ee5\u7834\u9664\u5c01\u5370", "\u9ec4\u6c34\u6676\uff1a\u4e00\u9897\u9ec4\u8272\u7684\u6c34\u6676\uff0c\u4f3c\u4e4e\u53ef\u4ee5\u7834\u9664\u5c01\u5370"};
    /**
     * Info-menu rows. drawSaveMenu shows three of them starting at scrollTop, and navigate lets
     * selected run from 0 to 6.
     */
    private static final String[] mapMenu = new String[]{"\u533a\u57df\u5730\u56fe", "\u4efb\u52a1\u7b80\u4ecb", "\u5438\u8840\u4eba\u5076", "\u653b\u51fb\u65b9\u6cd5", "\u5c01\u5370\u4e4b\u95e8", "\u7834\u9b54\u6c34\u6676", "\u7075\u529b\u63a2\u6d4b\u5668", "7"};
    /**
     * Area title per map index, shown at the top of the area map.
     */
    private String[] areaNames = new String[]{"\u6f06\u9ed1\u901a\u9053", "\u9ed1\u697c\u4e00\u5c42", "\u9ed1\u697c\u4e8c\u5c42", "\u9ed1\u697c\u4e09\u5c42", "\u51b0\u5c01\u5730\u7262", "\u8ff7\u5931\u77f3\u5ba4", "\u865a\u5e7b\u4e4b\u95f4"};
    private String[] storyLines = new String[]{"\u5a1c\u5854\u838e\uff0c\u8fd9\u6b21\u7684\u4efb\u52a1\u662f\u4ec0\u4e48\uff1f", " ", "\u6700\u8fd1\u8fd9\u5ea7\u53e4\u5821\u5185\u51fa\u73b0\u4e00\u6279\u602a\u7269\uff0c\u597d\u50cf\u662f\u5438\u8840\u4eba\u5076\u7e41\u6b96\u7684\u3002", " ", "\u90a3\u5c31\u662f\u8bf4\u8981\u6211\u628a\u4ec0\u4e48\u5438\u8840\u4eba\u5076\u627e\u51fa\u6765\u5e72\u6389\u4e86\uff1f", " ", "\u771f\u806a\u660e\uff0c\u62a5\u916c\u53ef\u662f\u5f88\u4e30\u539a\u7684\uff01", " ", "\u8c22\u5566\uff01\u4ee5\u540e\u518d\u6709\u8fd9\u4e48\u597d\u6599\u7684\u5de5\u4f5c\u4e00\u5b9a\u8981\u8bb0\u5f97\u6211\u554a\uff01", " ", "\u5f53\u7136\uff0c\u5982\u679c\u60f3\u77e5\u9053\u4ec0\u4e48\u60c5\u62a5\u7684\u8bdd\u5c3d\u7ba1\u6765\u6211\u8fd9\u91cc\u5427\uff01"};
    /**
     * Texts for info-menu rows 2 to 6, looked up as hintLines[selected - 2].
     */
    private String[] hintLines = new String[]{"\u4e00\u79cd\u4ee5\u4eba\u7c7b\u4e3a\u9972\u6599\u7684\u53d8\u5f02\u4eba\u5076\uff0c\u7c7b\u4f3c\u5973\u738b\u8702\uff0c\u6709\u5f88\u5f3a\u7684\u7e41\u6b96\u80fd\u529b\u3002\u597d\u50cf\u9690\u85cf\u5728\u8fd9\u5ea7\u53e4\u5821\u7684\u5854\u9876\u865a\u5e7b\u4e4b\u95f4\u3002", "\u6ce8\u610f\u602a\u7269\u5934\u4e0a\u7684\u6570\u5b57\uff0c\u6309\u4e0b\u76f8\u5e94\u7684\u6570\u5b57\u952e\u5373\u53ef\u5bf9\u602a\u7269\u9020\u6210\u4f24\u5bb3\u3002\u6218\u6597\u4e2d\u6309*\u952e\u53ef\u4ee5\u5207\u6362\u4e3a\u8d85\u7ea7\u6a21\u5f0f\uff0c\u653b\u51fb\u529b\u52a0\u500d\uff0c\u4f46\u662f\u6d88\u8017\u7075\u529b\u503c\u3002", "\u4e00\u90e8\u5206\u901a\u9053\u7684\u95e8\u4e0a\u523b\u6709\u9b54\u65cf\u5c01\u5370\uff0c\u4e0d\u7834\u9664\u7684\u8bdd\u662f\u65e0\u6cd5\u901a\u8fc7\u7684\u3002", "\u4e00\u79cd\u5929\u7136\u7684\u6676\u4f53\uff0c\u5177\u6709\u7834\u9664\u9b54\u65cf\u5c01\u5370\u7684\u6548\u679c\u3002\u5177\u4f53\u65b9\u6cd5\u4e3a\uff1a\u7ad9\u5728\u95e8\u524d\u6253\u5f00\u9053\u5177\u9009\u9879\uff0c\u7136\u540e\u4f7f\u7528\u6c34\u6676\u3002\u6ce8\u610f\u4e0d\u540c\u989c\u8272\u7684\u5c01\u5370\u9700\u8981\u5bf9\u5e94\u989c\u8272\u7684\u6c34\u6676\u6765\u7834\u9664\u3002", "\u7075\u529b\u63a2\u6d4b\u88c5\u7f6e\uff0c\u5f53\u6b7b\u7075\u6216\u602a\u7269\u9760\u8fd1\u7684\u65f6\u5019\uff0c\u63a2\u6d4b\u6ce2\u7eb9\u4f1a\u7531\u7eff\u8f6c\u7ea2\u3002"};
    /**
     * Popups shown by useItem: 0 and 1 after restoring, 2 after opening a seal, 3 and 4 when hp or
     * mana is already at 999, 5 when a seal item does not fit the cell ahead, and 6 when there are
     * no items.
     */
    private static final String[] messages = new String[]{"\u6062\u590d\u4e8650\u70b9\u4f53\u529b", "\u6062\u590d\u4e8650\u70b9\u7075\u529b", "\u95e8\u4e0a\u7684\u5c01\u5370\u788e\u4e86", "\u4f53\u529b\u5df2\u8fbe\u5230\u6700\u5927", "\u7075\u529b\u5df2\u8fbe\u5230\u6700\u5927", "\u4e0d\u80fd\u5728\u8fd9\u91cc\u4f7f\u7528", "\u4f60\u5728\u80e1\u95f9\u4ec0\u4e48\uff1f"};
    private String[] endingLines = new String[]{"\u7ec8\u4e8e\u7ed3\u675f\u4e86\uff0c\u6ee1\u68d8\u624b\u7684\u554a\uff01", " ", "\u6765\uff0c\u8fd9\u6b21\u7684\u62a5\u916c\uff01", " ", "\u90a3\u5c31\u4e0d\u5ba2\u6c14\u5566^^", " ", "\u8fd9\u662f\u4ece\u5438\u8840\u4eba\u5076\u8eab\u4e0a\u53d1\u73b0\u7684\u5c01\u5370", " ", "\u8fd9\u4e2a\u5c01\u5370\u662f\u3002\u3002\u3002"};
    private Random random = new Random();
    /**
     * One counter shared by every nextTick call, whatever period each caller passes.
     */
    private byte frameTick = 0;
    private int pendingKey = -1;
    /**
     * Toggled in settings; every place that plays or stops music checks it first.
     */
    public boolean soundOn = false;
    SoundPlayer soundPlayer = new SoundPlayer();

    /**
     * Sets up the 176x176 buffer, requests the splash screen, creates the encounter and effect
     * helpers and starts the frame thread.
     */
    public GameCanvas(MainMid midlet) {
        this.midlet = midlet;
        this.font = Font.getDefaultFont();
        this.fontHeight = this.font.getHeight();
        this.width = 176;
        this.height = 176;
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        // -1 differs from STATE_SPLASH, so the first updateScreen call sees a pending change and
        // switches to the splash.
        this.screen = -1;
        this.goTo(STATE_SPLASH);
        this.waves = new WaveManager(this);
        this.effect = new Effect(this);
        this.mapCount = 7;
        this.blocked = new boolean[SPRITE_COUNT];
        this.initialized = true;
        this.running = true;
        this.paused = false;
        this.frameDelay = 40;
        this.godMode = false;
        this.endingPending = false;
        this.scrollPos = 0;
        (new Thread(this)).start();
        this.initTextBox();
    }

    /**
     * Copies the offscreen frame to the display and adds overlays that are not in the buffer: the
     * soft-key labels, the help page text and the god-mode banner.
     */
    public void paint(Graphics g) {
        g.setColor(255, 255, 255);
        if (this.screen != STATE_SPLASH) {
            g.setColor(0, 0, 0);
        }

        // Clears 32 px more than the buffer height, covering the strips above and below it where
        // the labels go.
        g.fillRect(0, 0, this.width, this.height + 32);
        if (this.screen == STATE_MAIN_MENU) {
            g.drawImage(this.menuBg, 0, 0, 0);
        }

        // The buffer sits 16 px down; the labels below use y = height - 16 + 32 = 192.
        g.drawImage(this.buffer, 0, 16, 0);
        g.setFont(this.font);
        switch(this.screen) {
            case STATE_MAIN_MENU:
            case STATE_GAME_MENU:
            case STATE_SETTINGS:
                g.setColor(255, 255, 255);
                // Left soft-key label on the menus where select acts.
                g.drawString("\u9009\u62e9", 0, this.height - 16 + 32, Graphics.TOP | Graphics.LEFT);
                break;
            case STATE_HELP:
                // Help text is drawn here rather than in drawHelp, so it lies over the buffer,
                // inside a 128x128 box placed at x (176 - 128) / 2 = 24 and y 40.
                g.translate((this.width - 128) / 2, 40);
                g.setColor(255, 255, 255);
                g.fillRect(-2, -2, 132, 132);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0, 228, 108);

                for(int line = 6 * this.selected; line < Math.min(6 * (this.selected + 1), this.introLines.length); ++line) {
                    g.drawString(this.introLines[line], 20, line % 6 * 20 + 4, 0);
                }

                // Arrows to earlier and later pages, hidden on the first page (0) and the last
                // (6).
                if (this.selected != 0) {
                    g.drawImage(this.menuFrames[3], -8, 64, 3);
                }

                if (this.selected != 6) {
                    g.drawImage(this.menuFrames[4], 136, 64, 3);
                }

                g.translate(-((this.width - 128) / 2), -40);
                g.setColor(255, 255, 255);
                g.drawString("\u8fd4\u56de", this.width, this.height - 16 + 32, Graphics.TOP | Graphics.RIGHT);
                break;
            case STATE_GAME:
                g.setColor(255, 255, 255);
                g.drawString("\u83dc\u5355", 0, this.height - 16 + 32, Graphics.TOP | Graphics.LEFT);
                break;
            case STATE_ITEMS:
                g.setColor(255, 255, 255);
                g.drawString("\u4f7f\u7528", 0, this.height - 16 + 32, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u8fd4\u56de", this.width, this.height - 16 + 32, Graphics.TOP | Graphics.RIGHT);
                break;
            case STATE_AREA_MAP:
            case STATE_HINT:
                g.setColor(255, 255, 255);
                g.drawString("\u8fd4\u56de", this.width, this.height - 16 + 32, Graphics.TOP | Graphics.RIGHT);
                break;
            case STATE_INFO_MENU:
                g.setColor(255, 255, 255);
                g.drawString("\u9009\u62e9", 0, this.height - 16 + 32, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.drawString("\u8fd4\u56de", this.width, this.height - 16 + 32, Graphics.TOP | Graphics.RIGHT);
                break;
            default:
                break;
        }

        // Drawn last so it sits over everything else.
        if (this.godMode) {
            g.setColor(0, 255, 0);
            g.drawString("\u65e0\u803b\u72b6\u6001", this.width / 2, this.height / 2 - 30, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    /**
     * Menu input for the main, game, help, settings and info screens. The soft keys act through
     * doAction, and the arrows move selected, clamped on help pages and wrapping elsewhere.
     */
    private void navigate(int key) {
        int maxIndex = 0;
        switch(this.screen) {
            case STATE_MAIN_MENU:
                // Highest index: without a save the main menu has one entry fewer, 0 to 3 instead
                // of 0 to 4.
                maxIndex = this.hasSave ? 4 : 3;
                break;
            case STATE_GAME_MENU:
                maxIndex = 5;
                break;
            case STATE_HELP:
                maxIndex = 6;
                break;
            case STATE_SETTINGS:
                maxIndex = 1;
                break;
            case STATE_INFO_MENU:
                maxIndex = 6;
                break;
            default:
                break;
        }

        switch(key) {
            // The right soft key is back (doAction 2) only on screens that have a back action;
            // elsewhere it does nothing.
            case KEY_SOFT_RIGHT:
                switch(this.screen) {
                    case STATE_HELP:
                    case STATE_ITEMS:
                    case STATE_AREA_MAP:
                    case STATE_INFO_MENU:
                        this.doAction(2);
                        this.keyCode = NO_KEY;
                        return;
                    default:
                        return;
                }
            // The left soft key and select share the select action.
            case KEY_SOFT_LEFT:
            case KEY_SELECT:
                switch(this.screen) {
                    case STATE_ITEMS:
                        this.doAction(4);
                        this.keyCode = NO_KEY;
                        return;
                    default:
                        this.doAction(1);
                        this.keyCode = NO_KEY;
                        return;
                }
            case KEY_RIGHT:
            case KEY_DOWN:
                ++this.selected;
                // Help pages stop at the ends instead of wrapping, matching the arrows paint hides
                // on pages 0 and 6.
                if (this.screen == STATE_HELP) {
                    if (this.selected > maxIndex) {
                        this.selected = (byte)maxIndex;
                    }
                } else if (this.selected > maxIndex) {
                    this.selected = 0;
                }

                // Keeps the cursor inside the three-row window. Going from 2 to 3 with scrollTop 0
                // gives 3 - 0 > 2, so scrollTop becomes 1; wrapping to 0 brings the window back to
                // the top.
                if (this.screen == STATE_INFO_MENU) {
                    if (this.selected - this.scrollTop > 2) {
                        this.scrollTop = (byte)(this.selected - 2);
                    } else if (this.selected == 0) {
                        this.scrollTop = this.selected;
                    }
                }
                break;
            case KEY_LEFT:
            case KEY_UP:
                --this.selected;
                if (this.screen == STATE_HELP) {
                    if (this.selected < 0) {
                        this.selected = 0;
                    }
                } else if (this.selected < 0) {
                    this.selected = (byte)maxIndex;
                }

                // Moving above the window pulls it up. Wrapping from 0 to 6 sets scrollTop to 4,
                // so rows 4 to 6 show.
                if (this.screen == STATE_INFO_MENU) {
                    if (this.selected < this.scrollTop) {
                        this.scrollTop = this.selected;
                    } else if (this.selected == maxIndex) {
                        this.scrollTop = (byte)(this.selected - 2);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Item screen input: the right soft key goes back, select and the left soft key use the item,
     * and the arrows move itemIndex with wrap over items.
     */
    private void moveItemCursor(int key) {
        switch(key) {
            case KEY_SOFT_RIGHT:
                switch(this.screen) {
                    case STATE_HELP:
                    case STATE_ITEMS:
                    case STATE_AREA_MAP:
                    case STATE_INFO_MENU:
                        this.doAction(2);
                        this.keyCode = NO_KEY;
                        return;
                    default:
                        return;
                }
            case KEY_SOFT_LEFT:
            case KEY_SELECT:
                switch(this.screen) {
                    case STATE_ITEMS:
                        this.doAction(4);
                        this.keyCode = NO_KEY;
                        return;
                    default:
                        this.doAction(1);
                        this.keyCode = NO_KEY;
                        return;
                }
            case KEY_RIGHT:
            case KEY_DOWN:
                // With three items, down from index 2 wraps to 0, and up from 0 wraps to 2.
                if (this.itemIndex < this.items.length - 1) {
                    ++this.itemIndex;
                } else {
                    this.itemIndex = 0;
                }
                break;
            case KEY_LEFT:
            case KEY_UP:
                if (this.itemIndex > 0) {
                    --this.itemIndex;
                } else {
                    this.itemIndex = (byte)(this.items.length - 1);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Hint screen input. Storing the key in keyCode lets drawScrollText keep scrolling one pixel
     * per frame while it is held, until keyReleased clears it.
     */
    private void scrollText(int key) {
        this.keyCode = key;
        switch(key) {
            case KEY_SOFT_RIGHT:
                switch(this.screen) {
                    case STATE_HELP:
                    case STATE_ITEMS:
                    case STATE_AREA_MAP:
                    case STATE_INFO_MENU:
                    case STATE_HINT:
                        this.doAction(2);
                        this.keyCode = NO_KEY;
                        return;
                    default:
                        return;
                }
            case KEY_RIGHT:
            case KEY_DOWN:
                ++this.scrollPos;
                // The bound is lineOffset + lines * 20 - textBoxH, the scroll at which the last
                // line reaches the bottom of the box; five lines give 2 + 100 - 44 = 58.
                if (this.scrollPos > this.lineOffset + (this.lines.length - this.scrollLine) * (this.lineHeight + this.lineOffset) - this.textBoxH) {
                    this.scrollPos = this.lineOffset + (this.lines.length - this.scrollLine) * (this.lineHeight + this.lineOffset) - this.textBoxH;
                }
                break;
            case KEY_LEFT:
            case KEY_UP:
                --this.scrollPos;
                if (this.scrollPos < 0) {
                    this.scrollPos = 0;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Routes each key by screen: menus go to navigate, the item screen to moveItemCursor and hints
     * to scrollText. In play and on the area map the key is stored in keyCode and handled here.
     */
    protected void keyPressed(int key) {
        switch(this.screen) {
            case STATE_MAIN_MENU:
            case STATE_GAME_MENU:
            case STATE_HELP:
            case STATE_SETTINGS:
            case STATE_INFO_MENU:
                this.navigate(key);
                break;
            case STATE_GAME:
                this.keyCode = key;
                // Star toggles super mode at once and the key is consumed, so handleInput never
                // sees it.
                if (this.keyCode == KEY_STAR) {
                    this.superMode = !this.superMode;
                    this.keyCode = NO_KEY;
                }

                // Pound jumps straight to the item screen from play.
                if (this.keyCode == KEY_POUND) {
                    this.goTo(STATE_ITEMS);
                    this.keyCode = NO_KEY;
                }

                // The left soft key opens the in-game menu; arrows and digits stay in keyCode for
                // handleInput and drawGame.
                switch(this.keyCode) {
                    case KEY_SOFT_LEFT:
                        this.doAction(3);
                        this.keyCode = NO_KEY;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_ITEMS:
                this.moveItemCursor(key);
                break;
            // The area map only offers back to the info menu; select reaches doAction(1), which
            // has no case for this screen.
            case STATE_AREA_MAP:
                this.keyCode = key;
                switch(this.keyCode) {
                    case KEY_SOFT_RIGHT:
                        switch(this.screen) {
                            case STATE_HELP:
                            case STATE_ITEMS:
                            case STATE_AREA_MAP:
                            case STATE_INFO_MENU:
                            case STATE_HINT:
                                this.doAction(2);
                                this.keyCode = NO_KEY;
                                break;
                            default:
                                break;
                        }
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_SELECT:
                        switch(this.screen) {
                            case STATE_ITEMS:
                                this.doAction(4);
                                this.keyCode = NO_KEY;
                                break;
                            default:
                                this.doAction(1);
                                this.keyCode = NO_KEY;
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STATE_HINT:
                this.scrollText(key);
                break;
            default:
                break;
        }

    }

    /**
     * Outside play, releasing the held key clears it. In play, keys are left for handleInput and
     * drawGame to consume on a fifth frame, so a tap shorter than five frames still counts.
     */
    protected void keyReleased(int key) {
        if (this.screen != STATE_GAME && this.keyCode == key) {
            this.keyCode = NO_KEY;
        }
    }

    /**
     * Actions: 1 select, 2 back, 3 open the in-game menu, 4 use an item. Most of them only set
     * nextScreen, directly or through goTo, and the next updateScreen does the work.
     */
    public void doAction(int action) {
        if (action == 1) {
            switch(this.screen) {
                case STATE_MAIN_MENU:
                    // Without a save the first entry is hidden, so adding one maps the visible
                    // rows onto the same choice numbers: row 0 then means choice 1, a new game.
                    int choice = this.selected;
                    if (!this.hasSave) {
                        ++choice;
                    }

                    // Choices: 0 continue, 1 new game, 2 help, 3 settings, 4 exit.
                    switch(choice) {
                        case 0:
                            this.newGame = false;
                            this.goTo(STATE_GAME);
                            break;
                        case 1:
                            this.newGame = true;
                            this.goTo(STATE_GAME);
                            break;
                        case 2:
                            this.goTo(STATE_HELP);
                            break;
                        case 3:
                            this.goTo(STATE_SETTINGS);
                            break;
                        case 4:
                            this.midlet.exit();
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_GAME_MENU:
                    switch(this.selected) {
                        case 0:
                            this.goTo(STATE_GAME);
                            break;
                        case 1:
                            this.goTo(STATE_ITEMS);
                            break;
                        case 2:
                            this.goTo(STATE_HELP);
                            break;
                        case 3:
                            this.goTo(STATE_SETTINGS);
                            break;
                        case 4:
                            this.goTo(STATE_INFO_MENU);
                            break;
                        case 5:
                            this.goTo(STATE_MAIN_MENU);
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_SETTINGS:
                    switch(this.selected) {
                        case 0:
                            this.soundOn = !this.soundOn;
                            break;
                        case 1:
                            // Back from settings: return to whichever screen opened it, recording
                            // settings as the previous one.
                            this.nextScreen = this.prevScreen;
                            this.prevScreen = this.screen;
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_INFO_MENU:
                    // Info rows: 0 area map, 1 story, 2 to 6 hints. These set nextScreen without
                    // goTo, so prevScreen stays the game menu for the later back from the info
                    // menu.
                    switch(this.selected) {
                        case 0:
                            this.nextScreen = STATE_AREA_MAP;
                            break;
                        case 1:
                            this.nextScreen = STATE_STORY;
                            break;
                        default:
                            // Split now, so drawScrollText has the lines from its first frame.
                            this.nextScreen = STATE_HINT;
                            this.scrollPos = 0;
                            this.splitText(this.hintLines[this.selected - 2]);
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (action == 3) {
            // Only sent from play, by the left soft key.
            this.goTo(STATE_GAME_MENU);
        } else if (action == 2) {
            switch(this.screen) {
                case STATE_HELP:
                    // Help and the info menu go back to where they came from; the swap records
                    // this screen as the previous one.
                    this.nextScreen = this.prevScreen;
                    this.prevScreen = this.screen;
                    break;
                case STATE_ITEMS:
                    // Back from the item screen always resumes play.
                    this.prevScreen = this.screen;
                    this.nextScreen = STATE_GAME;
                    break;
                case STATE_AREA_MAP:
                case STATE_STORY:
                case STATE_HINT:
                    this.nextScreen = STATE_INFO_MENU;
                    break;
                case STATE_INFO_MENU:
                    this.nextScreen = this.prevScreen;
                    this.prevScreen = this.screen;
                    break;
                default:
                    break;
            }
        } else if (action == 4) {
            // Only sent by select or the left soft key on the item screen.
            this.useItem();
        }

    }

    /**
     * Frame loop. Some draw routines block for seconds (logo, story, ending, game over), and the
     * loop simply carries on after them.
     */
    public void run() {
        // Loaded first because drawLoadingBar, which every load uses, draws it.
        this.loadBg = this.loadImage("/load/0.png");

        while(this.running) {
            try {
                long frameStart = System.currentTimeMillis();
                if (!this.paused) {
                    // Screen changes happen here at the start of a frame and never inside a key
                    // callback, so all loading runs on this thread.
                    this.updateScreen();
                    switch(this.screen) {
                        case STATE_SPLASH:
                            this.runSplash();
                            break;
                        case STATE_MAIN_MENU:
                            this.drawMenu();
                            break;
                        case STATE_GAME_MENU:
                            this.drawSubMenu();
                            break;
                        case STATE_HELP:
                            this.drawHelp();
                            break;
                        case STATE_SETTINGS:
                            this.drawTitle();
                            break;
                        case STATE_GAME:
                            this.drawGame();
                            break;
                        case STATE_ITEMS:
                            this.drawItemPick();
                            break;
                        case STATE_AREA_MAP:
                            this.drawAreaMap();
                            break;
                        case STATE_DOOR:
                            this.enterDoor();
                            break;
                        case STATE_INFO_MENU:
                            this.drawSaveMenu();
                            break;
                        case STATE_STORY:
                            this.drawStory();
                            break;
                        case STATE_HINT:
                            this.drawScrollText();
                            break;
                        case STATE_ENDING:
                            this.drawEnding();
                            break;
                        default:
                            break;
                    }
                }

                long frameEnd = System.currentTimeMillis();
                // Sleep is frameDelay minus the time the frame used, never below 0: a 15 ms frame
                // sleeps 25 ms, and a 60 ms frame sleeps 0.
                int sleepTime = (int)(this.frameDelay - (frameEnd - frameStart < this.frameDelay ? frameEnd - frameStart : this.frameDelay));
                // Each frame asks for a collection and yields before sleeping.
                System.gc();
                Thread.yield();
                this.pause(sleepTime);
            } catch (Exception e) {
                // An exception inside a frame is printed, and the loop goes on to the next frame.
                e.printStackTrace();
            }
        }

    }

    /**
     * Plays the blocking logo sequence, then requests the main menu. Leaving the splash is what
     * checks for a save and loads the menu images.
     */
    private void runSplash() {
        this.showLogo();
        this.prevScreen = this.screen;
        this.nextScreen = STATE_MAIN_MENU;
    }

    /**
     * Draws the main menu box with the word for the current entry; the two side pieces move out by
     * 3 px for 10 frames out of every 20.
     */
    private void drawMenu() {
        // Same shift as in doAction, so the word index equals the choice number, from 0 continue
        // to 4 exit.
        int word = this.selected;
        if (!this.hasSave) {
            ++word;
        }

        this.bufferGraphics.drawImage(this.menuBg, this.width / 2, this.height / 2, 3);
        this.bufferGraphics.translate(this.width / 2, this.height * 3 / 4);
        this.bufferGraphics.drawImage(this.menuFrames[0], 0, 0, 3);
        // frame / 10 * 3 is 0 or 3 px, depending on which half of the 20-tick cycle the shared
        // counter is in.
        int frame = this.nextTick(20);
        this.bufferGraphics.drawImage(this.menuFrames[1], -70 - frame / 10 * 3, 0, 3);
        this.bufferGraphics.drawImage(this.menuFrames[2], 70 + frame / 10 * 3, 0, 3);
        this.bufferGraphics.drawImage(this.menuWords[word], 0, 0, 3);
        this.bufferGraphics.translate(-(this.width / 2), -(this.height * 3 / 4));
        this.flush();
    }

    /**
     * In-game menu drawn over the map background with the status bar; each row reuses one of the
     * menu word images.
     */
    private void drawSubMenu() {
        // Rows 0 resume, 1 items, 2 help, 3 settings, 4 info and 5 main menu map to word images 0,
        // 6, 2, 3, 11 and 5; images 2 and 3 are the same words the main menu shows for help and
        // settings.
        byte word = this.selected;
        switch(this.selected) {
            case 0:
                word = 0;
                break;
            case 1:
                word = 6;
                break;
            case 2:
                word = 2;
                break;
            case 3:
                word = 3;
                break;
            case 4:
                word = 11;
                break;
            case 5:
                word = 5;
                break;
            default:
                break;
        }

        this.bufferGraphics.drawImage(this.mapBg, 0, 0, 0);
        this.drawStatusBar();
        this.bufferGraphics.translate(this.width / 2, this.height / 2);
        this.bufferGraphics.drawImage(this.menuFrames[0], 0, 0, 3);
        int frame = this.nextTick(20);
        this.bufferGraphics.drawImage(this.menuFrames[1], -70 - frame / 10 * 3, 0, 3);
        this.bufferGraphics.drawImage(this.menuFrames[2], 70 + frame / 10 * 3, 0, 3);
        this.bufferGraphics.drawImage(this.menuWords[word], 0, 0, 3);
        this.bufferGraphics.translate(-(this.width / 2), -(this.height / 2));
        this.flush();
    }

    /**
     * Draws only the background, since paint draws the page itself. Coming from the game menu it
     * keeps the map look; otherwise it uses the menu background.
     */
    private void drawHelp() {
        if (this.prevScreen == STATE_GAME_MENU) {
            this.bufferGraphics.drawImage(this.mapBg, 0, 0, 0);
            this.drawStatusBar();
        } else {
            this.bufferGraphics.drawImage(this.menuBg, 0, 0, 0);
        }

        this.flush();
    }

    /**
     * Settings screen: row 0 shows a label with the sound state word (8 on, 9 off), and row 1
     * shows the back word. The box sits lower when opened from the main menu, and the same
     * condition undoes the translate afterwards.
     */
    private void drawTitle() {
        if (this.prevScreen == STATE_GAME_MENU) {
            this.bufferGraphics.drawImage(this.mapBg, 0, 0, 0);
            this.bufferGraphics.translate(this.width / 2, this.height / 2);
        } else {
            this.bufferGraphics.drawImage(this.menuBg, 0, 0, 0);
            this.bufferGraphics.translate(this.width / 2, this.height * 3 / 4);
        }

        this.bufferGraphics.drawImage(this.menuFrames[0], 0, 0, 3);
        int frame = this.nextTick(20);
        this.bufferGraphics.drawImage(this.menuFrames[1], -70 - frame / 10 * 3, 0, 3);
        this.bufferGraphics.drawImage(this.menuFrames[2], 70 + frame / 10 * 3, 0, 3);
        // Only row 0 has a value to show; any other row draws the single back word.
        switch(this.selected) {
            case 0:
                this.bufferGraphics.drawImage(this.menuWords[7], -15, 0, 3);
                this.bufferGraphics.drawImage(this.menuWords[this.soundOn ? 8 : 9], 36, 0, 3);
                break;
            default:
                this.bufferGraphics.drawImage(this.menuWords[10], 0, 0, 3);
                break;
        }

        if (this.prevScreen == STATE_GAME_MENU) {
            this.bufferGraphics.translate(-(this.width / 2), -(this.height / 2));
        } else {
            this.bufferGraphics.translate(-(this.width / 2), -(this.height * 3 / 4));
        }

        this.flush();
    }

    /**
     * One play frame: input, encounter update, corridor view, item and seal sprites, encounter or
     * mini map, the hand, the banner and the status bar, then boss timers, cooldowns and the
     * game-over and ending checks. Steps and turns reach the corridor view only through
     * updateBlocks, which runs during the sway.
     */
    private void drawGame() {
        // Every fifth frame, about 200 ms at 40 ms frames.
        if (this.tick % 5 == 0) {
            this.handleInput();
        }

        // Encounter movement advances on every tenth frame.
        if (this.waves.active && this.tick % 10 == 0) {
            this.waves.update();
        }

        this.bufferGraphics.drawImage(this.mapBg, 0, 0, 0);

        // Draws the flagged pieces in index order, so higher-numbered pieces cover lower ones.
        for(int sprite = 0; sprite < SPRITE_COUNT; ++sprite) {
            if (this.blocked[sprite]) {
                this.bufferGraphics.drawImage(this.tiles[TILE_INDEX[this.tileSet][sprite]], SPRITE_POS[sprite][0], SPRITE_POS[sprite][1], sprite >= 12 && sprite <= 15 ? 3 : 0);
            }
        }

        // flashing seal on a sealed door in front of the player
        if ((this.blocked[16] || this.blocked[17]) && (this.map[this.playerX][this.playerY - 1] / 10 != 0 && this.map[this.playerX][this.playerY - 1] % 10 >= 1 && this.map[this.playerX][this.playerY - 1] % 10 <= 5 && this.facing == UP || this.map[this.playerX][this.playerY + 1] / 10 != 0 && this.map[this.playerX][this.playerY + 1] % 10 >= 1 && this.map[this.playerX][this.playerY + 1] % 10 <= 5 && this.facing == DOWN || this.map[this.playerX - 1][this.playerY] / 10 != 0 && this.map[this.playerX - 1][this.playerY] % 10 >= 1 && this.map[this.playerX - 1][this.playerY] % 10 <= 5 && this.facing == LEFT || this.map[this.playerX + 1][this.playerY] / 10 != 0 && this.map[this.playerX + 1][this.playerY] % 10 >= 1 && this.map[this.playerX + 1][this.playerY] % 10 <= 5 && this.facing == RIGHT)) {
            // blink is 0 or 1 over a 16-tick cycle, and the index (tens - 1) * blink + 5 * dark
            // alternates between the seal's own image and sealImages[5]. For tens digit 2, blink 1
            // gives image 1 and blink 0 gives image 5.
            int blink = this.nextTick(16) / 8;
            int dark = blink == 0 ? 1 : 0;
            if (this.facing == UP) {
                this.bufferGraphics.drawImage(this.sealImages[(this.map[this.playerX][this.playerY - 1] / 10 - 1) * blink + 5 * dark], this.width / 2 - 3, this.height / 2 - 10, 3);
            } else if (this.facing == DOWN) {
                this.bufferGraphics.drawImage(this.sealImages[(this.map[this.playerX][this.playerY + 1] / 10 - 1) * blink + 5 * dark], this.width / 2 - 3, this.height / 2 - 10, 3);
            } else if (this.facing == LEFT) {
                this.bufferGraphics.drawImage(this.sealImages[(this.map[this.playerX - 1][this.playerY] / 10 - 1) * blink + 5 * dark], this.width / 2 - 3, this.height / 2 - 10, 3);
            } else if (this.facing == RIGHT) {
                this.bufferGraphics.drawImage(this.sealImages[(this.map[this.playerX + 1][this.playerY] / 10 - 1) * blink + 5 * dark], this.width / 2 - 3, this.height / 2 - 10, 3);
            }
        }

        // Item on the cell ahead, only when that cell's ones digit is 0. An adjacent item gets its
        // real image. Items two to four cells ahead show the marker itemImages[0], placed higher
        // on screen the farther they are, and the search stops at the first cell that is not
        // floor.
        switch(this.facing) {
            case UP:
                if (this.map[this.playerX][this.playerY - 1] % 10 == 0) {
                    if (this.map[this.playerX][this.playerY - 1] / 10 != 0) {
                        // bob is 0 or 1. A tens digit t from 3 to 7 picks itemImages[2t - 3 +
                        // bob]: t 3 gives 3 or 4, and t 7 gives 11 or 12.
                        int bob = this.nextTick(20) / 10;
                        Image image;
                        switch(this.map[this.playerX][this.playerY - 1] / 10) {
                            case 1:
                                image = this.itemImages[1];
                                break;
                            case 2:
                                image = this.itemImages[2];
                                break;
                            case 3:
                                image = this.itemImages[3 + bob];
                                break;
                            case 4:
                                image = this.itemImages[5 + bob];
                                break;
                            case 5:
                                image = this.itemImages[7 + bob];
                                break;
                            case 6:
                                image = this.itemImages[9 + bob];
                                break;
                            case 7:
                                image = this.itemImages[11 + bob];
                                break;
                            default:
                                image = this.itemImages[0];
                                break;
                        }
                        // Seal items (tens digit above 2) rise 3 px on alternate beats, with
                        // itemImages[14 - bob] drawn below them.
                        if (this.map[this.playerX][this.playerY - 1] / 10 > 2) {
                            this.bufferGraphics.drawImage(image, this.width / 2, this.height / 2 - bob * 3, 3);
                            this.bufferGraphics.drawImage(this.itemImages[14 - bob], this.width / 2, this.height / 2 + 20, 3);
                            break;
                        }
                        // The hp and mana items sit lower, on the floor.
                        this.bufferGraphics.drawImage(image, this.width / 2, this.height * 3 / 5 + 10, 3);
                        break;
                    }
                    // Two cells ahead the marker goes at 3/5 of the height, three cells at 1/2 and
                    // four cells at 2/5.
                    if (this.map[this.playerX][this.playerY - 2] % 10 == 0) {
                        if (this.map[this.playerX][this.playerY - 2] / 10 != 0) {
                            this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 3 / 5, 3);
                            break;
                        }
                        if (this.map[this.playerX][this.playerY - 3] % 10 == 0) {
                            if (this.map[this.playerX][this.playerY - 3] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height / 2, 3);
                                break;
                            }
                            if (this.map[this.playerX][this.playerY - 4] % 10 == 0 && this.map[this.playerX][this.playerY - 4] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 2 / 5, 3);
                            }
                        }
                    }
                }
                break;
            case RIGHT:
                // Same search as when facing up, along increasing x.
                if (this.map[this.playerX + 1][this.playerY] % 10 == 0) {
                    if (this.map[this.playerX + 1][this.playerY] / 10 != 0) {
                        int bob = this.nextTick(20) / 10;
                        Image image;
                        switch(this.map[this.playerX + 1][this.playerY] / 10) {
                            case 1:
                                image = this.itemImages[1];
                                break;
                            case 2:
                                image = this.itemImages[2];
                                break;
                            case 3:
                                image = this.itemImages[3 + bob];
                                break;
                            case 4:
                                image = this.itemImages[5 + bob];
                                break;
                            case 5:
                                image = this.itemImages[7 + bob];
                                break;
                            case 6:
                                image = this.itemImages[9 + bob];
                                break;
                            case 7:
                                image = this.itemImages[11 + bob];
                                break;
                            default:
                                image = this.itemImages[0];
                                break;
                        }
                        if (this.map[this.playerX + 1][this.playerY] / 10 > 2) {
                            this.bufferGraphics.drawImage(image, this.width / 2, this.height / 2 - bob * 3, 3);
                            this.bufferGraphics.drawImage(this.itemImages[14 - bob], this.width / 2, this.height / 2 + 20, 3);
                            break;
                        }
                        this.bufferGraphics.drawImage(image, this.width / 2, this.height * 3 / 5 + 10, 3);
                        break;
                    }
                    if (this.map[this.playerX + 2][this.playerY] % 10 == 0) {
                        if (this.map[this.playerX + 2][this.playerY] / 10 != 0) {
                            this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 3 / 5, 3);
                            break;
                        }
                        if (this.map[this.playerX + 3][this.playerY] % 10 == 0) {
                            if (this.map[this.playerX + 3][this.playerY] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height / 2, 3);
                                break;
                            }
                            if (this.map[this.playerX + 4][this.playerY] % 10 == 0 && this.map[this.playerX + 4][this.playerY] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 2 / 5, 3);
                            }
                        }
                    }
                }
                break;
            case DOWN:
                // Same search along increasing y.
                if (this.map[this.playerX][this.playerY + 1] % 10 == 0) {
                    if (this.map[this.playerX][this.playerY + 1] / 10 != 0) {
                        int bob = this.nextTick(20) / 10;
                        Image image;
                        switch(this.map[this.playerX][this.playerY + 1] / 10) {
                            case 1:
                                image = this.itemImages[1];
                                break;
                            case 2:
                                image = this.itemImages[2];
                                break;
                            case 3:
                                image = this.itemImages[3 + bob];
                                break;
                            case 4:
                                image = this.itemImages[5 + bob];
                                break;
                            case 5:
                                image = this.itemImages[7 + bob];
                                break;
                            case 6:
                                image = this.itemImages[9 + bob];
                                break;
                            case 7:
                                image = this.itemImages[11 + bob];
                                break;
                            default:
                                image = this.itemImages[0];
                                break;
                        }
                        if (this.map[this.playerX][this.playerY + 1] / 10 > 2) {
                            this.bufferGraphics.drawImage(image, this.width / 2, this.height / 2 - bob * 3, 3);
                            this.bufferGraphics.drawImage(this.itemImages[14 - bob], this.width / 2, this.height / 2 + 20, 3);
                            break;
                        }
                        this.bufferGraphics.drawImage(image, this.width / 2, this.height * 3 / 5 + 10, 3);
                        break;
                    }
                    if (this.map[this.playerX][this.playerY + 2] % 10 == 0) {
                        if (this.map[this.playerX][this.playerY + 2] / 10 != 0) {
                            this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 3 / 5, 3);
                            break;
                        }
                        if (this.map[this.playerX][this.playerY + 3] % 10 == 0) {
                            if (this.map[this.playerX][this.playerY + 3] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height / 2, 3);
                                break;
                            }
                            if (this.map[this.playerX][this.playerY + 4] % 10 == 0 && this.map[this.playerX][this.playerY + 4] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 2 / 5, 3);
                            }
                        }
                    }
                }
                break;
            case LEFT:
                // Same search along decreasing x.
                if (this.map[this.playerX - 1][this.playerY] % 10 == 0) {
                    if (this.map[this.playerX - 1][this.playerY] / 10 != 0) {
                        int bob = this.nextTick(20) / 10;
                        Image image;
                        switch(this.map[this.playerX - 1][this.playerY] / 10) {
                            case 1:
                                image = this.itemImages[1];
                                break;
                            case 2:
                                image = this.itemImages[2];
                                break;
                            case 3:
                                image = this.itemImages[3 + bob];
                                break;
                            case 4:
                                image = this.itemImages[5 + bob];
                                break;
                            case 5:
                                image = this.itemImages[7 + bob];
                                break;
                            case 6:
                                image = this.itemImages[9 + bob];
                                break;
                            case 7:
                                image = this.itemImages[11 + bob];
                                break;
                            default:
                                image = this.itemImages[0];
                                break;
                        }
                        if (this.map[this.playerX - 1][this.playerY] / 10 > 2) {
                            this.bufferGraphics.drawImage(image, this.width / 2, this.height / 2 - bob * 3, 3);
                            this.bufferGraphics.drawImage(this.itemImages[14 - bob], this.width / 2, this.height / 2 + 20, 3);
                            break;
                        }
                        this.bufferGraphics.drawImage(image, this.width / 2, this.height * 3 / 5 + 10, 3);
                        break;
                    }
                    if (this.map[this.playerX - 2][this.playerY] % 10 == 0) {
                        if (this.map[this.playerX - 2][this.playerY] / 10 != 0) {
                            this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 3 / 5, 3);
                            break;
                        }
                        if (this.map[this.playerX - 3][this.playerY] % 10 == 0) {
                            if (this.map[this.playerX - 3][this.playerY] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height / 2, 3);
                                break;
                            }
                            if (this.map[this.playerX - 4][this.playerY] % 10 == 0 && this.map[this.playerX - 4][this.playerY] / 10 != 0) {
                                this.bufferGraphics.drawImage(this.itemImages[0], this.width / 2, this.height * 2 / 5, 3);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // While an encounter is active, its sprites replace the mini map.
        if (this.waves.active) {
            this.waves.render(this.bufferGraphics);
        }

        // Hit effects are drawn whether or not an encounter is active.
        this.effect.render(this.bufferGraphics);
        if (!this.waves.active) {
            this.drawMiniMap();
        }

        // Hand: during an encounter, the probe shows after a step until the next tenth frame;
        // otherwise the pistol shows (pistol1 and pistol3 in super mode), with the firing frame
        // added once per digit key.
        if (this.waves.active) {
            if (this.stepped) {
                this.bufferGraphics.drawImage(this.probeImages[6], this.width / 2, this.height - 18 - 18, 3);
                // Probe frames 3 to 5 are used during encounters; tick / 2 % 3 changes every two
                // frames.
                this.bufferGraphics.drawImage(this.probeImages[this.tick / 2 % 3 + 3], this.width / 2 - 20 + 14, this.height - 35 + 3 - 18, 0);
                if (this.tick % 10 == 0) {
                    this.stepped = false;
                    if (this.soundOn) {
                        this.stopSound();
                    }
                }
            } else if (this.superMode) {
                this.bufferGraphics.drawImage(this.pistol1, this.width / 2, this.height - 21 - 18, 3);
                if (this.fired) {
                    this.bufferGraphics.drawImage(this.pistol3, this.width / 2, this.height - 21 - 18, 3);
                    this.fired = false;
                }
            } else {
                this.bufferGraphics.drawImage(this.pistol0, this.width / 2, this.height - 21 - 18, 3);
                if (this.fired) {
                    this.bufferGraphics.drawImage(this.pistol2, this.width / 2, this.height - 21 - 18, 3);
                    this.fired = false;
                }
            }
        } else {
            // On the same fifth frame that handleInput ran, an arrow starts a sway and keyCode is
            // cleared, so each press moves or turns the player at most once.
            if (this.tick % 5 == 0) {
                switch(this.keyCode) {
                    case KEY_RIGHT:
                        this.bobAxis = 2;
                        this.bobStep = 5;
                        break;
                    case KEY_LEFT:
                        this.bobAxis = 1;
                        this.bobStep = 5;
                        break;
                    case KEY_DOWN:
                    case KEY_UP:
                        this.bobAxis = 0;
                        this.bobStep = 5;
                        break;
                    default:
                        break;
                }

                this.keyCode = NO_KEY;
            }

            // The offset is read before bobStep is lowered: a sway starting at 5 shows the entries
            // at indices 5 down to 1 and then stays at 0.
            byte offset = BOB_OFFSETS[this.bobAxis][this.bobStep];
            if (this.bobStep > 0) {
                --this.bobStep;
                // The corridor view is rebuilt on the frame after the sway starts, when bobStep
                // passes 3. Zones, doors and pickups are checked at that point too.
                if (this.bobStep == 3) {
                    this.updateBlocks();
                }
            }

            this.bufferGraphics.drawImage(this.probeImages[6], this.width / 2 + offset, this.height - 18 - 18, 3);
            this.bufferGraphics.drawImage(this.probeImages[this.tick / 2 % 3], this.width / 2 - 20 + 14 + offset, this.height - 35 + 3 - 18, 0);
        }

        // The banner lasts the 4 frames set by the pickup, then the message index is cleared.
        if (this.showMessage) {
            this.bufferGraphics.setColor(255, 255, 255);
            this.bufferGraphics.drawString(this.itemNames[this.messageIndex], this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
            --this.messageTimer;
            if (this.messageTimer <= 0) {
                this.showMessage = false;
                this.messageIndex = -1;
            }
        }

        this.drawStatusBar();
        this.flush();
        // Boss countdowns advance on every tenth frame and only in phase 3. When one reaches 0 it
        // spawns and restarts (volleyTimer at 40 for kind 6, otherwise 30; counter at 40).
        if (this.waves.active && this.tick % 10 == 0) {
            if (this.waves.attacking) {
                if (this.waves.volleyTimer > 0 && this.waves.phase == 3) {
                    --this.waves.volleyTimer;
                }

                if (this.waves.volleyTimer <= 0) {
                    this.waves.spawnAll();
                    this.waves.volleyTimer = this.waves.kind == 6 ? 40 : 30;
                }

                if (this.waves.counter > 0 && this.waves.phase == 3) {
                    --this.waves.counter;
                }

                if (this.waves.counter <= 0) {
                    this.waves.spawnSecondary();
                    this.waves.counter = 40;
                }
            } else {
                // Ordinary encounters spawn here on every tenth frame; the spawn rules live in
                // WaveManager.
                this.waves.spawn();
            }
        }

        // Zone cooldowns run down only outside encounters.
        if (!this.waves.active) {
            for(int zone = 0; zone < this.zoneCount; ++zone) {
                if (this.zoneCooldown[zone] > 0) {
                    --this.zoneCooldown[zone];
                }
            }
        }

        // Game over: the final frame is shown and held for 3 s on this thread, then the main menu
        // is requested.
        if (!this.started) {
            this.bufferGraphics.setColor(255, 255, 255);
            this.bufferGraphics.drawImage(this.deadImage, this.width / 2, this.height / 2, 3);
            this.bufferGraphics.drawString("\u6e38\u620f\u7ed3\u675f", this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
            this.flush();
            this.pause(3000);
            this.goTo(STATE_MAIN_MENU);
        } else if (this.mapIndex == this.mapCount - 1 && this.playerX == 22 && this.playerY == 21 && !this.waves.active && this.tick % 5 > 3 && this.endingPending) {
            this.goTo(STATE_ENDING);
            this.endingPending = false;
        }

        // Advances once per play frame, after all the checks above have read it.
        ++this.tick;
    }

    /**
     * Item screen: a single item sits centred, two items sit side by side with the box on
     * itemIndex, and three or more form a carousel of previous, current and next with the current
     * one boxed in the middle. The current item's description goes below.
     */
    private void drawItemPick() {
        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.bufferGraphics.setColor(0, 240, 192);
        this.bufferGraphics.fillRect(0, 0, this.width, 61);
        this.bufferGraphics.fillRect(0, this.height - 61, this.width, 61);
        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height / 2 - 30);
        this.bufferGraphics.setColor(255, 255, 255);
        this.bufferGraphics.drawString("\u9009\u62e9\u9053\u5177", this.width / 2, 15, Graphics.TOP | Graphics.HCENTER);
        // With one item the box is fixed in the centre.
        if (this.items.length == 1) {
            // Image for an item type: types 0 and 1 use itemImages[type + 1]; seal items use the
            // first of their two frames, (type - 2) * 2 + 3, so type 4 gives 7.
            if (this.items[0][0] < 2) {
                this.bufferGraphics.drawImage(this.itemImages[this.items[0][0] + 1], this.width / 2, this.height / 2, 3);
            } else {
                this.bufferGraphics.drawImage(this.itemImages[(this.items[0][0] + 1 - 3) * 2 + 3], this.width / 2, this.height / 2, 3);
            }

            // The count is shown only above 1: one digit below 10, otherwise the tens and ones
            // digits.
            if (this.items[0][1] > 1) {
                if (this.items[0][1] < 10) {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 12, this.height / 2 + 10, 3);
                    this.drawNumber(this.items[0][1] % 10, this.bufferGraphics, this.width / 2 + 16, this.height / 2 + 10);
                } else {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 10, this.height / 2 + 10, 3);
                    this.drawNumber(this.items[0][1] % 100 / 10, this.bufferGraphics, this.width / 2 + 14, this.height / 2 + 10);
                    this.drawNumber(this.items[0][1] % 10, this.bufferGraphics, this.width / 2 + 24, this.height / 2 + 10);
                }
            }

            this.bufferGraphics.setColor(255, 0, 0);
            this.bufferGraphics.drawRect(this.width / 2 - 24, this.height / 2 - 20, 48, 40);
        } else if (this.items.length == 2) {
            if (this.items[0][0] < 2) {
                this.bufferGraphics.drawImage(this.itemImages[this.items[0][0] + 1], this.width / 2 - 39, this.height / 2, 3);
            } else {
                this.bufferGraphics.drawImage(this.itemImages[(this.items[0][0] + 1 - 3) * 2 + 3], this.width / 2 - 39, this.height / 2, 3);
            }

            if (this.items[0][1] > 1) {
                if (this.items[0][1] < 10) {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 12 - 39, this.height / 2 + 16, 3);
                    this.drawNumber(this.items[0][1] % 10, this.bufferGraphics, this.width / 2 + 16 - 39, this.height / 2 + 10);
                } else {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 10 - 39, this.height / 2 + 16, 3);
                    this.drawNumber(this.items[0][1] % 100 / 10, this.bufferGraphics, this.width / 2 + 14 - 39, this.height / 2 + 10);
                    this.drawNumber(this.items[0][1] % 10, this.bufferGraphics, this.width / 2 + 24 - 39, this.height / 2 + 10);
                }
            }

            if (this.items[1][0] < 2) {
                this.bufferGraphics.drawImage(this.itemImages[this.items[1][0] + 1], this.width / 2 + 39, this.height / 2, 3);
            } else {
                this.bufferGraphics.drawImage(this.itemImages[(this.items[1][0] + 1 - 3) * 2 + 3], this.width / 2 + 39, this.height / 2, 3);
            }

            if (this.items[1][1] > 1) {
                if (this.items[1][1] < 10) {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 12 + 39, this.height / 2 + 16, 3);
                    this.drawNumber(this.items[1][1] % 10, this.bufferGraphics, this.width / 2 + 16 + 39, this.height / 2 + 10);
                } else {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 10 + 39, this.height / 2 + 16, 3);
                    this.drawNumber(this.items[1][1] % 100 / 10, this.bufferGraphics, this.width / 2 + 14 + 39, this.height / 2 + 10);
                    this.drawNumber(this.items[1][1] % 10, this.bufferGraphics, this.width / 2 + 24 + 39, this.height / 2 + 10);
                }
            }

            this.bufferGraphics.setColor(255, 0, 0);
            // Box x is 88 - 63 + 78 * itemIndex: index 0 frames the left item centred at 88 - 39,
            // and index 1 the right one at 88 + 39.
            this.bufferGraphics.drawRect(this.width / 2 - 24 - 39 + this.itemIndex * 78, this.height / 2 - 20, 48, 40);
        } else if (this.items.length >= 3) {
            // Neighbours wrap: with three items and itemIndex 0, the left slot shows item 2 and
            // the right slot item 1.
            if (this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][0] < 2) {
                this.bufferGraphics.drawImage(this.itemImages[this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][0] + 1], this.width / 2 - 48, this.height / 2, 3);
            } else {
                this.bufferGraphics.drawImage(this.itemImages[(this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][0] + 1 - 3) * 2 + 3], this.width / 2 - 48, this.height / 2, 3);
            }

            if (this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][1] > 1) {
                if (this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][1] < 10) {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 12 - 48, this.height / 2 + 16, 3);
                    this.drawNumber(this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][1] % 10, this.bufferGraphics, this.width / 2 + 16 - 48, this.height / 2 + 10);
                } else {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 10 - 48, this.height / 2 + 10, 3);
                    this.drawNumber(this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][1] % 100 / 10, this.bufferGraphics, this.width / 2 + 14 - 48, this.height / 2 + 10);
                    this.drawNumber(this.items[(this.itemIndex - 1 + this.items.length) % this.items.length][1] % 10, this.bufferGraphics, this.width / 2 + 24 - 48, this.height / 2 + 10);
                }
            }

            if (this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][0] < 2) {
                this.bufferGraphics.drawImage(this.itemImages[this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][0] + 1], this.width / 2 - 0, this.height / 2, 3);
            } else {
                this.bufferGraphics.drawImage(this.itemImages[(this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][0] + 1 - 3) * 2 + 3], this.width / 2 - 0, this.height / 2, 3);
            }

            if (this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][1] > 1) {
                if (this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][1] < 10) {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 12 - 0, this.height / 2 + 16, 3);
                    this.drawNumber(this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][1] % 10, this.bufferGraphics, this.width / 2 + 16 - 0, this.height / 2 + 10);
                } else {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 10 - 0, this.height / 2 + 10, 3);
                    this.drawNumber(this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][1] % 100 / 10, this.bufferGraphics, this.width / 2 + 14 - 0, this.height / 2 + 10);
                    this.drawNumber(this.items[(this.itemIndex - 0 + this.items.length) % this.items.length][1] % 10, this.bufferGraphics, this.width / 2 + 24 - 0, this.height / 2 + 10);
                }
            }

            if (this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][0] < 2) {
                this.bufferGraphics.drawImage(this.itemImages[this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][0] + 1], this.width / 2 + 48, this.height / 2, 3);
            } else {
                this.bufferGraphics.drawImage(this.itemImages[(this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][0] + 1 - 3) * 2 + 3], this.width / 2 + 48, this.height / 2, 3);
            }

            if (this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][1] > 1) {
                if (this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][1] < 10) {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 12 + 48, this.height / 2 + 16, 3);
                    this.drawNumber(this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][1] % 10, this.bufferGraphics, this.width / 2 + 16 + 48, this.height / 2 + 10);
                } else {
                    this.bufferGraphics.drawImage(this.xImage, this.width / 2 + 10 + 48, this.height / 2 + 10, 3);
                    this.drawNumber(this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][1] % 100 / 10, this.bufferGraphics, this.width / 2 + 14 + 48, this.height / 2 + 10);
                    this.drawNumber(this.items[(this.itemIndex + 1 + this.items.length) % this.items.length][1] % 10, this.bufferGraphics, this.width / 2 + 24 + 48, this.height / 2 + 10);
                }
            }

            this.bufferGraphics.setColor(255, 0, 0);
            this.bufferGraphics.drawRect(this.width / 2 - 24, this.height / 2 - 20, 48, 40);
            // The carousel arrows come from menuFrames, which stays loaded for the whole run.
            this.bufferGraphics.drawImage(this.menuFrames[3], 6, this.height / 2, 3);
            this.bufferGraphics.drawImage(this.menuFrames[4], this.width - 6, this.height / 2, 3);
        }

        // Clears the strip under the row again before the description is drawn.
        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, this.height / 2 + 30, this.width, this.height / 2 - 30);
        // Guarded because an empty list has no current item to describe.
        if (this.items.length > 0) {
            this.drawTextBox(this.itemDescs[this.items[this.itemIndex][0]]);
        }

        this.flush();
    }

    /**
     * Info menu: a character panel with a three-frame animation on top, three rows of mapMenu
     * below and an arrow at the selected row. The top part stays in the buffer for the story and
     * hint screens, which redraw only from y 77 down.
     */
    private void drawSaveMenu() {
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.bufferGraphics.drawImage(this.chrFrame, 0, 0, 0);
        this.bufferGraphics.drawImage(this.leftPanel, 5, 7, 0);
        // nextTick(9) / 3 gives 0, 1 or 2.
        this.bufferGraphics.drawImage(this.tamaImages[this.nextTick(9) / 3], 110, 7, 0);
        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, 77, this.width, this.height - 77);
        // Rows are 30 px apart, and the arrow sits at row selected - scrollTop.
        this.bufferGraphics.drawImage(this.menuFrames[4], 18, 89 + (this.selected - this.scrollTop) * 30, 3);
        this.bufferGraphics.setColor(255, 255, 255);

        for(byte row = 0; row < 3; ++row) {
            this.bufferGraphics.drawString(mapMenu[this.scrollTop + row], this.width / 2, 79 + row * 30, Graphics.TOP | Graphics.HCENTER);
        }

        this.flush();
    }

    /**
     * Whole map at 5 px per cell, centred when it is smaller than 30 cells, with the hero image
     * chosen by facing.
     */
    private void drawAreaMap() {
        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.bufferGraphics.setColor(255, 255, 255);
        this.bufferGraphics.drawString(this.areaNames[this.mapIndex], this.width / 2, 3, Graphics.TOP | Graphics.HCENTER);
        // Centring: a map 20 cells wide gets (30 - 20) * 5 / 2 = 25 px of extra offset.
        int offsetX = this.mapWidth > 30 ? 0 : (30 - this.mapWidth) * 5 / 2;
        int offsetY = this.mapHeight > 30 ? 0 : (30 - this.mapHeight) * 5 / 2;
        this.bufferGraphics.translate((this.width - 150) / 2 + offsetX, 25 + offsetY);

        for(int x = 0; x < this.mapWidth; ++x) {
            for(int y = 0; y < this.mapHeight; ++y) {
                // Positive cells show column (ones - 1) of tileImage through a 5x5 clip; cells
                // holding 0 or a negative multiple of 10 are filled black.
                if (this.map[x][y] > 0) {
                    this.bufferGraphics.setClip(x * 5, y * 5, 5, 5);
                    this.bufferGraphics.drawImage(this.tileImage, x * 5 - (this.map[x][y] % 10 - 1) * 5, y * 5, 0);
                    this.bufferGraphics.setClip(0, 0, this.width, this.height);
                } else if (this.map[x][y] % 10 == 0) {
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(x * 5, y * 5, 5, 5);
                }

                // The hero image is clipped to the player's cell.
                if (x == this.playerX && y == this.playerY) {
                    this.bufferGraphics.setClip(x * 5, y * 5, 5, 5);
                    this.bufferGraphics.drawImage(this.heroImages[this.facing], x * 5, y * 5, 0);
                    this.bufferGraphics.setClip(0, 0, this.width, this.height);
                }
            }
        }

        this.bufferGraphics.translate(-((this.width - 150) / 2 + offsetX), -(25 + offsetY));
        this.bufferGraphics.setClip(0, 0, this.width, this.height);
        this.flush();
    }

    /**
     * Blocking: each storyLines entry is split and scrolled up 2 px per step from the bottom of
     * the box until its last line passes the top limit; then the screen returns to the info menu.
     * Keys are not read meanwhile.
     */
    private void drawStory() {
        this.bufferGraphics.setColor(128, 128, 196);
        // Only the lower part is redrawn, so the info menu's character panel stays on screen.
        this.bufferGraphics.fillRect(0, 77, this.width, this.height - 77);
        this.bufferGraphics.translate((this.width - this.textBoxW) / 2, (this.height - this.textBoxH) / 2 + 30);
        this.bufferGraphics.setClip(0, -8, this.textBoxW, this.textBoxH + 18);

        for(byte entry = 0; entry < this.storyLines.length; ++entry) {
            this.splitText(this.storyLines[entry]);
            int scrolling = 1;
            int step = 0;

            while(scrolling != 0) {
                ++step;
                this.bufferGraphics.setColor(128, 128, 196);
                this.bufferGraphics.fillRect(0, -8, this.textBoxW, this.textBoxH + 18);

                for(int line = this.scrollLine; line < this.lines.length; ++line) {
                    // Line i of an entry sits at 44 - 2 + 20i - 2 * step and is drawn only while
                    // some of it is inside the box.
                    if (this.textBoxH - this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - step * 2 < this.textBoxH && this.textBoxH - this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - step * 2 + 8 > -1) {
                        this.drawLine(this.textX, this.textBoxH - this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - step * 2, this.lines[line]);
                    }

                    try {
                        System.gc();
                        // Each drawn line sleeps 50 ms, which sets the scroll speed.
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }

                    // End test: a one-line entry stops once 42 + 20 - 2 * step < 45, at step 9,
                    // and then waits 200 ms.
                    if (this.textBoxH - this.lineOffset + (this.lines.length - this.scrollLine) * (this.lineHeight + this.lineOffset) - step * 2 < this.textBoxH + 1) {
                        scrolling = 0;
                        this.pause(200);
                    }
                }

                this.flush();
            }
        }

        this.bufferGraphics.translate(-((this.width - this.textBoxW) / 2), -((this.height - this.textBoxH) / 2 + 30));
        this.bufferGraphics.setClip(0, 0, this.width, this.height);
        // Same as pressing back: returns to the info menu.
        this.doAction(2);
    }

    /**
     * Hint screen: applies a held arrow once per frame, then draws the lines inside the box,
     * offset by scrollPos.
     */
    private void drawScrollText() {
        // keyCode stays set until the key is released, so holding the key keeps scrolling one
        // pixel per frame.
        switch(this.keyCode) {
            case KEY_RIGHT:
            case KEY_DOWN:
                ++this.scrollPos;
                if (this.scrollPos > this.lineOffset + (this.lines.length - this.scrollLine) * (this.lineHeight + this.lineOffset) - this.textBoxH) {
                    this.scrollPos = this.lineOffset + (this.lines.length - this.scrollLine) * (this.lineHeight + this.lineOffset) - this.textBoxH;
                }
                break;
            case KEY_LEFT:
            case KEY_UP:
                --this.scrollPos;
                if (this.scrollPos < 0) {
                    this.scrollPos = 0;
                }
                break;
            default:
                break;
        }

        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, 77, this.width, this.height - 77);
        this.bufferGraphics.translate((this.width - this.textBoxW) / 2, (this.height - this.textBoxH) / 2 + 30);
        this.bufferGraphics.setClip(0, -8, this.textBoxW, this.textBoxH + 16);
        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, -8, this.textBoxW, this.textBoxH + 16);

        for(int line = this.scrollLine; line < this.lines.length; ++line) {
            // Line i sits at 2 + 20i - scrollPos; at scrollPos 0 the first three lines land at 2,
            // 22 and 42.
            if (0 + this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - this.scrollPos * 1 < this.textBoxH && 0 + this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - this.scrollPos * 1 + 8 > -1) {
                this.drawLine(this.textX, 0 + this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - this.scrollPos * 1, this.lines[line]);
            }

            try {
                System.gc();
                // 5 ms per line.
                Thread.sleep(5L);
            } catch (Exception e) {
            }
        }

        this.bufferGraphics.translate(-((this.width - this.textBoxW) / 2), -((this.height - this.textBoxH) / 2 + 30));
        this.bufferGraphics.setClip(0, 0, this.width, this.height);
        this.flush();
    }

    /**
     * Moves the player through the door at doorIndex: sets the map, position and facing from the
     * door, reloads the map and enemy images, rebuilds the view and returns to play.
     */
    private void enterDoor() {
        // mapIndex must change before loadScreen, which reads it in loadMap and loadEnemies.
        this.mapIndex = this.doors[this.doorIndex][2];
        this.playerX = this.doors[this.doorIndex][3];
        this.playerY = this.doors[this.doorIndex][4];
        this.facing = this.doors[this.doorIndex][5];
        this.unloadScreen(STATE_DOOR);
        this.loadScreen(STATE_DOOR);
        // Builds the new corridor view before the first play frame on the new map.
        this.updateBlocks();
        // Cleared so the same door is not taken again.
        this.doorIndex = -1;
        this.goTo(STATE_GAME);
    }

    /**
     * Blocking intro: two reveal animations of 24 and 20 steps, each step held 20 ms on top of its
     * drawing time. The images are local and dropped on return.
     */
    private void showLogo() {
        try {
            Image slogan = Image.createImage("/logo/slogan.png");
            Image monternet = Image.createImage("/logo/monternet.png");
            Image logo = Image.createImage("/logo/logo.png");
            Image box = Image.createImage("/logo/bbox50.png");

            for(int step = 1; step <= 24; ++step) {
                this.bufferGraphics.setColor(255, 255, 255);
                this.bufferGraphics.fillRect(0, 0, this.width, this.height);
                this.bufferGraphics.drawImage(monternet, (this.width - 120) / 2, (this.height - 72 - 20 - 20) / 2, 0);
                // The clip widens 5 px per step, uncovering 120 px of the slogan by step 24.
                this.bufferGraphics.setClip((this.width - 120) / 2, (this.height - 72 - 20 - 20) / 2 + 72 + 20, step * 5, 20);
                this.bufferGraphics.drawImage(slogan, (this.width - 120) / 2, (this.height - 72 - 20 - 20) / 2 + 72 + 20, 0);
                this.bufferGraphics.setClip(0, 0, this.width, this.height);
                this.flush();
                this.pause(20);
            }

            for(int step = 1; step <= 20; ++step) {
                this.bufferGraphics.setColor(255, 255, 255);
                this.bufferGraphics.fillRect(0, 0, this.width, this.height);
                this.bufferGraphics.drawImage(box, 4, 18, 0);
                // The logo slides in from the right 7 px per step, showing 140 px plus an 18 px
                // margin by step 20.
                this.bufferGraphics.setClip(this.width - step * 7 - 18, 140, step * 7 + 18, 27);
                this.bufferGraphics.drawImage(logo, this.width - step * 7 - 18, 140, 0);
                this.bufferGraphics.setClip(0, 0, this.width, this.height);
                this.flush();
                this.pause(20);
            }

            System.gc();
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows loading progress over the last frame; the bar is done * 82 / total px wide, so 2 of 4
     * gives 41 px. It needs loadBg, which run loads first.
     */
    private void drawLoadingBar(int done, int total) {
        this.bufferGraphics.drawImage(this.buffer, 0, 0, 0);
        this.bufferGraphics.drawImage(this.loadBg, (this.width - 128) / 2, (this.height - 64) / 2, 0);
        this.bufferGraphics.setColor(113, 27, 0);
        this.bufferGraphics.fillRect((this.width - 128) / 2 + 23, (this.height - 64) / 2 + 13, done * 82 / total, 18);
        this.flush();
    }

    /**
     * A 9x9-cell window at 5 px per cell, centred on the player and pushed back inside the map at
     * its edges. At playerX 2 the left edge becomes 0; on a 30-wide map at playerX 28 it becomes
     * 21.
     */
    private void drawMiniMap() {
        int size = 9;
        int left = this.playerX - size / 2;
        int top = this.playerY - size / 2;
        if (left < 0) {
            left = 0;
        } else if (left > this.mapWidth - size) {
            left = this.mapWidth - size;
        }

        if (top < 0) {
            top = 0;
        } else if (top > this.mapHeight - size) {
            top = this.mapHeight - size;
        }

        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, size * 5, size * 5);

        for(int x = 0; x < size; ++x) {
            for(int y = 0; y < size; ++y) {
                if (this.map[left + x][top + y] > 0) {
                    this.bufferGraphics.setClip(x * 5, y * 5, 5, 5);
                    this.bufferGraphics.drawImage(this.tileImage, x * 5 - (this.map[left + x][top + y] % 10 - 1) * 5, y * 5, 0);
                    // Visited overlays apply only to cells whose whole value is 2 to 5, that is,
                    // cells holding no item or seal.
                    if (this.map[left + x][top + y] > 1 && this.map[left + x][top + y] < 6) {
                        for(int entry = 0; entry < this.overlays[this.mapIndex].length; ++entry) {
                            if (left + x == this.overlays[this.mapIndex][entry][0] && top + y == this.overlays[this.mapIndex][entry][1]) {
                                this.bufferGraphics.drawImage(this.tileImage, x * 5 - (this.overlays[this.mapIndex][entry][2] - 1) * 5, y * 5, 0);
                            }
                        }
                    }

                    this.bufferGraphics.setClip(0, 0, this.width, this.height);
                }
            }
        }

        // The hero is placed at the centre of its cell within the window.
        this.bufferGraphics.drawImage(this.heroImages[this.facing], (this.playerX - left) * 5 + 2, (this.playerY - top) * 5 + 2, 3);
    }

    /**
     * hp and mana as three digits each; values of 1000 or more show their last three digits.
     */
    private void drawStatusBar() {
        this.bufferGraphics.drawImage(this.statusBar, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
        this.bufferGraphics.drawImage(this.portrait, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
        this.drawNumber(this.hp % 1000 / 100, this.bufferGraphics, 44, this.height - 18 + 5);
        this.drawNumber(this.hp % 100 / 10, this.bufferGraphics, 54, this.height - 18 + 5);
        this.drawNumber(this.hp % 10 / 1, this.bufferGraphics, 64, this.height - 18 + 5);
        this.drawNumber(this.mana % 1000 / 100, this.bufferGraphics, 85, this.height - 18 + 5);
        this.drawNumber(this.mana % 100 / 10, this.bufferGraphics, 95, this.height - 18 + 5);
        this.drawNumber(this.mana % 10 / 1, this.bufferGraphics, 105, this.height - 18 + 5);
    }

    /**
     * Cuts one digit from the strip: the image is clipped to 8x8 and shifted left by digit * 8, so
     * 7 draws the strip at x - 56. The clip is then reset to the full buffer, so callers cannot
     * keep their own clip across this call.
     */
    public void drawNumber(int digit, Graphics g, int x, int y) {
        g.setClip(x, y, 8, 8);
        g.drawImage(this.numImage, x - digit * 8, y, 0);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * The digit an enemy carries, centred on the point.
     */
    public void drawLabel(int id, Graphics g, int x, int y) {
        this.drawNumber(id, g, x - 4, y - 4);
    }

    /**
     * Carries out a pending screen change, choosing the work by the pair of current and next
     * screen: loading and freeing images, resetting state, saving, and starting or stopping music.
     * screen takes the new value only after that.
     */
    private void updateScreen() {
        if (this.nextScreen != this.screen) {
            switch(this.screen) {
                // Leaving the splash: check for a save and load the menu images for the first
                // time.
                case STATE_SPLASH:
                    this.selected = 0;
                    this.hasSave = this.readRecordExists("save");
                    this.loadMenuImages();
                    break;
                case STATE_MAIN_MENU:
                    switch(this.nextScreen) {
                        case STATE_HELP:
                        case STATE_SETTINGS:
                            this.selected = 0;
                            break;
                        // Starting play: encounter and effect state are cleared, then either a new
                        // game is built or the save is read, both of which set mapIndex before the
                        // map loads.
                        case STATE_GAME:
                            this.keyCode = NO_KEY;
                            this.unloadScreen(STATE_MAIN_MENU);
                            this.started = true;
                            this.bobStep = 0;
                            this.doorIndex = -1;
                            this.endingPending = false;
                            this.waves.reset();
                            this.effect.reset();
                            if (this.newGame) {
                                this.initNewGame();
                            } else {
                                this.loadSavedGame();
                            }

                            this.loadScreen(STATE_GAME);
                            // Builds the first corridor view before the first play frame.
                            this.updateBlocks();
                            if (this.soundOn) {
                                this.stopSound();
                                this.playSound(0, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_GAME_MENU:
                    switch(this.nextScreen) {
                        case STATE_MAIN_MENU:
                            // Leaving through the in-game menu to the main menu is the only path
                            // that writes the save (a new game writes only the tile record). Death
                            // and the ending return to the menu without saving.
                            this.saveGame("save");
                            this.saveTiles("modify");
                            this.selected = 0;
                            this.hasSave = this.readRecordExists("save");
                            this.unloadScreen(STATE_GAME);
                            this.loadScreen(STATE_MAIN_MENU);
                            break;
                        case STATE_HELP:
                        case STATE_SETTINGS:
                            this.selected = 0;
                            break;
                        // Resuming: the game menu never frees the game images, so nothing is
                        // reloaded; music restarts unless an encounter is running.
                        case STATE_GAME:
                            this.keyCode = NO_KEY;
                            this.updateBlocks();
                            if (this.soundOn && !this.waves.active) {
                                this.stopSound();
                                this.playSound(0, true);
                            }
                            break;
                        case STATE_ITEMS:
                            this.itemIndex = 0;
                            // Game images are freed for the item screen, which needs only the
                            // item, digit, X and menu frame images that unloadScreen keeps.
                            this.unloadScreen(STATE_GAME);
                            this.loadScreen(STATE_ITEMS);
                            break;
                        case STATE_INFO_MENU:
                            this.selected = 0;
                            this.scrollTop = 0;
                            // Info menu images are loaded on entry and freed on leaving for the
                            // game menu or the area map.
                            this.loadScreen(STATE_INFO_MENU);
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_HELP:
                case STATE_SETTINGS:
                    this.selected = 0;
                    break;
                case STATE_GAME:
                    // Music stops on any exit from play.
                    if (this.nextScreen != STATE_GAME && this.soundOn) {
                        this.stopSound();
                    }

                    switch(this.nextScreen) {
                        case STATE_MAIN_MENU:
                            this.selected = 0;
                            this.hasSave = this.readRecordExists("save");
                            this.unloadScreen(STATE_GAME);
                            this.loadScreen(STATE_MAIN_MENU);
                            break;
                        case STATE_GAME_MENU:
                            this.selected = 0;
                            break;
                        case STATE_ITEMS:
                            this.itemIndex = 0;
                            this.unloadScreen(STATE_GAME);
                            this.loadScreen(STATE_ITEMS);
                            break;
                        case STATE_ENDING:
                            this.unloadScreen(STATE_GAME);
                            this.loadScreen(STATE_ENDING);
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_ITEMS:
                    switch(this.nextScreen) {
                        case STATE_GAME:
                            this.keyCode = NO_KEY;
                            this.unloadScreen(STATE_ITEMS);
                            // Back from the items: the map is reloaded from its file, and
                            // applyOverrides replays the stored edits so collected items and
                            // opened seals stay gone; zone cooldowns restart at 0.
                            this.loadScreen(STATE_GAME);
                            this.updateBlocks();
                            if (this.soundOn) {
                                this.stopSound();
                                this.playSound(0, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_AREA_MAP:
                    switch(this.nextScreen) {
                        case STATE_INFO_MENU:
                            // The info images were freed on the way to the area map, so they are
                            // loaded again.
                            this.loadScreen(STATE_INFO_MENU);
                            break;
                        default:
                            break;
                    }
                    break;
                // Reached on the frame after enterDoor has already loaded the new map; it restarts
                // the music.
                case STATE_DOOR:
                    if (this.soundOn) {
                        this.stopSound();
                        this.playSound(0, true);
                    }
                    break;
                case STATE_INFO_MENU:
                    switch(this.nextScreen) {
                        case STATE_GAME_MENU:
                            this.unloadScreen(STATE_INFO_MENU);
                            this.selected = 0;
                            this.scrollTop = 0;
                            break;
                        // The area map draws with tileImage and heroImages, which stay loaded from
                        // play through the game menu and the info menu.
                        case STATE_AREA_MAP:
                            this.unloadScreen(STATE_INFO_MENU);
                            break;
                        default:
                            break;
                    }
                    break;
                case STATE_ENDING:
                    switch(this.nextScreen) {
                        case STATE_MAIN_MENU:
                            this.selected = 0;
                            this.hasSave = this.readRecordExists("save");
                            this.unloadScreen(STATE_ENDING);
                            this.loadScreen(STATE_MAIN_MENU);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Also overwrites the -1 that loadScreen may have set.
            this.screen = this.nextScreen;
        }

    }

    /**
     * Uses the item at itemIndex. Types 0 and 1 add 50 hp or mana, up to 999; types 2 to 6 open
     * the seal on the cell ahead when the type matches. Each outcome shows a popup held for 300
     * ms.
     */
    private void useItem() {
        if (this.items.length > 0) {
            this.itemType = this.items[this.itemIndex][0];
            switch(this.itemType) {
                case 0:
                    // Nothing is spent when hp is already at 999.
                    if (this.hp < 999) {
                        this.hp += 50;
                        if (this.hp >= 999) {
                            this.hp = 999;
                        }

                        --this.items[this.itemIndex][1];
                        if (this.items[this.itemIndex][1] == 0) {
                            this.items = this.removeItem(this.items, this.itemType);
                            // Keeps the cursor in range after a removal: removing the last of
                            // three entries moves it from 2 to 1.
                            this.itemIndex = this.itemIndex < this.items.length ? this.itemIndex : (byte)(this.items.length - 1);
                        }

                        this.showPopup(messages[0]);
                        this.pause(300);
                        break;
                    }

                    this.showPopup(messages[3]);
                    this.pause(300);
                    break;
                case 1:
                    if (this.mana < 999) {
                        this.mana += 50;
                        if (this.mana >= 999) {
                            this.mana = 999;
                        }

                        --this.items[this.itemIndex][1];
                        if (this.items[this.itemIndex][1] == 0) {
                            this.items = this.removeItem(this.items, this.itemType);
                            this.itemIndex = this.itemIndex < this.items.length ? this.itemIndex : (byte)(this.items.length - 1);
                        }

                        this.showPopup(messages[1]);
                        this.pause(300);
                        break;
                    }

                    this.showPopup(messages[4]);
                    this.pause(300);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // The seal is looked for on the cell the player faces.
                    switch(this.facing) {
                        case UP:
                            // Seal check: the cell ahead has a ones digit of 2 to 5 and the item
                            // type equals tens + 1, so cell 23 needs type 3.
                            if (this.map[this.playerX][this.playerY - 1] % 10 > 1 && this.map[this.playerX][this.playerY - 1] % 10 < 6 && this.itemType == (byte)(this.map[this.playerX][this.playerY - 1] / 10 + 1)) {
                                // Dropping the tens digit removes the seal; the edit is recorded
                                // so a map reload keeps it.
                                this.map[this.playerX][this.playerY - 1] = (byte)(this.map[this.playerX][this.playerY - 1] % 10);
                                this.tileChanges[this.mapIndex] = this.appendTriple(this.tileChanges[this.mapIndex], this.playerX, (byte)(this.playerY - 1), this.map[this.playerX][this.playerY - 1]);
                                --this.items[this.itemIndex][1];
                                if (this.items[this.itemIndex][1] == 0) {
                                    this.items = this.removeItem(this.items, this.itemType);
                                    this.itemIndex = this.itemIndex < this.items.length ? this.itemIndex : (byte)(this.items.length - 1);
                                }

                                this.showPopup(messages[2]);
                                this.pause(300);
                                break;
                            }

                            this.showPopup(messages[5]);
                            this.pause(300);
                            break;
                        case RIGHT:
                            if (this.map[this.playerX + 1][this.playerY] % 10 > 1 && this.map[this.playerX + 1][this.playerY] % 10 < 6 && this.itemType == (byte)(this.map[this.playerX + 1][this.playerY] / 10 + 1)) {
                                this.map[this.playerX + 1][this.playerY] = (byte)(this.map[this.playerX + 1][this.playerY] % 10);
                                this.tileChanges[this.mapIndex] = this.appendTriple(this.tileChanges[this.mapIndex], (byte)(this.playerX + 1), this.playerY, this.map[this.playerX + 1][this.playerY]);
                                --this.items[this.itemIndex][1];
                                if (this.items[this.itemIndex][1] == 0) {
                                    this.items = this.removeItem(this.items, this.itemType);
                                    this.itemIndex = this.itemIndex < this.items.length ? this.itemIndex : (byte)(this.items.length - 1);
                                }

                                this.showPopup(messages[2]);
                                this.pause(300);
                                break;
                            }

                            this.showPopup(messages[5]);
                            this.pause(300);
                            break;
                        case DOWN:
                            if (this.map[this.playerX][this.playerY + 1] % 10 > 1 && this.map[this.playerX][this.playerY + 1] % 10 < 6 && this.itemType == (byte)(this.map[this.playerX][this.playerY + 1] / 10 + 1)) {
                                this.map[this.playerX][this.playerY + 1] = (byte)(this.map[this.playerX][this.playerY + 1] % 10);
                                this.tileChanges[this.mapIndex] = this.appendTriple(this.tileChanges[this.mapIndex], this.playerX, (byte)(this.playerY + 1), this.map[this.playerX][this.playerY + 1]);
                                --this.items[this.itemIndex][1];
                                if (this.items[this.itemIndex][1] == 0) {
                                    this.items = this.removeItem(this.items, this.itemType);
                                    this.itemIndex = this.itemIndex < this.items.length ? this.itemIndex : (byte)(this.items.length - 1);
                                }

                                this.showPopup(messages[2]);
                                this.pause(300);
                                break;
                            }

                            this.showPopup(messages[5]);
                            this.pause(300);
                            break;
                        case LEFT:
                            if (this.map[this.playerX - 1][this.playerY] % 10 > 1 && this.map[this.playerX - 1][this.playerY] % 10 < 6 && this.itemType == (byte)(this.map[this.playerX - 1][this.playerY] / 10 + 1)) {
                                this.map[this.playerX - 1][this.playerY] = (byte)(this.map[this.playerX - 1][this.playerY] % 10);
                                this.tileChanges[this.mapIndex] = this.appendTriple(this.tileChanges[this.mapIndex], (byte)(this.playerX - 1), this.playerY, this.map[this.playerX - 1][this.playerY]);
                                --this.items[this.itemIndex][1];
                                if (this.items[this.itemIndex][1] == 0) {
                                    this.items = this.removeItem(this.items, this.itemType);
                                    this.itemIndex = this.itemIndex < this.items.length ? this.itemIndex : (byte)(this.items.length - 1);
                                }

                                this.showPopup(messages[2]);
                                this.pause(300);
                                break;
                            }

                            this.showPopup(messages[5]);
                            this.pause(300);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // The inventory is empty.
            this.showPopup(messages[6]);
            this.pause(300);
        }

    }

    /**
     * Draws a two-colour box with the text straight into the buffer and shows it; it stays until
     * the next frame redraws that area.
     */
    private void showPopup(String text) {
        this.bufferGraphics.setColor(128, 64, 128);
        this.bufferGraphics.fillRect(this.width / 2 - 56, this.height / 2 - 5, 112, 30);
        this.bufferGraphics.setColor(192, 160, 0);
        this.bufferGraphics.fillRect(this.width / 2 - 56, this.height / 2 - 3, 112, 26);
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.drawString(text, this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
        this.flush();
    }

    /**
     * Runs on every fifth play frame. In an encounter, a digit key strikes the target carrying
     * that number: first the three enemy slots, then the boss label once all slots are empty, then
     * the two secondary targets of a dual boss. Outside encounters, the arrows turn or step.
     */
    private void handleInput() {
        if (this.waves.active) {
            // Super mode cannot continue with less than 2 mana.
            if (this.mana < 2) {
                this.superMode = false;
            }

            // KEY_NUM0 is the code of '0', so the keys '0' to '9' give 0 to 9.
            int digit = this.keyCode - KEY_NUM0;
            if (digit >= 0 && digit <= 9) {
                // Super mode doubles the damage at a cost of 1 mana per digit key, unless godMode
                // is set.
                if (this.superMode) {
                    this.hitDamage = 2;
                    if (!this.godMode) {
                        --this.mana;
                    }
                } else {
                    this.hitDamage = 1;
                }

                this.fired = true;
                if (this.soundOn) {
                    this.playSound(1, false);
                }
            }

            byte slot = 0;
            while(slot < 3) {
                // Looks for the first slot in use whose id equals the digit; any other slot is
                // skipped.
                if (!this.waves.inUse[slot] || digit != this.waves.slotId[slot]) {
                    ++slot;
                    continue;
                }

                this.waves.health[slot] -= this.hitDamage;
                // The hit effect appears at the slot's current path point.
                this.effect.spawn(slot, this.waves.frame[slot], this.waves.paths[slot][this.waves.frame[slot]][0], this.waves.paths[slot][this.waves.frame[slot]][1]);
                if (this.waves.health[slot] <= 0) {
                    this.waves.inUse[slot] = false;
                    this.waves.releaseId(this.waves.slotId[slot]);
                    this.waves.slotId[slot] = -1;
                    // remaining counts the enemies still to defeat in this wave.
                    --this.waves.remaining;
                }

                // Wave count used up: while a boss is charging the count refills to 3; otherwise
                // the encounter ends and the music returns.
                if (this.waves.remaining <= 0) {
                    if (this.waves.charging) {
                        this.waves.remaining = 3;
                    } else {
                        this.waves.active = false;
                        this.waves.attacking = false;
                        this.fired = false;
                        if (this.soundOn) {
                            this.stopSound();
                            this.playSound(0, true);
                        }
                    }
                }

                // Consuming the digit keeps the boss and secondary checks below from using the
                // same key.
                digit = -9;
                this.keyCode = NO_KEY;
                break;
            }

            if (this.waves.attacking) {
                // The boss is hit only when no slot enemy is on screen and the digit matches its
                // label; each hit spends that label, and a new one is drawn while the boss still
                // has level left.
                if (!this.waves.inUse[0] && !this.waves.inUse[1] && !this.waves.inUse[2] && digit == this.waves.label) {
                    this.waves.level -= this.hitDamage;
                    this.effect.setAnimation(this.waves.phase, this.waves.anchors[this.waves.phase][0], this.waves.anchors[this.waves.phase][1]);
                    this.waves.releaseId(this.waves.label);
                    this.waves.label = -1;
                    digit = -9;
                    this.keyCode = NO_KEY;
                    // Beating the boss ends the encounter; a dual-mode boss also arms the ending.
                    if (this.waves.level <= 0) {
                        this.waves.charging = false;
                        this.waves.active = false;
                        this.waves.attacking = false;
                        if (this.waves.dualMode) {
                            this.endingPending = true;
                            this.waves.dualMode = false;
                        }

                        this.fired = false;
                        if (this.soundOn) {
                            this.stopSound();
                            this.playSound(0, true);
                        }
                    } else {
                        this.waves.label = this.waves.nextId();
                    }
                }

                // Secondary targets take hits only while a dual boss is charging, and each hit
                // gives them a new number; otherwise any still shown are removed and their ids
                // released.
                if (this.waves.dualMode && this.waves.charging) {
                    for(byte second = 0; second < 2; ++second) {
                        if (this.waves.secondary[second] && digit == this.waves.secondIds[second]) {
                            this.waves.secondHealth[second] -= this.hitDamage;
                            this.effect.spawn((byte)(second + 4), this.waves.secondFrame[second], this.waves.secondPaths[second][this.waves.secondFrame[second]][0], this.waves.secondPaths[second][this.waves.secondFrame[second]][1]);
                            this.waves.releaseId(this.waves.secondIds[second]);
                            if (this.waves.secondHealth[second] <= 0) {
                                this.waves.secondary[second] = false;
                                this.waves.secondIds[second] = -1;
                            } else {
                                this.waves.secondIds[second] = this.waves.nextId();
                            }

                            digit = -9;
                            this.keyCode = NO_KEY;
                            break;
                        }
                    }
                } else {
                    for(byte second = 0; second < 2; ++second) {
                        if (this.waves.secondary[second]) {
                            this.waves.secondary[second] = false;
                            this.waves.releaseId(this.waves.secondIds[second]);
                            this.waves.secondIds[second] = -1;
                        }
                    }
                }
            }

            digit = -9;
            this.keyCode = NO_KEY;
            return;
        }

        // Outside encounters: right and left turn the player, up steps forward and down steps
        // back, each only into a passable cell.
        switch(this.keyCode) {
            case KEY_RIGHT:
                ++this.facing;
                if (this.facing > 3) {
                    this.facing = 0;
                }
                break;
            case KEY_LEFT:
                --this.facing;
                if (this.facing < 0) {
                    this.facing = 3;
                }
                break;
            case KEY_DOWN:
                // Passable means a ones digit other than 1 and no seal (tens digit 0, or ones
                // digit outside 1 to 5). Down checks the cell behind: facing up that is y + 1,
                // facing left it is x + 1. The facing stays the same.
                if (this.map[this.playerX][this.playerY + 1] % 10 != 1 && (this.map[this.playerX][this.playerY + 1] / 10 == 0 || this.map[this.playerX][this.playerY + 1] % 10 < 1 || this.map[this.playerX][this.playerY + 1] % 10 > 5) && this.facing == UP || this.map[this.playerX][this.playerY - 1] % 10 != 1 && (this.map[this.playerX][this.playerY - 1] / 10 == 0 || this.map[this.playerX][this.playerY - 1] % 10 < 1 || this.map[this.playerX][this.playerY - 1] % 10 > 5) && this.facing == DOWN || this.map[this.playerX + 1][this.playerY] % 10 != 1 && (this.map[this.playerX + 1][this.playerY] / 10 == 0 || this.map[this.playerX + 1][this.playerY] % 10 < 1 || this.map[this.playerX + 1][this.playerY] % 10 > 5) && this.facing == LEFT || this.map[this.playerX - 1][this.playerY] % 10 != 1 && (this.map[this.playerX - 1][this.playerY] / 10 == 0 || this.map[this.playerX - 1][this.playerY] % 10 < 1 || this.map[this.playerX - 1][this.playerY] % 10 > 5) && this.facing == RIGHT) {
                    if (this.facing == UP) {
                        ++this.playerY;
                    } else if (this.facing == DOWN) {
                        --this.playerY;
                    } else if (this.facing == LEFT) {
                        ++this.playerX;
                    } else if (this.facing == RIGHT) {
                        --this.playerX;
                    }

                    this.stepped = true;
                    this.moved = true;
                }
                break;
            case KEY_UP:
                // Up checks the cell ahead in the facing direction.
                if (this.map[this.playerX][this.playerY - 1] % 10 != 1 && (this.map[this.playerX][this.playerY - 1] / 10 == 0 || this.map[this.playerX][this.playerY - 1] % 10 < 1 || this.map[this.playerX][this.playerY - 1] % 10 > 5) && this.facing == UP || this.map[this.playerX][this.playerY + 1] % 10 != 1 && (this.map[this.playerX][this.playerY + 1] / 10 == 0 || this.map[this.playerX][this.playerY + 1] % 10 < 1 || this.map[this.playerX][this.playerY + 1] % 10 > 5) && this.facing == DOWN || this.map[this.playerX - 1][this.playerY] % 10 != 1 && (this.map[this.playerX - 1][this.playerY] / 10 == 0 || this.map[this.playerX - 1][this.playerY] % 10 < 1 || this.map[this.playerX - 1][this.playerY] % 10 > 5) && this.facing == LEFT || this.map[this.playerX + 1][this.playerY] % 10 != 1 && (this.map[this.playerX + 1][this.playerY] / 10 == 0 || this.map[this.playerX + 1][this.playerY] % 10 < 1 || this.map[this.playerX + 1][this.playerY] % 10 > 5) && this.facing == RIGHT) {
                    if (this.facing == UP) {
                        --this.playerY;
                    } else if (this.facing == DOWN) {
                        ++this.playerY;
                    } else if (this.facing == LEFT) {
                        --this.playerX;
                    } else if (this.facing == RIGHT) {
                        ++this.playerX;
                    }

                    this.stepped = true;
                    this.moved = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds blocked[] from the cells beside and ahead of the player, up to four cells out, for
     * the current facing. A wall at distance d shows far piece 4 - d and ends the scan; a code 2
     * to 5 ends it with pieces 16 and 22 to 24; other cells add side pieces. Then, outside
     * encounters, it starts a zone encounter, takes a door or collects an item.
     */
    private void updateBlocks() {
        // Starts from an empty view each time.
        for(int sprite = 0; sprite < SPRITE_COUNT; ++sprite) {
            this.blocked[sprite] = false;
        }

        // Each facing repeats the same scan with the coordinates rotated. Codes 2 to 5 swap roles:
        // the code equal to facing + 2 counts as one step farther than the code opposite it.
        switch(this.facing) {
            case UP:
                // Standing on a code from 2 to 5 records the cell once in overlays, with value
                // code + 5, for the mini map. Standing on code facing + 2 (2 when facing up) shows
                // pieces 3 and 16 at once.
                if (this.map[this.playerX][this.playerY] % 10 > 1 && this.map[this.playerX][this.playerY] % 10 < 6) {
                    int missing = 1;
                    for(int entry = 0; entry < this.overlays[this.mapIndex].length; ++entry) {
                        if (this.overlays[this.mapIndex][entry][0] == this.playerX && this.overlays[this.mapIndex][entry][1] == this.playerY) {
                            missing = 0;
                            break;
                        }
                    }
                    if (missing != 0) {
                        this.overlays[this.mapIndex] = this.appendTriple(this.overlays[this.mapIndex], this.playerX, this.playerY, (byte)(this.map[this.playerX][this.playerY] % 10 + 5));
                    }
                    if (this.map[this.playerX][this.playerY] % 10 == 2) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                }
                // Near side pieces: 18 on the left and 19 on the right when the side cell is open,
                // replaced by 20 or 21 when, facing up, the own code is 5 or the left neighbour's
                // is 3 (left side), or the own code is 3 or the right neighbour's is 5 (right
                // side).
                if (this.map[this.playerX - 1][this.playerY] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 5 && this.map[this.playerX - 1][this.playerY] % 10 != 3) {
                        this.blocked[18] = true;
                    } else {
                        this.blocked[20] = true;
                    }
                }
                if (this.map[this.playerX + 1][this.playerY] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 3 && this.map[this.playerX + 1][this.playerY] % 10 != 5) {
                        this.blocked[19] = true;
                    } else {
                        this.blocked[21] = true;
                    }
                }
                // A wall right ahead gives far piece 3 and ends the scan.
                if (this.map[this.playerX][this.playerY - 1] % 10 == 1) {
                    this.blocked[3] = true;
                    break;
                }
                // Code at distance 1: code 2 (facing + 2) draws pieces 2 and 24, as if it stood
                // one step farther; code 4 draws pieces 3 and 16. Codes 3 and 5 end the scan with
                // nothing added.
                if (this.map[this.playerX][this.playerY - 1] % 10 > 1 && this.map[this.playerX][this.playerY - 1] % 10 < 6) {
                    if (this.map[this.playerX][this.playerY - 1] % 10 == 2) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    if (this.map[this.playerX][this.playerY - 1] % 10 == 4) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                    break;
                }
                // Sides of the first cell ahead: pieces 5 and 7, or 9 and 11 under the same code
                // rule; when a side cell is a wall, tile sets 0 and 1 add piece 13 or 15 on odd
                // rows.
                if (this.map[this.playerX - 1][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY - 1] % 10 != 5 && this.map[this.playerX - 1][this.playerY - 1] % 10 != 3) {
                        this.blocked[5] = true;
                    } else {
                        this.blocked[9] = true;
                    }
                } else if ((this.playerY - 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[13] = true;
                }
                if (this.map[this.playerX + 1][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY - 1] % 10 != 3 && this.map[this.playerX + 1][this.playerY - 1] % 10 != 5) {
                        this.blocked[7] = true;
                    } else {
                        this.blocked[11] = true;
                    }
                } else if ((this.playerY - 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[15] = true;
                }
                // Distance 2 repeats the pattern one step deeper: a wall gives 2; code 2 gives 1
                // and 23; code 4 gives 2 and 24; the sides are 4 and 6, 8 and 10, or 12 and 14.
                if (this.map[this.playerX][this.playerY - 2] % 10 == 1) {
                    this.blocked[2] = true;
                    break;
                }
                if (this.map[this.playerX][this.playerY - 2] % 10 > 1 && this.map[this.playerX][this.playerY - 2] % 10 < 6) {
                    if (this.map[this.playerX][this.playerY - 2] % 10 == 2) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    if (this.map[this.playerX][this.playerY - 2] % 10 == 4) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    break;
                }
                if (this.map[this.playerX - 1][this.playerY - 2] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY - 2] % 10 != 5 && this.map[this.playerX - 1][this.playerY - 2] % 10 != 3) {
                        this.blocked[4] = true;
                    } else {
                        this.blocked[8] = true;
                    }
                } else if ((this.playerY - 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[12] = true;
                }
                if (this.map[this.playerX + 1][this.playerY - 2] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY - 2] % 10 != 3 && this.map[this.playerX + 1][this.playerY - 2] % 10 != 5) {
                        this.blocked[6] = true;
                    } else {
                        this.blocked[10] = true;
                    }
                } else if ((this.playerY - 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[14] = true;
                }
                // Distance 3 has no side pieces: a wall gives 1; code 2 gives 0 and 22; code 4
                // gives 1 and 23.
                if (this.map[this.playerX][this.playerY - 3] % 10 == 1) {
                    this.blocked[1] = true;
                    break;
                }
                if (this.map[this.playerX][this.playerY - 3] % 10 > 1 && this.map[this.playerX][this.playerY - 3] % 10 < 6) {
                    if (this.map[this.playerX][this.playerY - 3] % 10 == 2) {
                        this.blocked[0] = true;
                        this.blocked[22] = true;
                    }
                    if (this.map[this.playerX][this.playerY - 3] % 10 == 4) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    break;
                }
                // Distance 4: a wall gives 0, and code 4 gives 0 and 22.
                if (this.map[this.playerX][this.playerY - 4] % 10 == 1) {
                    this.blocked[0] = true;
                    break;
                }
                if (this.map[this.playerX][this.playerY - 4] % 10 == 4) {
                    this.blocked[0] = true;
                    this.blocked[22] = true;
                }
                break;
            // Facing right: the same scan along increasing x, with code 3 as facing + 2 and code 5
            // as the opposite one; the parity test uses x.
            case RIGHT:
                if (this.map[this.playerX][this.playerY] % 10 > 1 && this.map[this.playerX][this.playerY] % 10 < 6) {
                    int missing = 1;
                    for(int entry = 0; entry < this.overlays[this.mapIndex].length; ++entry) {
                        if (this.overlays[this.mapIndex][entry][0] == this.playerX && this.overlays[this.mapIndex][entry][1] == this.playerY) {
                            missing = 0;
                            break;
                        }
                    }
                    if (missing != 0) {
                        this.overlays[this.mapIndex] = this.appendTriple(this.overlays[this.mapIndex], this.playerX, this.playerY, (byte)(this.map[this.playerX][this.playerY] % 10 + 5));
                    }
                    if (this.map[this.playerX][this.playerY] % 10 == 3) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                }
                if (this.map[this.playerX][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 2 && this.map[this.playerX][this.playerY - 1] % 10 != 4) {
                        this.blocked[18] = true;
                    } else {
                        this.blocked[20] = true;
                    }
                }
                if (this.map[this.playerX][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 4 && this.map[this.playerX][this.playerY + 1] % 10 != 2) {
                        this.blocked[19] = true;
                    } else {
                        this.blocked[21] = true;
                    }
                }
                if (this.map[this.playerX + 1][this.playerY] % 10 == 1) {
                    this.blocked[3] = true;
                    break;
                }
                if (this.map[this.playerX + 1][this.playerY] % 10 > 1 && this.map[this.playerX + 1][this.playerY] % 10 < 6) {
                    if (this.map[this.playerX + 1][this.playerY] % 10 == 3) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    if (this.map[this.playerX + 1][this.playerY] % 10 == 5) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                    break;
                }
                if (this.map[this.playerX + 1][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX + 1][this.playerY] % 10 != 2 && this.map[this.playerX + 1][this.playerY - 1] % 10 != 4) {
                        this.blocked[5] = true;
                    } else {
                        this.blocked[9] = true;
                    }
                } else if ((this.playerX + 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[13] = true;
                }
                if (this.map[this.playerX + 1][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX + 1][this.playerY] % 10 != 4 && this.map[this.playerX + 1][this.playerY + 1] % 10 != 2) {
                        this.blocked[7] = true;
                    } else {
                        this.blocked[11] = true;
                    }
                } else if ((this.playerX + 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[15] = true;
                }
                if (this.map[this.playerX + 2][this.playerY] % 10 == 1) {
                    this.blocked[2] = true;
                    break;
                }
                if (this.map[this.playerX + 2][this.playerY] % 10 > 1 && this.map[this.playerX + 2][this.playerY] % 10 < 6) {
                    if (this.map[this.playerX + 2][this.playerY] % 10 == 3) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    if (this.map[this.playerX + 2][this.playerY] % 10 == 5) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    break;
                }
                if (this.map[this.playerX + 2][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX + 2][this.playerY] % 10 != 2 && this.map[this.playerX + 2][this.playerY - 1] % 10 != 4) {
                        this.blocked[4] = true;
                    } else {
                        this.blocked[8] = true;
                    }
                } else if ((this.playerX + 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[12] = true;
                }
                if (this.map[this.playerX + 2][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX + 2][this.playerY] % 10 != 4 && this.map[this.playerX + 2][this.playerY + 1] % 10 != 2) {
                        this.blocked[6] = true;
                    } else {
                        this.blocked[10] = true;
                    }
                } else if ((this.playerX + 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[14] = true;
                }
                if (this.map[this.playerX + 3][this.playerY] % 10 == 1) {
                    this.blocked[1] = true;
                    break;
                }
                if (this.map[this.playerX + 3][this.playerY] % 10 > 1 && this.map[this.playerX + 3][this.playerY] % 10 < 6) {
                    if (this.map[this.playerX + 3][this.playerY] % 10 == 3) {
                        this.blocked[0] = true;
                        this.blocked[22] = true;
                    }
                    if (this.map[this.playerX + 3][this.playerY] % 10 == 5) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    break;
                }
                if (this.map[this.playerX + 4][this.playerY] % 10 == 1) {
                    this.blocked[0] = true;
                    break;
                }
                if (this.map[this.playerX + 4][this.playerY] % 10 == 5) {
                    this.blocked[0] = true;
                    this.blocked[22] = true;
                }
                break;
            // Facing down: along increasing y, with code 4 as facing + 2 and code 2 as the
            // opposite one.
            case DOWN:
                if (this.map[this.playerX][this.playerY] % 10 > 1 && this.map[this.playerX][this.playerY] % 10 < 6) {
                    int missing = 1;
                    for(int entry = 0; entry < this.overlays[this.mapIndex].length; ++entry) {
                        if (this.overlays[this.mapIndex][entry][0] == this.playerX && this.overlays[this.mapIndex][entry][1] == this.playerY) {
                            missing = 0;
                            break;
                        }
                    }
                    if (missing != 0) {
                        this.overlays[this.mapIndex] = this.appendTriple(this.overlays[this.mapIndex], this.playerX, this.playerY, (byte)(this.map[this.playerX][this.playerY] % 10 + 5));
                    }
                    if (this.map[this.playerX][this.playerY] % 10 == 4) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                }
                if (this.map[this.playerX + 1][this.playerY] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 3 && this.map[this.playerX + 1][this.playerY] % 10 != 5) {
                        this.blocked[18] = true;
                    } else {
                        this.blocked[20] = true;
                    }
                }
                if (this.map[this.playerX - 1][this.playerY] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 5 && this.map[this.playerX - 1][this.playerY] % 10 != 3) {
                        this.blocked[19] = true;
                    } else {
                        this.blocked[21] = true;
                    }
                }
                if (this.map[this.playerX][this.playerY + 1] % 10 == 1) {
                    this.blocked[3] = true;
                    break;
                }
                if (this.map[this.playerX][this.playerY + 1] % 10 > 1 && this.map[this.playerX][this.playerY + 1] % 10 < 6) {
                    if (this.map[this.playerX][this.playerY + 1] % 10 == 2) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                    if (this.map[this.playerX][this.playerY + 1] % 10 == 4) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    break;
                }
                if (this.map[this.playerX + 1][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY + 1] % 10 != 3 && this.map[this.playerX + 1][this.playerY + 1] % 10 != 5) {
                        this.blocked[5] = true;
                    } else {
                        this.blocked[9] = true;
                    }
                } else if ((this.playerY + 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[13] = true;
                }
                if (this.map[this.playerX - 1][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY + 1] % 10 != 5 && this.map[this.playerX - 1][this.playerY + 1] % 10 != 3) {
                        this.blocked[7] = true;
                    } else {
                        this.blocked[11] = true;
                    }
                } else if ((this.playerY + 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[15] = true;
                }
                if (this.map[this.playerX][this.playerY + 2] % 10 == 1) {
                    this.blocked[2] = true;
                    break;
                }
                if (this.map[this.playerX][this.playerY + 2] % 10 > 1 && this.map[this.playerX][this.playerY + 2] % 10 < 6) {
                    if (this.map[this.playerX][this.playerY + 2] % 10 == 2) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    if (this.map[this.playerX][this.playerY + 2] % 10 == 4) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    break;
                }
                if (this.map[this.playerX + 1][this.playerY + 2] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY + 2] % 10 != 3 && this.map[this.playerX + 1][this.playerY + 2] % 10 != 5) {
                        this.blocked[4] = true;
                    } else {
                        this.blocked[8] = true;
                    }
                } else if ((this.playerY + 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[12] = true;
                }
                if (this.map[this.playerX - 1][this.playerY + 2] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY + 2] % 10 != 5 && this.map[this.playerX - 1][this.playerY + 2] % 10 != 3) {
                        this.blocked[6] = true;
                    } else {
                        this.blocked[10] = true;
                    }
                } else if ((this.playerY + 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[14] = true;
                }
                if (this.map[this.playerX][this.playerY + 3] % 10 == 1) {
                    this.blocked[1] = true;
                    break;
                }
                if (this.map[this.playerX][this.playerY + 3] % 10 > 1 && this.map[this.playerX][this.playerY + 3] % 10 < 6) {
                    if (this.map[this.playerX][this.playerY + 3] % 10 == 2) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    if (this.map[this.playerX][this.playerY + 3] % 10 == 4) {
                        this.blocked[0] = true;
                        this.blocked[22] = true;
                    }
                    break;
                }
                if (this.map[this.playerX][this.playerY + 4] % 10 == 1) {
                    this.blocked[0] = true;
                    break;
                }
                if (this.map[this.playerX][this.playerY + 4] % 10 == 2) {
                    this.blocked[0] = true;
                    this.blocked[22] = true;
                }
                break;
            // Facing left: along decreasing x, with code 5 as facing + 2 and code 3 as the
            // opposite one.
            case LEFT:
                if (this.map[this.playerX][this.playerY] % 10 > 1 && this.map[this.playerX][this.playerY] % 10 < 6) {
                    int missing = 1;
                    for(int entry = 0; entry < this.overlays[this.mapIndex].length; ++entry) {
                        if (this.overlays[this.mapIndex][entry][0] == this.playerX && this.overlays[this.mapIndex][entry][1] == this.playerY) {
                            missing = 0;
                            break;
                        }
                    }
                    if (missing != 0) {
                        this.overlays[this.mapIndex] = this.appendTriple(this.overlays[this.mapIndex], this.playerX, this.playerY, (byte)(this.map[this.playerX][this.playerY] % 10 + 5));
                    }
                    if (this.map[this.playerX][this.playerY] % 10 == 5) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                }
                if (this.map[this.playerX][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 4 && this.map[this.playerX][this.playerY + 1] % 10 != 2) {
                        this.blocked[18] = true;
                    } else {
                        this.blocked[20] = true;
                    }
                }
                if (this.map[this.playerX][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX][this.playerY] % 10 != 2 && this.map[this.playerX][this.playerY - 1] % 10 != 4) {
                        this.blocked[19] = true;
                    } else {
                        this.blocked[21] = true;
                    }
                }
                if (this.map[this.playerX - 1][this.playerY] % 10 == 1) {
                    this.blocked[3] = true;
                    break;
                }
                if (this.map[this.playerX - 1][this.playerY] % 10 > 1 && this.map[this.playerX - 1][this.playerY] % 10 < 6) {
                    if (this.map[this.playerX - 1][this.playerY] % 10 == 5) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    if (this.map[this.playerX - 1][this.playerY] % 10 == 3) {
                        this.blocked[3] = true;
                        this.blocked[16] = true;
                    }
                    break;
                }
                if (this.map[this.playerX - 1][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX - 1][this.playerY] % 10 != 4 && this.map[this.playerX - 1][this.playerY + 1] % 10 != 2) {
                        this.blocked[5] = true;
                    } else {
                        this.blocked[9] = true;
                    }
                } else if ((this.playerX - 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[13] = true;
                }
                if (this.map[this.playerX - 1][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX - 1][this.playerY] % 10 != 2 && this.map[this.playerX - 1][this.playerY - 1] % 10 != 4) {
                        this.blocked[7] = true;
                    } else {
                        this.blocked[11] = true;
                    }
                } else if ((this.playerX - 1) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[15] = true;
                }
                if (this.map[this.playerX - 2][this.playerY] % 10 == 1) {
                    this.blocked[2] = true;
                    break;
                }
                if (this.map[this.playerX - 2][this.playerY] % 10 > 1 && this.map[this.playerX - 2][this.playerY] % 10 < 6) {
                    if (this.map[this.playerX - 2][this.playerY] % 10 == 5) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    if (this.map[this.playerX - 2][this.playerY] % 10 == 3) {
                        this.blocked[2] = true;
                        this.blocked[24] = true;
                    }
                    break;
                }
                if (this.map[this.playerX - 2][this.playerY + 1] % 10 != 1) {
                    if (this.map[this.playerX - 2][this.playerY] % 10 != 4 && this.map[this.playerX - 2][this.playerY + 1] % 10 != 2) {
                        this.blocked[4] = true;
                    } else {
                        this.blocked[8] = true;
                    }
                } else if ((this.playerX - 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[12] = true;
                }
                if (this.map[this.playerX - 2][this.playerY - 1] % 10 != 1) {
                    if (this.map[this.playerX - 2][this.playerY] % 10 != 2 && this.map[this.playerX - 2][this.playerY - 1] % 10 != 4) {
                        this.blocked[6] = true;
                    } else {
                        this.blocked[10] = true;
                    }
                } else if ((this.playerX - 2) % 2 == 1 && this.tileSet < 2) {
                    this.blocked[14] = true;
                }
                if (this.map[this.playerX - 3][this.playerY] % 10 == 1) {
                    this.blocked[1] = true;
                    break;
                }
                if (this.map[this.playerX - 3][this.playerY] % 10 > 1 && this.map[this.playerX - 3][this.playerY] % 10 < 6) {
                    if (this.map[this.playerX - 3][this.playerY] % 10 == 5) {
                        this.blocked[0] = true;
                        this.blocked[22] = true;
                    }
                    if (this.map[this.playerX - 3][this.playerY] % 10 == 3) {
                        this.blocked[1] = true;
                        this.blocked[23] = true;
                    }
                    break;
                }
                if (this.map[this.playerX - 4][this.playerY] % 10 == 1) {
                    this.blocked[0] = true;
                    break;
                }
                if (this.map[this.playerX - 4][this.playerY] % 10 == 3) {
                    this.blocked[0] = true;
                    this.blocked[22] = true;
                }
                break;
            default:
                break;
        }

        // Events are skipped during an encounter. The order is zone first (which returns at once),
        // then door, then pickup.
        if (!this.waves.active) {
            for(int zone = 0; zone < this.zoneCount; ++zone) {
                // A zone fires when the player stands on it after a step and its cooldown has run
                // out.
                if (this.playerX == this.zones[zone][0] && this.playerY == this.zones[zone][1] && this.stepped && this.zoneCooldown[zone] <= 0) {
                    this.waves.active = true;
                    this.zoneCooldown[zone] = 200;
                    this.waves.type = this.zones[zone][2];
                    // Types above 5 are bosses: kind keeps the zone type and type becomes 8.
                    // Health, damage and anchors come from WaveManager tables, along with a random
                    // label from 0 to 9 and the volley timer.
                    if (this.waves.type > 5) {
                        this.waves.attacking = true;
                        this.waves.charging = true;
                        this.waves.kind = this.waves.type;
                        this.waves.type = 8;
                        this.waves.phase = 0;
                        this.waves.level = WaveManager.startHealth[this.waves.kind];
                        this.waves.bonus = this.waves.level;
                        this.waves.attackPower = WaveManager.damages[this.waves.kind];
                        this.waves.anchors = WaveManager.positions[this.waves.kind][0];
                        this.waves.label = this.randomRange(0, 10);
                        this.waves.volleyTimer = this.waves.kind == 6 ? 40 : 30;
                    }

                    // Type 0 is the dual-mode boss, which also starts the secondary countdown at
                    // 40. Types above 5 have already been changed to 8, so they never reach this
                    // branch.
                    if (this.waves.type == 0) {
                        this.waves.dualMode = true;
                        this.waves.attacking = true;
                        this.waves.charging = true;
                        this.waves.kind = this.waves.type;
                        this.waves.type = 8;
                        this.waves.phase = 0;
                        this.waves.level = WaveManager.startHealth[this.waves.kind];
                        this.waves.bonus = this.waves.level;
                        this.waves.attackPower = WaveManager.damages[this.waves.kind];
                        this.waves.anchors = WaveManager.positions[this.waves.kind][0];
                        this.waves.label = this.randomRange(0, 10);
                        this.waves.volleyTimer = 30;
                        this.waves.counter = 40;
                    }

                    // Zone field 3 is the number of enemies to defeat. handleInput counts
                    // remaining down per kill, and maxActive keeps the starting value.
                    this.waves.remaining = this.zones[zone][3];
                    this.waves.maxActive = this.waves.remaining;
                    this.waves.activeCount = 0;
                    return;
                }
            }

            for(int door = 0; door < this.doorCount; ++door) {
                // A door fires only when the player has stepped onto its cell.
                if (this.playerX == this.doors[door][0] && this.playerY == this.doors[door][1] && this.moved) {
                    this.doorIndex = door;
                    this.goTo(STATE_DOOR);
                    // Cleared so the pickup check below skips this cell; the switch itself happens
                    // at the next updateScreen.
                    this.moved = false;
                    break;
                }
            }

            try {
                // Item here: a tens digit t on a floor cell gives item type t - 1, with the
                // banner. The count of a type already held rises by one; otherwise a new entry
                // with count 1 is added. The cell then loses its tens digit and the edit is
                // recorded.
                if (this.moved && this.map[this.playerX][this.playerY] % 10 == 0 && this.map[this.playerX][this.playerY] / 10 != 0) {
                    int isNew = 1;
                    this.showMessage = true;
                    this.messageTimer = 4;
                    this.messageIndex = (byte)(this.map[this.playerX][this.playerY] / 10 - 1);

                    for(int entry = 0; entry < this.items.length; ++entry) {
                        if (this.messageIndex == this.items[entry][0]) {
                            ++this.items[entry][1];
                            isNew = 0;
                            break;
                        }
                    }

                    if (isNew != 0) {
                        this.items = this.appendItem(this.items, this.messageIndex);
                    }

                    this.map[this.playerX][this.playerY] = (byte)(this.map[this.playerX][this.playerY] % 10);
                    this.tileChanges[this.mapIndex] = this.appendTriple(this.tileChanges[this.mapIndex], this.playerX, this.playerY, this.map[this.playerX][this.playerY]);
                    return;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append(this.playerX).append(" , ").append(this.playerY).append(" Wrong occur here ! ").append(this.moved).toString());
                return;
            }
        }
    }

    /**
     * New game: map 0 at (1, 3) facing right, 50 hp and 50 mana, nine of each restoring item and
     * no map edits.
     */
    private void initNewGame() {
        this.mapIndex = 0;
        this.playerX = 1;
        this.playerY = 3;
        this.facing = RIGHT;
        this.hitDamage = 1;
        this.superMode = false;
        this.hp = 50;
        this.mana = 50;
        this.items = new byte[2][2];
        this.items = new byte[][]{{0, 9}, {1, 9}};
        // Seven empty lists, one per map, in the shape saveTiles and loadTilesRecord expect.
        this.overlays = new byte[7][0][3];
        this.tileChanges = new byte[7][0][3];
        // Writes the empty change lists to the tile record right away. The old save went with the
        // old lists, so it is deleted too, and continue waits for the next save.
        this.saveTiles("modify");
        try {
            RecordStore.deleteRecordStore("save");
        } catch (RecordStoreException e) {
        }
        this.waves.active = false;
    }

    /**
     * Continue: reads the player record and then the per-map edits. The main menu offers it only
     * while hasSave is true.
     */
    private void loadSavedGame() {
        this.loadGame("save");
        this.loadTilesRecord("modify");
    }

    /**
     * Blocking ending: the character panel, then endingLines scrolled on black like the story with
     * a 1 s pause after each, then circles growing from the centre and the corners over 176
     * frames, then a closing message for 3 s, then the main menu.
     */
    private void drawEnding() {
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.bufferGraphics.drawImage(this.chrFrame, 0, 0, 0);
        this.bufferGraphics.drawImage(this.leftPanel, 5, 7, 0);
        this.bufferGraphics.drawImage(this.tamaImages[this.nextTick(9) / 3], 110, 7, 0);
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 77, this.width, this.height - 77);
        this.bufferGraphics.translate((this.width - this.textBoxW) / 2, (this.height - this.textBoxH) / 2 + 30);
        this.bufferGraphics.setClip(0, 0, this.textBoxW, this.textBoxH);

        for(byte entry = 0; entry < this.endingLines.length; ++entry) {
            this.splitText(this.endingLines[entry]);
            int scrolling = 1;
            int step = 0;

            while(scrolling != 0) {
                ++step;
                this.bufferGraphics.setColor(0, 0, 0);
                this.bufferGraphics.fillRect(0, 0, this.textBoxW, this.textBoxH);

                for(int line = this.scrollLine; line < this.lines.length; ++line) {
                    if (this.textBoxH - this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - step * 2 < this.textBoxH && this.textBoxH - this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - step * 2 + 8 > -1) {
                        this.drawLine(this.textX, this.textBoxH - this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset) - step * 2, this.lines[line]);
                    }

                    try {
                        System.gc();
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }

                    // Ends one line height later than the story: a one-line entry stops once 42 +
                    // 40 - 2 * step < 45, at step 19.
                    if (this.textBoxH - this.lineOffset + (this.lines.length + 1) * (this.lineHeight + this.lineOffset) - step * 2 < this.textBoxH + 1) {
                        scrolling = 0;
                        this.pause(1000);
                    }
                }

                this.flush();
            }
        }

        this.bufferGraphics.translate(-((this.width - this.textBoxW) / 2), -((this.height - this.textBoxH) / 2 + 30));
        this.bufferGraphics.setClip(0, 0, this.width, this.height);
        this.bufferGraphics.setColor(192, 64, 0);

        // The radius grows 1 px per frame, and every frame is shown.
        for(int radius = 0; radius < 176; ++radius) {
            this.bufferGraphics.fillArc(this.width / 2 - radius / 2, this.height / 2 - radius / 2, radius, radius, 0, 360);
            this.bufferGraphics.fillArc(0 - radius / 2, 0 - radius / 2, radius, radius, 0, 360);
            this.bufferGraphics.fillArc(this.width - radius / 2, 0 - radius / 2, radius, radius, 0, 360);
            this.bufferGraphics.fillArc(0 - radius / 2, this.height - radius / 2, radius, radius, 0, 360);
            this.bufferGraphics.fillArc(this.width - radius / 2, this.height - radius / 2, radius, radius, 0, 360);
            this.flush();
        }

        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.drawString("\u606d\u559c\u901a\u5173", this.width / 2, this.height / 2 - 10, Graphics.TOP | Graphics.HCENTER);
        this.bufferGraphics.drawString("\u656c\u8bf7\u671f\u5f85\u4e0b\u90e8\uff01", this.width / 2, this.height / 2 + 10, Graphics.TOP | Graphics.HCENTER);
        this.flush();
        this.pause(3000);
        this.goTo(STATE_MAIN_MENU);
    }

    /**
     * Loads the current map: first the tile images for its tile set, then
     * /map/mapDate/map<index>.bin holding width, height, the cells row by row, then zones (4 bytes
     * each), doors (6) and overrides (3), each list led by a count byte.
     */
    private void loadMap() {
        this.tileSet = MAP_INFO[this.mapIndex][0];
        this.mapBg = this.loadImage("/map/" + this.tileSet + "/bg" + this.tileSet + ".png");
        // Tile sets 0 and 1 get 11 images of their own plus 11 shared gate images, 22 in all; sets
        // 2 to 4 get 7 + 11 = 18. The gate images follow the set's own images.
        switch(this.tileSet) {
            case 0:
            case 1:
                this.tileCount = 22;
                this.tiles = new Image[this.tileCount];

                for(int tile = 0; tile < 11; ++tile) {
                    this.tiles[tile] = this.loadImage("/map/" + this.tileSet + "/" + tile + ".png");
                }

                for(int gate = 0; gate < 11; ++gate) {
                    this.tiles[gate + 11] = this.loadImage("/map/gate/" + gate + ".png");
                }
                break;
            case 2:
            case 3:
            case 4:
                this.tileCount = 18;
                this.tiles = new Image[this.tileCount];

                for(int tile = 0; tile < 7; ++tile) {
                    this.tiles[tile] = this.loadImage("/map/" + this.tileSet + "/" + tile + ".png");
                }

                for(int gate = 0; gate < 11; ++gate) {
                    this.tiles[gate + 7] = this.loadImage("/map/gate/" + gate + ".png");
                }
                break;
            default:
                break;
        }

        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/map/mapDate/map" + this.mapIndex + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            this.mapWidth = stream.readByte();
            this.mapHeight = stream.readByte();
            this.map = new byte[this.mapWidth][this.mapHeight];

            // The file is row by row (y outer, x inner), stored as map[x][y].
            for(int y = 0; y < this.mapHeight; ++y) {
                for(int x = 0; x < this.mapWidth; ++x) {
                    this.map[x][y] = stream.readByte();
                }
            }

            this.zoneCount = stream.readByte();
            this.zones = new byte[this.zoneCount][4];
            this.zoneCooldown = new int[this.zoneCount];

            for(int zone = 0; zone < this.zoneCount; ++zone) {
                this.zoneCooldown[zone] = 0;

                for(int field = 0; field < 4; ++field) {
                    this.zones[zone][field] = stream.readByte();
                }
            }

            this.doorCount = stream.readByte();
            this.doors = new byte[this.doorCount][6];

            for(int door = 0; door < this.doorCount; ++door) {
                for(int field = 0; field < 6; ++field) {
                    this.doors[door][field] = stream.readByte();
                }
            }

            this.overrideCount = stream.readByte();
            this.overrides = new byte[this.overrideCount][3];

            for(int entry = 0; entry < this.overrideCount; ++entry) {
                for(int field = 0; field < 3; ++field) {
                    this.overrides[entry][field] = stream.readByte();
                }
            }

            resourceAsStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the map images so they can be collected.
     */
    private void freeMapImages() {
        this.mapBg = null;
        this.tiles = null;
    }

    /**
     * Loads frames for each enemy type MAP_INFO lists for the current map. Types 0, 6 and 7 also
     * load projectile frames into the single shared projectileFrames.
     */
    private void loadEnemies() {
        this.enemyFrames = new Image[9][];
        int count = MAP_INFO[this.mapIndex].length - 1;

        for(int entry = 0; entry < count; ++entry) {
            byte type = MAP_INFO[this.mapIndex][entry + 1];
            // Types 0 and 6 use 5 frames plus the 6 popple frames; 1 to 5 use 4 frames; 7 uses 5
            // frames plus 4 bat frames. When a map lists more than one of 0, 6 and 7, the
            // projectiles of the last one listed remain.
            switch(type) {
                case 0:
                    this.enemyFrames[type] = new Image[5];

                    for(int frame = 0; frame < 5; ++frame) {
                        this.enemyFrames[type][frame] = this.loadImage("/enemy/" + type + "/" + frame + ".png");
                        // Only type 0 pauses 15 ms between images.
                        this.pause(15);
                    }

                    this.projectileFrames = new Image[6];

                    for(int frame = 0; frame < 6; ++frame) {
                        this.projectileFrames[frame] = this.loadImage("/enemy/6/popple/" + frame + ".png");
                        this.pause(15);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    this.enemyFrames[type] = new Image[4];

                    for(int frame = 0; frame < 4; ++frame) {
                        this.enemyFrames[type][frame] = this.loadImage("/enemy/" + type + "/" + frame + ".png");
                    }
                    break;
                case 6:
                    this.enemyFrames[type] = new Image[5];

                    for(int frame = 0; frame < 5; ++frame) {
                        this.enemyFrames[type][frame] = this.loadImage("/enemy/" + type + "/" + frame + ".png");
                    }

                    this.projectileFrames = new Image[6];

                    for(int frame = 0; frame < 6; ++frame) {
                        this.projectileFrames[frame] = this.loadImage("/enemy/6/popple/" + frame + ".png");
                    }
                    break;
                case 7:
                    this.enemyFrames[type] = new Image[5];

                    for(int frame = 0; frame < 5; ++frame) {
                        this.enemyFrames[type][frame] = this.loadImage("/enemy/" + type + "/" + frame + ".png");
                    }

                    this.projectileFrames = new Image[4];

                    for(int frame = 0; frame < 4; ++frame) {
                        this.projectileFrames[frame] = this.loadImage("/enemy/7/bat/" + frame + ".png");
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Loads the images a screen needs, moving the loading bar between steps. Play loads the map,
     * applies the overrides and edits, then loads the enemies and all play images.
     */
    private void loadScreen(byte target) {
        switch(target) {
            case STATE_MAIN_MENU:
                // -1 keeps paint from drawing soft-key labels during loading; updateScreen sets
                // screen afterwards.
                this.screen = -1;
                this.drawLoadingBar(0, 1);
                this.menuBg = this.loadImage("/menu/menubg.png");
                this.drawLoadingBar(1, 1);
                break;
            case STATE_GAME:
                this.screen = -1;
                this.drawLoadingBar(0, 4);
                this.loadMap();
                // Must follow loadMap, because it writes into the fresh grid.
                this.applyOverrides();
                this.drawLoadingBar(1, 4);
                this.loadEnemies();
                this.drawLoadingBar(2, 4);
                this.animFrames = new Image[13];

                for(byte frame = 0; frame < 13; ++frame) {
                    this.animFrames[frame] = this.loadImage("/animation/" + frame + ".png");
                }

                this.tileImage = this.loadImage("/map/maptile.png");
                this.deadImage = this.loadImage("/dead.png");
                this.heroImages = new Image[4];

                for(byte dir = 0; dir < 4; ++dir) {
                    this.heroImages[dir] = this.loadImage("/map/hero" + dir + ".png");
                }

                this.probeImages = new Image[7];

                for(byte frame = 0; frame < 7; ++frame) {
                    this.probeImages[frame] = this.loadImage("/hands/probe/" + frame + ".png");
                }

                this.pistol0 = this.loadImage("/hands/pistol0.png");
                this.pistol1 = this.loadImage("/hands/pistol1.png");
                this.pistol2 = this.loadImage("/hands/pistol2.png");
                this.pistol3 = this.loadImage("/hands/pistol3.png");
                this.drawLoadingBar(3, 4);
                this.itemImages = new Image[15];
                this.itemImages[0] = this.loadImage("/item/itemHide.png");
                this.itemImages[1] = this.loadImage("/item/blood.png");
                this.itemImages[2] = this.loadImage("/item/magic.png");

                for(byte key = 0; key < 12; ++key) {
                    this.itemImages[key + 3] = this.loadImage("/key/" + key + ".png");
                }

                this.sealImages = new Image[6];

                for(byte seal = 0; seal < 6; ++seal) {
                    this.sealImages[seal] = this.loadImage("/seal/" + seal + ".png");
                }

                this.drawLoadingBar(4, 4);
                this.numImage = this.loadImage("/stateBar/num.png");
                this.xImage = this.loadImage("/stateBar/X.png");
                this.statusBar = this.loadImage("/stateBar/stateBar.png");
                this.portrait = this.loadImage("/stateBar/portrait.png");
                break;
            // Nothing to load: the item, digit, X and menu frame images stay from play.
            case STATE_ITEMS:
                this.screen = -1;
                this.drawLoadingBar(0, 3);
                this.drawLoadingBar(3, 3);
                break;
            case STATE_AREA_MAP:
                this.drawLoadingBar(1, 2);
                this.tileImage = this.loadImage("/map/maptile.png");
                this.heroImages = new Image[4];

                for(byte dir = 0; dir < 4; ++dir) {
                    this.heroImages[dir] = this.loadImage("/map/hero" + dir + ".png");
                }

                this.drawLoadingBar(2, 2);
                break;
            // A door reloads only the map and the enemies; all other play images are kept.
            case STATE_DOOR:
                this.drawLoadingBar(0, 2);
                this.loadMap();
                this.applyOverrides();
                this.drawLoadingBar(1, 2);
                this.loadEnemies();
                this.drawLoadingBar(2, 2);
                break;
            case STATE_INFO_MENU:
                this.drawLoadingBar(0, 2);
                this.chrFrame = this.loadImage("/chr/frame.png");
                this.leftPanel = this.loadImage("/chr/leftp.png");
                this.drawLoadingBar(1, 2);
                this.tamaImages = new Image[3];

                for(byte frame = 0; frame < 3; ++frame) {
                    this.tamaImages[frame] = this.loadImage("/chr/tama/rightp" + frame + ".png");
                }

                this.drawLoadingBar(2, 2);
                break;
            case STATE_ENDING:
                this.drawLoadingBar(0, 2);
                this.chrFrame = this.loadImage("/chr/frame.png");
                this.leftPanel = this.loadImage("/chr/leftp.png");
                this.drawLoadingBar(1, 2);
                this.tamaImages = new Image[3];

                for(byte frame = 0; frame < 3; ++frame) {
                    this.tamaImages[frame] = this.loadImage("/chr/tama/rightp" + frame + ".png");
                }

                this.drawLoadingBar(2, 2);
                break;
            default:
                break;
        }

        // Asks for a collection once the new images are in place.
        System.gc();
        Thread.yield();
    }

    /**
     * Drops the image references a screen used so they can be collected. Leaving play keeps
     * itemImages, numImage and xImage, which the item screen uses.
     */
    private void unloadScreen(byte target) {
        switch(target) {
            case STATE_MAIN_MENU:
                this.menuBg = null;
                break;
            case STATE_GAME:
                this.freeMapImages();
                this.enemyFrames = null;
                this.animFrames = null;
                this.tileImage = null;
                this.deadImage = null;
                this.heroImages = null;
                this.probeImages = null;
                this.pistol0 = null;
                this.pistol1 = null;
                this.pistol2 = null;
                this.pistol3 = null;
                this.sealImages = null;
                this.statusBar = null;
                this.portrait = null;
                break;
            case STATE_AREA_MAP:
                this.tileImage = null;
                this.heroImages = null;
                break;
            case STATE_DOOR:
                this.freeMapImages();
                this.enemyFrames = null;
                break;
            case STATE_INFO_MENU:
                this.chrFrame = null;
                this.leftPanel = null;
                this.tamaImages = null;
                break;
            case STATE_ENDING:
                this.chrFrame = null;
                this.leftPanel = null;
                this.tamaImages = null;
                break;
            default:
                break;
        }

        System.gc();
        Thread.yield();
    }

    /**
     * Loads the menu frames, words and background once, after the splash, together with the top
     * and bottom fill images.
     */
    private void loadMenuImages() {
        this.drawLoadingBar(0, 3);
        this.topFill = this.loadImage("/fullFill/top.png");
        this.bottomFill = this.loadImage("/fullFill/bottom.png");
        this.menuFrames = new Image[5];

        for(byte frame = 0; frame < 5; ++frame) {
            this.menuFrames[frame] = this.loadImage("/menu/menuframe/" + frame + ".png");
        }

        this.drawLoadingBar(1, 3);
        this.menuWords = new Image[13];

        for(byte word = 0; word < 13; ++word) {
            this.menuWords[word] = this.loadImage("/menu/menuword/" + word + ".png");
        }

        this.drawLoadingBar(2, 3);
        this.menuBg = this.loadImage("/menu/menubg.png");
        this.drawLoadingBar(3, 3);
        System.gc();
        Thread.yield();
    }

    /**
     * Writes record 1 of the named store: map, x, y and facing as bytes, hp and mana as ints, the
     * item count, then type and count for each item. Two items make 4 + 8 + 1 + 4 = 17 bytes, and
     * loadGame reads them in the same order.
     */
    private void saveGame(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.mapIndex);
            out.writeByte(this.playerX);
            out.writeByte(this.playerY);
            out.writeByte(this.facing);
            out.writeInt(this.hp);
            out.writeInt(this.mana);
            out.writeByte(this.items.length);

            for(int entry = 0; entry < this.items.length; ++entry) {
                out.writeByte(this.items[entry][0]);
                out.writeByte(this.items[entry][1]);
            }

            byte[] data = bytes.toByteArray();
            out.close();
            this.writeRecord(name, data, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the player record in saveGame's order. When the record is missing, readRecord returns
     * null, the stream constructor throws, the error is printed and the fields keep their current
     * values.
     */
    private void loadGame(String name) {
        try {
            byte[] data = this.readRecord(name, 1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.mapIndex = in.readByte();
            this.playerX = in.readByte();
            this.playerY = in.readByte();
            this.facing = in.readByte();
            this.hp = in.readInt();
            this.mana = in.readInt();
            byte count = in.readByte();
            this.items = new byte[count][2];

            for(int entry = 0; entry < count; ++entry) {
                this.items[entry][0] = in.readByte();
                this.items[entry][1] = in.readByte();
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes seven overlay lists and then seven edit lists, each as a count byte followed by its
     * triples. A new game with no edits writes 14 zero bytes.
     */
    private void saveTiles(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int level = 0; level < this.overlays.length; ++level) {
                out.writeByte(this.overlays[level].length);

                for(int entry = 0; entry < this.overlays[level].length; ++entry) {
                    for(int field = 0; field < 3; ++field) {
                        out.writeByte(this.overlays[level][entry][field]);
                    }
                }
            }

            for(int level = 0; level < this.tileChanges.length; ++level) {
                out.writeByte(this.tileChanges[level].length);

                for(int entry = 0; entry < this.tileChanges[level].length; ++entry) {
                    for(int field = 0; field < 3; ++field) {
                        out.writeByte(this.tileChanges[level][entry][field]);
                    }
                }
            }

            byte[] data = bytes.toByteArray();
            out.close();
            this.writeRecord(name, data, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the layout saveTiles writes back into fresh arrays for the fixed seven maps.
     */
    private void loadTilesRecord(String name) {
        int levels = 7;

        try {
            byte[] data = this.readRecord(name, 1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            this.overlays = new byte[7][][];

            for(int level = 0; level < levels; ++level) {
                byte count = in.readByte();
                this.overlays[level] = new byte[count][3];

                for(int entry = 0; entry < count; ++entry) {
                    for(int field = 0; field < 3; ++field) {
                        this.overlays[level][entry][field] = in.readByte();
                    }
                }
            }

            this.tileChanges = new byte[7][][];

            for(int level = 0; level < levels; ++level) {
                byte count = in.readByte();
                this.tileChanges[level] = new byte[count][3];

                for(int entry = 0; entry < count; ++entry) {
                    for(int field = 0; field < 3; ++field) {
                        this.tileChanges[level][entry][field] = in.readByte();
                    }
                }
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the store when it is absent. A store with fewer records than recordId gets a new
     * record, which in a fresh store is record 1; otherwise record recordId is replaced.
     */
    protected void writeRecord(String name, byte[] data, int recordId) {
        try {
            this.store = RecordStore.openRecordStore(name, true);
            if (this.store.getNumRecords() < recordId) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(recordId, data, 0, data.length);
            }

            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns record recordId, or null when the store has fewer records or opening fails.
     */
    protected byte[] readRecord(String name, int recordId) {
        byte[] data = null;

        try {
            // Opening with create set makes an empty store if none exists.
            this.store = RecordStore.openRecordStore(name, true);
            if (this.store.getNumRecords() >= recordId) {
                data = this.store.getRecord(recordId);
            }

            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * True when the store holds any record. Opening with create set leaves an empty store behind
     * if none existed, and that still reads as false.
     */
    protected boolean readRecordExists(String name) {
        boolean exists = false;

        try {
            this.store = RecordStore.openRecordStore(name, true);
            if (this.store.getNumRecords() > 0) {
                exists = true;
            }

            this.store.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        return exists;
    }

    /**
     * Returns a copy one entry longer with (first, second, third) at the end; callers store the
     * result back in place of the old array.
     */
    private byte[][] appendTriple(byte[][] source, byte first, byte second, byte third) {
        int length = source.length;
        byte[][] result = new byte[length + 1][3];

        for(int entry = 0; entry < length; ++entry) {
            for(int field = 0; field < 3; ++field) {
                result[entry][field] = source[entry][field];
            }
        }

        result[length][0] = first;
        result[length][1] = second;
        result[length][2] = third;
        return result;
    }

    /**
     * Returns a copy one entry longer holding a new item type with count 1.
     */
    private byte[][] appendItem(byte[][] source, byte type) {
        int length = source.length;
        byte[][] result = new byte[length + 1][2];

        for(int entry = 0; entry < length; ++entry) {
            result[entry][0] = source[entry][0];
            result[entry][1] = source[entry][1];
        }

        result[length][0] = type;
        result[length][1] = 1;
        return result;
    }

    /**
     * Copies every entry except those of the given type into an array one entry shorter, so
     * exactly one entry of that type must exist.
     */
    private byte[][] removeItem(byte[][] source, byte type) {
        int length = source.length;
        byte[][] result = new byte[length - 1][2];
        int target = 0;

        for(int entry = 0; entry < length; ++entry) {
            if (source[entry][0] != type) {
                result[target][0] = source[entry][0];
                result[target][1] = source[entry][1];
                ++target;
            }
        }

        return result;
    }

    /**
     * Records where the change comes from and requests the target; the switch happens at the next
     * updateScreen.
     */
    private void goTo(byte target) {
        this.prevScreen = this.screen;
        this.nextScreen = target;
    }

    /**
     * Puts item and seal types from the map file into the grid, then replays this map's saved
     * edits. The edits go last so that collected items and opened seals override the file.
     */
    private void applyOverrides() {
        for(int entry = 0; entry < this.overrideCount; ++entry) {
            // Keeps the ones digit and sets the tens digit to type + 1: cell 3 with type 1 becomes
            // 23.
            this.map[this.overrides[entry][0]][this.overrides[entry][1]] = (byte)(this.map[this.overrides[entry][0]][this.overrides[entry][1]] % 10 + (this.overrides[entry][2] + 1) * 10);
        }

        for(int entry = 0; entry < this.tileChanges[this.mapIndex].length; ++entry) {
            this.map[this.tileChanges[this.mapIndex][entry][0]][this.tileChanges[this.mapIndex][entry][1]] = this.tileChanges[this.mapIndex][entry][2];
        }

    }

    private void initTextBox() {
        this.textBoxH = 44;
        this.textBoxW = 160;
        this.lineHeight = 18;
        this.charWidth = 16;
        // 44 / 18 gives 2 lines, spacing (44 - 36) / 3 = 2 px, and 160 / 16 = 10 characters per
        // line; textX is 0 because 10 * 16 fills the width.
        this.visibleLines = (byte)(this.textBoxH / this.lineHeight);
        this.lineOffset = (byte)((this.textBoxH - this.visibleLines * this.lineHeight) / (this.visibleLines + 1));
        this.charsPerLine = (byte)(this.textBoxW / this.charWidth);
        this.textX = (byte)((this.textBoxW - this.charsPerLine * this.charWidth) / 2);
        this.scrollLine = 0;
    }

    /**
     * Cuts the text into ceil(length / 10) lines of 10 characters: 25 characters give 0-10, 10-20
     * and 20-25. An empty string gives no lines, and a single space gives one.
     */
    private void splitText(String text) {
        byte count = (byte)(text.length() / this.charsPerLine + (text.length() % this.charsPerLine > 0 ? 1 : 0));
        String[] parts = new String[count];

        for(int part = 0; part < count; ++part) {
            parts[part] = text.substring(part * this.charsPerLine, Math.min((part + 1) * this.charsPerLine, text.length()));
        }

        this.lines = new String[0];
        this.lines = this.concat(this.lines, parts);
    }

    /**
     * Returns a new array holding first followed by second.
     */
    private String[] concat(String[] first, String[] second) {
        String[] result = new String[first.length + second.length];

        for(int index = 0; index < first.length; ++index) {
            result[index] = first[index];
        }

        for(int index = 0; index < second.length; ++index) {
            result[index + first.length] = second[index];
        }

        return result;
    }

    /**
     * Clears the lower area and draws the text in a framed box centred there, with its top at 88 +
     * 30 + (88 - 30 - 44) / 2 = 125. Every line is drawn, with no clip.
     */
    private void drawTextBox(String text) {
        this.bufferGraphics.setColor(128, 128, 196);
        this.bufferGraphics.fillRect(0, this.height / 2 + 30, this.width, this.height / 2 - 30);
        this.splitText(text);
        this.bufferGraphics.setColor(255, 255, 255);
        this.bufferGraphics.drawRect((this.width - this.textBoxW) / 2, this.height / 2 + 30 + (this.height / 2 - 30 - this.textBoxH) / 2, this.textBoxW, this.textBoxH);
        this.bufferGraphics.translate((this.width - this.textBoxW) / 2, this.height / 2 + 30 + (this.height / 2 - 30 - this.textBoxH) / 2);

        for(int line = this.scrollLine; line < this.lines.length; ++line) {
            this.drawLine(this.textX, this.lineOffset + (line - this.scrollLine) * (this.lineHeight + this.lineOffset), this.lines[line]);
        }

        this.bufferGraphics.translate(-((this.width - this.textBoxW) / 2), -(this.height / 2 + 30 + (this.height / 2 - 30 - this.textBoxH) / 2));
    }

    /**
     * White text indented 10 px from x.
     */
    private void drawLine(int x, int y, String text) {
        this.bufferGraphics.setColor(255, 255, 255);
        this.bufferGraphics.drawString(text, x + 10, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * serviceRepaints waits for paint, so the buffer is on screen before a blocking animation
     * continues.
     */
    private void flush() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Sleeps on the calling thread, which is the frame thread for every caller here; an
     * interruption is ignored.
     */
    private void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    /**
     * Returns a value from min to max - 1: (0, 10) gives 0 to 9.
     */
    public byte randomRange(int min, int max) {
        return (byte)(Math.abs(this.random.nextInt()) % (max - min) + min);
    }

    /**
     * Advances the shared counter and wraps it at period; as the only caller with period 20, it
     * returns 1 through 19 and then 0.
     */
    public int nextTick(int period) {
        ++this.frameTick;
        if (this.frameTick >= period) {
            this.frameTick = 0;
        }

        return this.frameTick;
    }

    /**
     * Returns null after printing the error when the image cannot be created, so a missing file
     * shows up later as a null image.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void playSound(int sound, boolean loop) {
        this.soundPlayer.playSound(sound, loop);
    }

    public void stopSound() {
        if (this.soundPlayer != null) {
            this.soundPlayer.stopSound();
        }

    }

    /**
     * Resumes frames; music restarts only in play with no encounter running.
     */
    protected void showNotify() {
        this.paused = false;
        if (this.screen == STATE_GAME && this.soundOn && !this.waves.active) {
            this.playSound(0, true);
        }

    }

    /**
     * Stops the music and pauses the frame loop, which keeps sleeping until showNotify.
     */
    protected void hideNotify() {
        if (this.soundOn) {
            this.stopSound();
        }

        this.paused = true;
    }
}
