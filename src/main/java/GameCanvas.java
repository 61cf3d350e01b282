/*
 * Runs the playing screen of a tile-based real-time strategy game on a Nokia full-screen canvas.
 * It holds the terrain grid, the fog, soldiers (Piece), buildings (Unit), corpse and ruin markers
 * (Marker) and projectiles (Tween), and turns key presses into selections, orders, and build,
 * recruit and upgrade choices. startLevel must run before painting or updating, because it
 * installs the terrain, soldier and building vectors and sizes every per-tile array. Positions
 * come in three scales that the methods convert between: 24-pixel tiles, map pixels, and 8-pixel
 * steps for scroll and cursor. Terrain and corpses go into an oversized back buffer only when the
 * view or ruins change, and paint layers everything else over it each frame. The constructor's
 * thread only moves the cursor and scrolls; updateSoldiers, updateFog, updateTraining and tick are
 * public step methods that it does not call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Supplies the level number, fog switch, random numbers, sounds, text and panel drawing,
     * tutorial hints and the menu object; the canvas also writes its unlockedLevel and menu flags.
     */
    public Empire empire;
    /**
     * Set when an overlay opens, when cursor movement reaches a screen edge and at game over;
     * cleared when those close or a direction key is released.
     */
    public boolean paused;
    /**
     * Twenty 24-pixel ground tiles cut from one strip, indexed directly by terrain values 0 to 19;
     * trees and rocks are drawn over tile 0.
     */
    private Image[] tileImages;
    /**
     * Indexed [kind][facing 0 to 2][state 0 or 1][phase 0 or 1]; facing 3 reuses the facing-2
     * frame drawn mirrored, and kind 5 holds one image per facing that is shared by every state
     * and phase.
     */
    public Image[][][][] soldierFrames;
    /**
     * Same layout as soldierFrames but with the palette recoloured. Used for soldiers whose team
     * is 1; side-1 buildings and corpses use recoloured images the same way.
     */
    public Image[][][][] enemySoldierFrames;
    /**
     * Indexed by terrain value minus 20, so terrain 20, 21 and 22 each get their own tree image.
     */
    public Image[] treeImages;
    /**
     * Index 0 is drawn for terrain 23 and index 1 for terrain 24, the tile that mining workers
     * dig.
     */
    public Image[] rockImages;
    /**
     * Own building sprites indexed by Unit.kind 0 to 4, drawn 25 pixels left of and 10 pixels
     * above the tile corner, the same offset that unitAt uses for its hit box.
     */
    private Image[] buildingImages;
    /**
     * Side-1 counterparts of buildingImages, loaded through the palette recolour.
     */
    private Image[] enemyBuildingImages;
    /**
     * Drawn at (cursorX, cursorY) times mapScale in screen pixels, with no scroll offset, because
     * the cursor is held in screen steps.
     */
    private Image cursorImage;
    /**
     * Laid over each unexplored tile in view when fog is enabled, shifted up and left by mapScale
     * to line up with the back buffer.
     */
    private Image fogImage;
    /**
     * Indexed [team][kind]; corpses of kinds 0 to 4 use frame 12 of their soldier files and kind 5
     * uses a file of its own, with row 1 recoloured.
     */
    private Image[][] corpseImages;
    /**
     * Drawn into the back buffer at the tile of every marker whose kind is 100.
     */
    private Image ruinImage;
    /**
     * Row 0 serves kind-2 shooters and tower shots, row 1 serves kind 5; the column is the
     * shooter's facing, and facing 3 draws column 2 mirrored.
     */
    private Image[][] projectileImages;
    /**
     * Index 0 sits beside the wood count and build prices, 1 beside the gold count and the recruit
     * and upgrade prices, and 2 beside population.
     */
    private Image[] resourceIcons;
    /**
     * Four worker commands cut from one strip and shown in action menu mode 0 at 24-pixel spacing.
     */
    private Image[] actionIcons;
    /**
     * One icon per building kind; mode 1 shows only as many as the building tech level unlocks.
     */
    private Image[] buildIcons;
    /**
     * Six recruit icons; mode 2 shows indices 0 and 5, and mode 6 shows 1 to 4.
     */
    private Image[] recruitIcons;
    /**
     * Index 0 heads the tech panel's building row; indices 1 to 4 are the four upgradable techs,
     * shown in mode 4 and on the panel.
     */
    private Image[] techIcons;

    // Input state
    public int moveDirection;

    // Rendering
    private int mapScale;
    /**
     * Graphics of backBuffer; every caller of drawBackBuffer passes this one.
     */
    public Graphics backBufferGraphics;
    /**
     * Holds ground tiles and ruin and corpse markers for the current scroll position; it goes
     * stale when scroll, ruins or ground tiles 0 to 19 change, which is why those paths call
     * drawBackBuffer.
     */
    public Image backBuffer;
    /**
     * Runs run(); it is started at the end of the constructor and loops without end.
     */
    private Thread gameThread;

    // Map and terrain
    public int mapHeight;
    /**
     * Map size in tiles; every per-tile array is indexed [x][y], with x below mapWidth and y below
     * mapHeight.
     */
    public int mapWidth;
    /**
     * Terrain codes: 0 to 9 are open ground that soldiers walk on and buildings may be placed on,
     * 10 to 19 are other ground tiles, 20 to 22 are trees, 23 is rock and 24 is the mining tile.
     * Knockback and recruit placement accept codes up to 11.
     */
    public byte[][] terrain;
    /**
     * True until revealArea clears it; it drives fog drawing, enemy visibility and the minimap.
     */
    public boolean[][] unexplored;
    /**
     * Remaining work on a resource tile: 120 per tree and 100 per mining tile at level start,
     * minus one per chop or dig, after which the tile becomes terrain 0.
     */
    public byte[][] tileHitPoints;
    public int visibleRows;
    public int visibleCols;
    /**
     * Pixel size of one map tile; several methods also write the literal 24 for the same value.
     */
    public int tileSize;
    /**
     * Canvas size, read once in the constructor.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Map offset counted in mapScale steps, so the view's left edge is at map pixel scrollX * 8;
     * keyPressed and run stop scrolling right once scrollX * 8 reaches mapWidth * 24 -
     * screenWidth.
     */
    public int scrollX;
    /**
     * Vertical counterpart of scrollX, bounded the same way by mapHeight * 24 - screenHeight.
     */
    public int scrollY;
    /**
     * Cursor position in mapScale steps relative to the screen; the tile under it is ((cursorX +
     * scrollX) * 8) / 24, so cursorX 5 with scrollX 4 points at map pixel 72, which is tile 3.
     */
    public int cursorX;
    /**
     * Vertical counterpart of cursorX; run stops moving the cursor down once cursorY * 8 reaches
     * screenHeight - 16 and scrolls instead.
     */
    public int cursorY;

    // Game entities
    public Vector units; // buildings
    /**
     * Markers for corpses (kind = soldier kind, position in map pixels) and building ruins (kind
     * 100, position in tiles); drawBackBuffer reads both forms.
     */
    public Vector ruins; // fallen soldiers and destroyed buildings
    /**
     * Projectiles in flight; paint draws and advances them, and both places that add one empty the
     * list once it holds more than 10.
     */
    public Vector arrows; // projectiles
    /**
     * A soldier's team field holds its side (0 player, 1 enemy), and a building's team field
     * does the same. Win and loss checks, fog, drawing and targeting all test these fields.
     */
    public Vector soldiers;

    // Selection state
    public int selectedSoldierIndex;
    /**
     * Kind whose own soldiers are commanded together, set to 1 or 3 by clicking an already
     * selected soldier of that kind, or -1.
     */
    public int selectedGroupType;
    /**
     * Set by the pound key; while it is on, fire commands every own soldier that is not kind 0.
     */
    public boolean groupSelectMode;
    /**
     * Index into units of the selected building, or -1; the 8 key and the demolish confirmation
     * use it.
     */
    public int selectedUnitIndex;

    // Weather effects
    public byte weatherType;
    /**
     * Ceiling for rain strength; paint raises rainIntensity by 15 per frame up to it, so 180 is
     * reached after 12 frames.
     */
    public int rainMax;
    /**
     * Current rain strength; each frame draws rainIntensity >> 3 streaks, and the value gates the
     * restart of droplet slots.
     */
    private int rainIntensity;
    /**
     * Thirty droplet slots; rainAge counts 1 to 4 while a slot is live, and 0 means the slot is
     * free.
     */
    public int[] rainX;
    public int[] rainY;
    public int[] rainAge;
    /**
     * Ceiling for snow strength; paint adds 6 per frame, reaching 180 after 30 frames.
     */
    public int snowMax;
    /**
     * Current snow strength; it gates flake spawning and sets how many extra 2-pixel specks are
     * drawn per frame.
     */
    private int snowIntensity;
    /**
     * Fifty flake slots; a live flake is snowAge >> 1 pixels wide and falls one pixel per frame
     * until its age reaches 8.
     */
    public int[] snowX;
    public int[] snowY;
    public int[] snowAge;

    // UI state
    public boolean showMainMenu;
    /**
     * Written by drawMenu each time the menu is painted; keyPressed wraps menuIndex with it.
     */
    public int menuItemCount;
    /**
     * Highlighted main-menu row, 0 to 4, matching the cases of activateMenuItem.
     */
    public int menuIndex;
    /**
     * While true, arrow keys scroll the map directly, and fire or either soft key closes the
     * overview.
     */
    public boolean showMinimap;
    /**
     * Shows message in a panel; any key dismisses it, and drawMessage clears the flag for an empty
     * message.
     */
    public boolean showMessage;
    /**
     * Text of the message panel, split into rows of nine characters.
     */
    public String message;
    /**
     * 0 while playing, -1 after a win and -2 after a loss; any key press then ends the game.
     */
    public int gameOverState;

    // Stats tracking
    public int enemiesKilled;
    /**
     * Counts buildings of either side destroyed by soldiers; shown on the game-over screen.
     */
    public int buildingsDemolished;
    /**
     * Step counter advanced by tick; spawnEnemies and retargetEnemies act when it is a multiple of
     * their level's interval.
     */
    public int tickCount;

    // Menu state
    public int subMenuIndex;
    /**
     * True while the bottom action bar is open; keys then go to actionMenuKeyPressed.
     */
    public boolean showActionMenu;
    /**
     * Chooses the bar's contents: 0 worker commands, 1 building choice, 2 base recruits, 4 tech
     * upgrades, 6 military recruits.
     */
    public byte actionMenuMode;
    /**
     * Selected worker command in mode 0: 0 build, 1 chop wood, 2 mine, 3 repair.
     */
    public byte actionMenuIndex;
    /**
     * Full-screen summary of tech levels, opened from the main menu and closed by the right soft
     * key.
     */
    public boolean showTechPanel;

    // Resources
    public int population;
    /**
     * Upper limit on population for recruiting; each kind-1 building placed raises it by 3.
     */
    public int populationCap;
    /**
     * Wood pays for buildings; each delivered load adds 20 * (wood tech + 1).
     */
    public int wood;
    /**
     * Gold pays for recruits and upgrades; each delivered load adds 20 * (mining tech + 1).
     */
    public int gold;

    // Tech tree
    public byte techBonus;
    /**
     * Entries 1 to 4 are raised through the upgrade menu, to at most 5; entry 0 is raised to at
     * most 4 as buildings are placed.
     */
    public byte[] techLevels; // [0]=building, [1]=wood, [2]=mining, [3]=weapons, [4]=religion, [5]=overall score
    /**
     * Gold price of raising techLevels at the same index; the upgrade menu reads entries 1 to 4.
     */
    public int[] upgradeCosts;

    // Build and recruit costs
    public int[] buildCosts;
    /**
     * Gold price per soldier kind 0 to 5, indexed by the kind being recruited.
     */
    public int[] recruitCosts;

    // Recruit training
    public int pendingBuildType;
    /**
     * Training steps done for the queued recruit; paint draws them as a bar of 24 * buildProgress
     * / buildTime pixels.
     */
    public int buildProgress;
    /**
     * Tile where the queued recruit appears, taken from the cursor when the order was given, which
     * is normally on the building that was clicked.
     */
    public int pendingBuildX;
    public int pendingBuildY;

    // Selected unit
    public Unit selectedUnit;
    /**
     * Steps a recruit trains before it spawns; progress 15 of 30 shows a 12-pixel bar.
     */
    public int buildTime;

    // Demolish confirmation
    public boolean showDemolishConfirm;

    // CRC-32 table used when patching PNG palettes
    public static int[] crcTable = new int[256];

    // Tutorial
    public byte tutorialStep;

    public GameCanvas(Empire empire) {
        this.empire = empire;
        // The static CRC table must be filled before loadImages, because loadRecoloredImage
        // rewrites PNG chunk checksums with it.
        initCrcTable();
        loadImages();

        // Map tiles are 24 pixels square; terrain, building and destination positions are in
        // tiles, while soldier and projectile positions are in map pixels.
        tileSize = 24;
        // One scroll or cursor step is 8 pixels, so three steps cross one 24-pixel tile.
        mapScale = 8;
        screenWidth = getWidth();
        screenHeight = getHeight();

        // paint blits this buffer at (-mapScale, -mapScale), so the extra mapScale pixels on the
        // right and bottom keep the screen covered after that shift.
        backBuffer = Image.createImage(screenWidth + mapScale, screenHeight + mapScale);
        backBufferGraphics = backBuffer.getGraphics();
        gameThread = new Thread(this);

        // Wood price per building kind 0 to 4, indexed by the choice made in build mode 1.
        buildCosts = new int[5];
        buildCosts[0] = 400;
        buildCosts[1] = 100;
        buildCosts[2] = 300;
        buildCosts[3] = 200;
        buildCosts[4] = 600;

        // Gold price per soldier kind 0 to 5.
        recruitCosts = new int[6];
        recruitCosts[0] = 20;
        recruitCosts[1] = 40;
        recruitCosts[2] = 40;
        recruitCosts[3] = 60;
        recruitCosts[4] = 80;
        recruitCosts[5] = 80;

        ruins = new Vector();
        arrows = new Vector();

        // The thread begins before startLevel has supplied a map, so run works on the empty
        // defaults until then.
        gameThread.start();
    }

    /**
     * Installs one level's map and entities and resets every per-level field; terrain is passed as
     * [x][y] together with vectors of Unit and Piece objects.
     */
    public void startLevel(int height, int width, byte[][] terrain, Vector unitList, Vector soldierList, int scrollX, int scrollY, int cursorX, int cursorY, int wood, int gold, int population, int populationCap) {
        this.mapHeight = height;
        this.mapWidth = width;
        this.terrain = terrain;
        // The soldier and building vectors are kept by reference, not copied, and this class adds
        // and removes entries in them.
        this.soldiers = soldierList;
        this.units = unitList;
        // Fog starts fully set; revealArea clears it around own soldiers and buildings.
        this.unexplored = new boolean[this.mapWidth][this.mapHeight];
        for (int i = 0; i < this.mapWidth; i++) {
            for (int j = 0; j < this.mapHeight; j++) {
                this.unexplored[i][j] = true;
            }
        }
        this.tileHitPoints = new byte[this.mapWidth][this.mapHeight];
        // Only resource tiles get hit points: 120 for each tree code and 100 for the mining tile;
        // all other tiles keep 0.
        for (int i2 = 0; i2 < this.mapWidth; i2++) {
            for (int j2 = 0; j2 < this.mapHeight; j2++) {
                if (this.terrain[i2][j2] == 20 || this.terrain[i2][j2] == 21 || this.terrain[i2][j2] == 22) {
                    this.tileHitPoints[i2][j2] = (byte) 120;
                }
                if (this.terrain[i2][j2] == 24) {
                    this.tileHitPoints[i2][j2] = (byte) 100;
                }
            }
        }
        // -1 means no direction key is held, so run leaves cursor and scroll alone.
        this.moveDirection = -1;
        this.visibleCols = this.screenWidth / this.tileSize;
        this.visibleRows = this.screenHeight / this.tileSize;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        // -1 means nothing is selected; a soldier index is shifted down when an earlier soldier in
        // the list dies.
        this.selectedSoldierIndex = -1;
        this.selectedGroupType = -1;
        this.selectedUnitIndex = -1;
        this.groupSelectMode = false;
        // Corpses and projectiles from a previous level are dropped.
        this.ruins.removeAllElements();
        this.arrows.removeAllElements();
        this.showMainMenu = false;
        this.menuIndex = 0;
        this.showMinimap = false;
        this.gameOverState = 0;
        this.enemiesKilled = 0;
        this.buildingsDemolished = 0;
        this.tickCount = 0;
        this.paused = false;
        // Weather starts off; rain or snow appear only when weatherType is 1 or 2.
        this.weatherType = (byte) 0;
        this.rainMax = 180;
        this.rainIntensity = 0;
        // 30 rain slots and 50 snow slots, matching the loop bounds in paint.
        this.rainX = new int[30];
        this.rainY = new int[30];
        this.rainAge = new int[30];
        this.snowMax = 180;
        this.snowIntensity = 0;
        this.snowX = new int[50];
        this.snowY = new int[50];
        this.snowAge = new int[50];
        this.subMenuIndex = 0;
        this.showActionMenu = false;
        this.actionMenuIndex = (byte) 0;
        this.actionMenuMode = (byte) 0;
        this.showTechPanel = false;
        // No recruit is queued; -1 is also what lets clicks on kind-0 and kind-2 buildings open
        // their recruit menus.
        this.pendingBuildType = -1;
        this.selectedUnit = null;
        // Training length in updateTraining steps; progress counts from 0 up to 30.
        this.buildTime = 30;
        this.buildProgress = 0;
        this.pendingBuildX = -1;
        this.pendingBuildY = -1;
        this.wood = wood;
        this.gold = gold;
        this.populationCap = populationCap;
        this.population = population;
        // Every tech starts at level 0, so at first only the kind-0 building can be built.
        this.techLevels = new byte[6];
        this.techLevels[0] = (byte) 0;
        this.techLevels[1] = (byte) 0;
        this.techLevels[2] = (byte) 0;
        this.techLevels[3] = (byte) 0;
        this.techLevels[4] = (byte) 0;
        this.techLevels[5] = (byte) 0;
        // The upgrade menu offers entries 1 to 4; entries 0 and 5 are not read by it.
        this.upgradeCosts = new int[6];
        this.upgradeCosts[0] = 0;
        this.upgradeCosts[1] = 150;
        this.upgradeCosts[2] = 300;
        this.upgradeCosts[3] = 300;
        this.upgradeCosts[4] = 150;
        this.upgradeCosts[5] = 0;
        // A techBonus of 8 or more lifts building tech from 3 to 4 when a building is placed.
        this.techBonus = (byte) 0;
        this.showDemolishConfirm = false;
        // The back buffer needs the new terrain and scroll, so it is rebuilt only after they are
        // set.
        drawBackBuffer(this.backBufferGraphics);
        // Reset just before the first hint, so showTutorialHint(0) matches and displays it on
        // level 0.
        this.tutorialStep = (byte) 0;
        if (this.empire.level == 0) {
            showTutorialHint(0);
        }
    }

    /**
     * Hints appear in order: the message shows only when step equals tutorialStep, but the counter
     * advances on every call. For example, after hint 0 (tutorialStep 1), a call with 4 shows
     * nothing and moves tutorialStep to 2, so hint 1 can no longer appear.
     */
    public void showTutorialHint(int step) {
        if (this.tutorialStep == step) {
            this.showMessage = true;
            this.message = this.empire.tutorialHints[step];
        }
        this.tutorialStep++;
    }

    /**
     * Redraws the static layer: ground tiles for terrain 0 to 19, plain tile 0 under trees and
     * rocks, then ruins and corpses. A tile is drawn when its top-left corner lies between
     * -mapScale and the screen size; ruins use the same test, but corpses are drawn without it.
     */
    public void drawBackBuffer(Graphics g) {
        for (int i = 0; i < this.mapWidth; i++) {
            for (int j = 0; j < this.mapHeight; j++) {
                int x = (i * this.tileSize) - (this.scrollX * this.mapScale);
                int y = (j * this.tileSize) - (this.scrollY * this.mapScale);
                if (x >= (-this.mapScale) && x <= this.screenWidth && y >= (-this.mapScale) && y <= this.screenHeight) {
                    if (this.terrain[i][j] >= 0 && this.terrain[i][j] < 20) {
                        g.drawImage(this.tileImages[this.terrain[i][j]], x, y, Graphics.TOP | Graphics.LEFT);
                    } else if (this.terrain[i][j] >= 20 && this.terrain[i][j] < 25) {
                        g.drawImage(this.tileImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        for (int i = 0; i < this.ruins.size(); i++) {
            Marker r = (Marker) this.ruins.elementAt(i);
            // Kind 100 is a building ruin stored in tile coordinates; any other kind is a corpse
            // stored in map pixels and indexed by team and kind.
            if (r.kind == 100) {
                int rx = (r.posX * this.tileSize) - (this.scrollX * this.mapScale);
                int ry = (r.posY * this.tileSize) - (this.scrollY * this.mapScale);
                if (rx >= (-this.mapScale) && rx <= this.screenWidth && ry >= (-this.mapScale) && ry <= this.screenHeight) {
                    g.drawImage(this.ruinImage, rx, ry, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(this.corpseImages[r.team][r.kind], r.posX - (this.scrollX * this.mapScale), r.posY - (this.scrollY * this.mapScale), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each frame blits the back buffer, then walks tile rows from top to bottom and draws that
     * row's trees and rocks, buildings and soldiers, so sprites on lower rows overlap those above.
     * Projectiles, fog, weather, cursor, HUD and open overlays follow in that order.
     */
    public void paint(Graphics g) {
        g.drawImage(this.backBuffer, -this.mapScale, -this.mapScale, Graphics.TOP | Graphics.LEFT);
        for (int tileRow = 0; tileRow < this.mapHeight; tileRow++) {
            for (int col = 0; col < this.mapWidth; col++) {
                // Only codes 20 to 24 are drawn here; ground tiles come from the back buffer.
                if (this.terrain[col][tileRow] >= 20 && this.terrain[col][tileRow] < 25) {
                    int x = (col * this.tileSize) - (this.scrollX * this.mapScale);
                    int y = (tileRow * this.tileSize) - (this.scrollY * this.mapScale);
                    if (x >= (-this.mapScale) && x <= this.screenWidth && y >= (-this.mapScale) && y <= this.screenHeight && this.terrain[col][tileRow] >= 20 && this.terrain[col][tileRow] < 23) {
                        // Anchored at the bottom, trees rise upward from below their tile.
                        g.drawImage(this.treeImages[this.terrain[col][tileRow] - 20], x - 10, y + 30, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    // Rocks are drawn 5 pixels up and left of the tile corner.
                    if (this.terrain[col][tileRow] >= 23 && this.terrain[col][tileRow] < 25) {
                        g.drawImage(this.rockImages[this.terrain[col][tileRow] - 23], x - 5, y - 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // A building is matched to the current row by posY, so it is drawn once, with its row,
            // and beneath soldiers on lower rows.
            if (this.units != null) {
                for (int i = 0; i < this.units.size(); i++) {
                    Unit unit = (Unit) this.units.elementAt(i);
                    if (unit.posY == tileRow) {
                        int ax = (unit.posX * this.tileSize) - (this.scrollX * this.mapScale);
                        int ay = (unit.posY * this.tileSize) - (this.scrollY * this.mapScale);
                        if (ax >= (-this.mapScale) && ax <= this.screenWidth && ay >= (-this.mapScale) && ay <= this.screenHeight) {
                            if (unit.team == 0) {
                                g.drawImage(this.buildingImages[unit.kind], ax - 25, ay - 10, Graphics.TOP | Graphics.LEFT);
                            } else {
                                g.drawImage(this.enemyBuildingImages[unit.kind], ax - 25, ay - 10, Graphics.TOP | Graphics.LEFT);
                            }
                            // The white-framed green bar shows hp over 40 pixels while a building
                            // is active or damaged; hp 30 of maxHp 120 fills 10 pixels.
                            if (unit.active || unit.hp < unit.maxHp) {
                                g.setColor(255, 255, 255);
                                g.fillRect(ax - 14, ay + 20, 40, 4);
                                g.setColor(0, 255, 0);
                                g.fillRect(ax - 14, ay + 20 + 1, (unit.hp * 40) / unit.maxHp, 2);
                                g.setColor(0, 0, 0);
                                g.drawRect(ax - 14, ay + 20, 40, 3);
                            }
                            // The blue training bar appears only on the building that opened the
                            // recruit menu, and only while a recruit is queued.
                            if (this.pendingBuildType != -1 && this.selectedUnit != null && this.selectedUnit == unit) {
                                g.setColor(255, 255, 255);
                                g.fillRect(ax, ay + 12, 24, 5);
                                g.setColor(0, 0, 255);
                                g.fillRect(ax, ay + 13, (24 * this.buildProgress) / this.buildTime, 3);
                                g.setColor(0, 0, 0);
                                g.drawRect(ax, ay + 12, 24, 4);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < this.soldiers.size(); i++) {
                Piece soldier = (Piece) this.soldiers.elementAt(i);
                if (soldier.getGridY() == tileRow) {
                    // The tile is clamped into the map so the fog lookup below stays inside the
                    // array, even when a soldier's reported tile lies off the edge.
                    int tx = soldier.getGridX();
                    if (tx < 0) {
                        tx = 0;
                    }
                    if (tx >= this.mapWidth) {
                        tx = this.mapWidth - 1;
                    }
                    int ty = soldier.getGridY();
                    if (ty < 0) {
                        ty = 0;
                    }
                    if (ty >= this.mapHeight) {
                        ty = this.mapHeight - 1;
                    }
                    // enemies hidden under fog are not drawn
                    if (soldier.team == 0 || soldier.team == 1 && (!this.unexplored[tx][ty] || !this.empire.fogEnabled)) {
                        // The on-screen test runs in map pixels and allows one mapScale step of
                        // slack to the left and above.
                        if (soldier.pixelX >= (this.scrollX - 1) * this.mapScale && soldier.pixelX <= (this.scrollX * this.mapScale) + this.screenWidth && soldier.pixelY >= (this.scrollY - 1) * this.mapScale && soldier.pixelY <= (this.scrollY * this.mapScale) + this.screenHeight) {
                            // Soldiers are drawn mapScale pixels further up and left, matching the
                            // shift of the back buffer.
                            drawSoldier(g, soldier.kind, soldier.team, soldier.orientation, soldier.state, soldier.phase, soldier.pixelX - (this.scrollX * this.mapScale) - this.mapScale, soldier.pixelY - (this.scrollY * this.mapScale) - this.mapScale, soldier.health, soldier.maxHealth, soldier.highlighted, soldier.task);
                        }
                        // An own worker on task 3 that stands at its destination gets a rounded
                        // bubble with the wood icon above its head.
                        if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 3 && soldier.column == soldier.getGridX() && soldier.row == soldier.getGridY()) {
                            g.setColor(255, 255, 255);
                            g.fillRoundRect(soldier.pixelX - (this.scrollX * this.mapScale) - this.mapScale, soldier.pixelY - (this.scrollY * this.mapScale) - 21, 24, 16, 8, 8);
                            g.setColor(0, 0, 0);
                            g.drawRoundRect(soldier.pixelX - (this.scrollX * this.mapScale) - this.mapScale, soldier.pixelY - (this.scrollY * this.mapScale) - 21, 24, 16, 8, 8);
                            g.drawImage(this.resourceIcons[0], soldier.pixelX - (this.scrollX * this.mapScale) - this.mapScale + 5, soldier.pixelY - (this.scrollY * this.mapScale) - 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        // Tweens are advanced here, so projectile motion follows the paint rate. A projectile is
        // dropped when advance returns false or at step 8, and i steps back so the element that
        // moves into its slot is not skipped.
        for (int i = 0; i < this.arrows.size(); i++) {
            Tween arrow = (Tween) this.arrows.elementAt(i);
            int ax = arrow.currentX - (this.scrollX * this.mapScale);
            int ay = arrow.currentY - (this.scrollY * this.mapScale);
            // A projectile with no owner comes from a tower and uses the first arrow image;
            // otherwise the shooter's kind picks the row and its facing picks the column, with
            // facing 3 drawn mirrored.
            if (arrow.owner != null) {
                if (arrow.owner.orientation != 3) {
                    if (arrow.owner.kind == 2) {
                        g.drawImage(this.projectileImages[0][arrow.owner.orientation], ax, ay, 0);
                    }
                    if (arrow.owner.kind == 5) {
                        g.drawImage(this.projectileImages[1][arrow.owner.orientation], ax, ay, 0);
                    }
                } else {
                    if (arrow.owner.kind == 2) {
                        drawFlipped(g, this.projectileImages[0][2], ax, ay);
                    }
                    if (arrow.owner.kind == 5) {
                        drawFlipped(g, this.projectileImages[1][2], ax, ay);
                    }
                }
            } else {
                g.drawImage(this.projectileImages[0][0], ax, ay, 0);
            }
            if (!arrow.advance() || arrow.steps == 8) {
                this.arrows.removeElement(arrow);
                i--;
            }
        }
        // Fog is laid after buildings and soldiers, so it hides everything on unexplored tiles,
        // and it is shifted by mapScale to line up with the back buffer.
        if (this.empire.fogEnabled) {
            for (int x = 0; x < this.mapWidth; x++) {
                for (int y = 0; y < this.mapHeight; y++) {
                    int sx = (x * this.tileSize) - (this.scrollX * this.mapScale);
                    int sy = (y * this.tileSize) - (this.scrollY * this.mapScale);
                    if (sx >= (-this.mapScale) && sx <= this.screenWidth && sy >= (-this.mapScale) && sy <= this.screenHeight && this.unexplored[x][y]) {
                        g.drawImage(this.fogImage, sx - this.mapScale, sy - this.mapScale, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Rain builds up by 15 per frame until rainMax. Droplet slots count ages 1 to 4, and a
        // free slot restarts when the low 8 bits of empire.random(10000) fall below rainIntensity.
        if (this.weatherType == (byte) 1) {
            if (this.rainIntensity < this.rainMax && this.weatherType == (byte) 1) {
                this.rainIntensity += 15;
            }
            if ((this.weatherType & 1) != 1 && this.rainIntensity > 0) {
                this.rainIntensity -= 15;
            }
            for (int i = 0; i < 30; i++) {
                if (this.rainAge[i] != 0) {
                    if (++this.rainAge[i] == 5) {
                        this.rainAge[i] = 0;
                    }
                } else if ((this.empire.random(10000) & 255) < this.rainIntensity) {
                    this.rainX[i] = this.empire.random(10000) % getWidth();
                    this.rainY[i] = this.empire.random(10000) % getHeight();
                    this.rainAge[i] = 1;
                }
            }
            // The streaks are drawn with the whole canvas as the clip, so no clip set by earlier
            // drawing cuts them.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(155, 184, 202);
            // The visible streaks are drawn fresh at random spots each frame, rainIntensity >> 3
            // of them, which is 22 at full strength.
            for (int i = 0; i < this.rainIntensity >> 3; i++) {
                int tx = this.empire.random(10000) % getWidth();
                int ty = this.empire.random(10000) % getHeight();
                g.drawLine(tx, ty, tx + 10, ty + 12);
            }
        }
        // Snow rises by 6 per frame up to snowMax. A live flake is a square snowAge >> 1 pixels
        // wide that falls one pixel per frame and frees its slot at age 8; free slots restart with
        // the same low-8-bit test as rain.
        if (this.weatherType == (byte) 2) {
            if (this.snowIntensity < this.snowMax && this.weatherType == (byte) 2) {
                this.snowIntensity += 6;
            }
            if ((this.weatherType & 2) != 2 && this.snowIntensity > 0) {
                this.snowIntensity -= 8;
            }
            g.setColor(255, 255, 255);
            g.setClip(0, 0, getWidth(), getHeight());
            for (int i = 0; i < 50; i++) {
                if (this.snowAge[i] != 0) {
                    g.fillRect(this.snowX[i], this.snowY[i], this.snowAge[i] >> 1, this.snowAge[i] >> 1);
                    this.snowY[i]++;
                    if (++this.snowAge[i] == 8) {
                        this.snowAge[i] = 0;
                    }
                } else if ((this.empire.random(10000) & 255) < this.snowIntensity) {
                    this.snowX[i] = this.empire.random(10000) % getWidth();
                    this.snowY[i] = this.empire.random(10000) % getHeight();
                    this.snowAge[i] = 1;
                }
            }
            // An extra snowIntensity / 6 random 2-pixel specks are added each frame, 30 at full
            // strength.
            for (int i = 0; i < this.snowIntensity / 6; i++) {
                g.fillRect(this.empire.random(10000) % getWidth(), this.empire.random(10000) % getHeight(), 2, 2);
            }
        }
        // The cursor uses screen coordinates directly, without the mapScale shift given to map
        // sprites.
        g.drawImage(this.cursorImage, this.cursorX * this.mapScale, this.cursorY * this.mapScale, 0);
        // Overlays are drawn after the map in a fixed order, so later ones cover earlier ones; the
        // game-over screen and the tech panel both fill the whole canvas.
        drawHud(g);
        if (this.showMainMenu) {
            drawMenu(g);
        }
        if (this.showActionMenu) {
            drawActionMenu(g);
        }
        if (this.showMessage) {
            drawMessage(g);
        }
        if (this.showMinimap) {
            drawMinimap(g);
        }
        if (this.showDemolishConfirm) {
            drawDemolishConfirm(g);
        }
        if (this.gameOverState != 0) {
            drawGameOver(g);
        }
        if (this.showTechPanel) {
            drawTechPanel(g);
        }
    }

    /**
     * -6 and -7 are the left and right soft keys of Nokia FullCanvas.
     */
    public void keyPressed(int keyCode) {
        // Any key after a win or loss ends the game, sets the menu's record-list flag and shows
        // the menu. gameOverState is then 0, so the same key continues through the handling below.
        if (this.gameOverState != 0) {
            this.paused = true;
            this.empire.menu.subMenuOpen = false;
            this.empire.menu.recordListOpen = true;
            Runtime.getRuntime().gc();
            this.empire.endGame();
            this.empire.showMenu();
            this.gameOverState = 0;
        }
        // Mapping key codes to game actions lets both the arrow keys and any number keys the
        // device maps to directions steer.
        int action = getGameAction(keyCode);
        // Map controls apply only when no menu, message, action bar, demolish prompt or tech panel
        // is open; otherwise the else branch routes the key to the open overlay.
        if (!this.showMainMenu && !this.showMessage && !this.showActionMenu && !this.showDemolishConfirm && !this.showTechPanel) {
            // While the overview is up, the arrow keys scroll one mapScale step; a 30-tile-wide
            // map on a 176-pixel screen stops at scrollX 68, where 68 * 8 equals 720 - 176.
            if (this.showMinimap) {
                if (action == LEFT && this.scrollX > 0) {
                    this.scrollX--;
                }
                if (action == RIGHT && (this.scrollX * this.mapScale) < (this.mapWidth * this.tileSize) - this.screenWidth) {
                    this.scrollX++;
                }
                if (action == UP && this.scrollY > 0) {
                    this.scrollY--;
                }
                if (action == DOWN && (this.scrollY * this.mapScale) < (this.mapHeight * this.tileSize) - this.screenHeight) {
                    this.scrollY++;
                }
                if (action == FIRE || keyCode == -6 || keyCode == -7) {
                    this.showMinimap = false;
                }
                drawBackBuffer(this.backBufferGraphics);
                repaint();
                serviceRepaints();
                return;
            }
            // The left soft key (-6) opens the pause menu.
            if (keyCode == -6) {
                this.showMainMenu = true;
                this.paused = true;
                repaint();
                serviceRepaints();
                return;
            }
            // The right soft key clears every soldier and building selection, including the active
            // flag on all buildings.
            if (keyCode == -7) {
                for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                    ((Piece) this.soldiers.elementAt(soldierIndex)).highlighted = false;
                }
                this.selectedSoldierIndex = -1;
                this.selectedGroupType = -1;
                this.selectedUnitIndex = -1;
                this.groupSelectMode = false;
                for (int unitIndex = 0; unitIndex < this.units.size(); unitIndex++) {
                    ((Unit) this.units.elementAt(unitIndex)).active = false;
                }
                repaint();
                serviceRepaints();
                return;
            }
            if (keyCode == KEY_STAR) {
                // cycle to the next own soldier
                int next = this.selectedSoldierIndex;
                // Steps to the next soldier with team 0, wrapping from the end to index 0, and
                // stops on returning to the starting index. With no own soldier the search ends at
                // -1, and selectSoldier(-1) clears the selection.
                try {
                    while (++next < 0 || next >= this.soldiers.size() || ((Piece) this.soldiers.elementAt(next)).team != 0) {
                        if (next >= this.soldiers.size() - 1) {
                            next = -1;
                        }
                        if (next == this.selectedSoldierIndex) {
                            break;
                        }
                    }
                    selectSoldier(next);
                    return;
                } catch (Exception error) {
                    // Any exception during the search or the selection ends the key press quietly.
                    return;
                }
            }
            // The pound key toggles group mode: the first press highlights every own soldier
            // except kind 0, and the next press clears all highlights and group state. Either
            // press drops the building selection.
            if (keyCode == KEY_POUND) {
                this.selectedUnitIndex = -1;
                if (!this.groupSelectMode) {
                    this.groupSelectMode = true;
                    for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                        // The highlighted flag marks the selection; drawSoldier shows a
                        // health bar for any soldier that has it set.
                        if (((Piece) this.soldiers.elementAt(soldierIndex)).team == 0 && ((Piece) this.soldiers.elementAt(soldierIndex)).kind != 0) {
                            ((Piece) this.soldiers.elementAt(soldierIndex)).highlighted = true;
                        }
                    }
                    return;
                }
                this.selectedSoldierIndex = -1;
                this.selectedGroupType = -1;
                this.groupSelectMode = false;
                for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                    ((Piece) this.soldiers.elementAt(soldierIndex)).highlighted = false;
                }
                return;
            }
            // The 0 key opens the map overview.
            if (keyCode == KEY_NUM0) {
                this.showMinimap = true;
                this.paused = false;
                repaint();
                serviceRepaints();
                return;
            }
            // The 8 key asks for confirmation before removing the own building under the cursor;
            // unitAt hit-tests the building in map pixels.
            if (keyCode == KEY_NUM8) {
                int unitAtCursor = unitAt((this.cursorX + this.scrollX) * this.mapScale, (this.cursorY + this.scrollY) * this.mapScale);
                if (unitAtCursor >= 0 && unitAtCursor < this.units.size() && ((Unit) this.units.elementAt(unitAtCursor)).team == 0) {
                    this.selectedUnitIndex = unitAtCursor;
                    this.showDemolishConfirm = true;
                    repaint();
                    serviceRepaints();
                }
                return;
            }
            // Direction keys only record the direction; run then moves the cursor every 30 ms
            // until keyReleased clears it.
            if (action == LEFT || action == RIGHT || action == UP || action == DOWN) {
                if (action == LEFT) {
                    this.moveDirection = 1;
                    return;
                }
                if (action == RIGHT) {
                    this.moveDirection = 2;
                    return;
                }
                if (action == UP) {
                    this.moveDirection = 3;
                    return;
                }
                if (action == DOWN) {
                    this.moveDirection = 4;
                    return;
                }
            }
            // Fire resolves the map pixel under the cursor and decides by selection state: group
            // command, building menus, single-soldier select, move or attack, forming a group, or
            // group orders.
            if (action == FIRE) {
                try {
                    int soldierAtCursor = soldierAt((this.cursorX + this.scrollX) * this.mapScale, (this.cursorY + this.scrollY) * this.mapScale);
                    // In group mode, fire on an own building leaves group mode and selects the
                    // building; anywhere else, every own soldier other than kind 0 gets the cursor
                    // tile as its destination, and group mode stays on.
                    if (this.groupSelectMode) {
                        int unitAtCursor = unitAt((this.cursorX + this.scrollX) * this.mapScale, (this.cursorY + this.scrollY) * this.mapScale);
                        if (unitAtCursor >= 0 && unitAtCursor < this.units.size() && ((Unit) this.units.elementAt(unitAtCursor)).team == 0) {
                            this.selectedSoldierIndex = -1;
                            this.selectedGroupType = -1;
                            this.groupSelectMode = false;
                            for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                                ((Piece) this.soldiers.elementAt(soldierIndex)).highlighted = false;
                            }
                            this.selectedUnitIndex = unitAtCursor;
                            return;
                        }
                        for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                            if (((Piece) this.soldiers.elementAt(soldierIndex)).team == 0 && ((Piece) this.soldiers.elementAt(soldierIndex)).kind != 0) {
                                ((Piece) this.soldiers.elementAt(soldierIndex)).column = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                                ((Piece) this.soldiers.elementAt(soldierIndex)).row = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                            }
                        }
                        return;
                    }
                    // A building click counts only when no soldier is under the cursor. Own kind 0
                    // opens recruit mode 2 and own kind 2 opens mode 6 while no recruit is queued,
                    // and own kind 4 opens upgrade mode 4; selectedUnit records which building's
                    // training bar to draw.
                    int unitAtCursor = unitAt((this.cursorX + this.scrollX) * this.mapScale, (this.cursorY + this.scrollY) * this.mapScale);
                    if (soldierAtCursor == -1 && unitAtCursor >= 0 && unitAtCursor < this.units.size() && ((Unit) this.units.elementAt(unitAtCursor)).team == 0) {
                        this.selectedSoldierIndex = -1;
                        this.selectedGroupType = -1;
                        this.groupSelectMode = false;
                        for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                            ((Piece) this.soldiers.elementAt(soldierIndex)).highlighted = false;
                        }
                        this.selectedUnitIndex = unitAtCursor;
                        if (((Unit) this.units.elementAt(unitAtCursor)).kind == 0 && this.pendingBuildType == -1) {
                            this.showActionMenu = true;
                            this.actionMenuMode = (byte) 2;
                            this.actionMenuIndex = (byte) 0;
                            this.paused = true;
                            this.selectedUnit = (Unit) this.units.elementAt(unitAtCursor);
                            this.subMenuIndex = 0;
                            repaint();
                            serviceRepaints();
                            return;
                        }
                        if (((Unit) this.units.elementAt(unitAtCursor)).kind == 2 && this.pendingBuildType == -1) {
                            this.showActionMenu = true;
                            this.actionMenuMode = (byte) 6;
                            this.actionMenuIndex = (byte) 0;
                            this.paused = true;
                            this.selectedUnit = (Unit) this.units.elementAt(unitAtCursor);
                            this.subMenuIndex = 0;
                            repaint();
                            serviceRepaints();
                            return;
                        }
                        if (((Unit) this.units.elementAt(unitAtCursor)).kind == 4) {
                            this.showActionMenu = true;
                            this.actionMenuMode = (byte) 4;
                            this.actionMenuIndex = (byte) 0;
                            this.paused = true;
                            this.subMenuIndex = 0;
                            repaint();
                            serviceRepaints();
                            return;
                        }
                    }
                    // With nothing selected, fire on an own soldier selects and highlights it.
                    if (this.selectedSoldierIndex == -1 && this.selectedGroupType == -1 && soldierAtCursor != -1 && ((Piece) this.soldiers.elementAt(soldierAtCursor)).team == 0) {
                        this.selectedUnitIndex = -1;
                        this.selectedSoldierIndex = soldierAtCursor;
                        ((Piece) this.soldiers.elementAt(soldierAtCursor)).highlighted = true;
                        return;
                    }
                    // With one soldier selected and the cursor on another spot: an enemy under the
                    // cursor becomes its destination, another own soldier takes over the
                    // selection, and empty ground becomes its destination, with its state reset
                    // and, for an own worker, its task cleared.
                    if (this.selectedSoldierIndex != -1 && this.selectedGroupType == -1 && this.selectedSoldierIndex != soldierAtCursor) {
                        if (soldierAtCursor != -1) {
                            if (soldierAtCursor >= 0 && soldierAtCursor < this.soldiers.size() && ((Piece) this.soldiers.elementAt(soldierAtCursor)).team == 1) {
                                ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).column = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                                ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).row = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                            } else if (soldierAtCursor >= 0 && soldierAtCursor < this.soldiers.size() && ((Piece) this.soldiers.elementAt(soldierAtCursor)).team == 0) {
                                // The selected index may be stale after soldiers have died, so all
                                // highlights are cleared and the soldier under the cursor is
                                // looked up again before it is selected.
                                if (this.selectedSoldierIndex < 0 || this.selectedSoldierIndex >= this.soldiers.size()) {
                                    for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                                        ((Piece) this.soldiers.elementAt(soldierIndex)).highlighted = false;
                                    }
                                    this.selectedGroupType = -1;
                                    soldierAtCursor = soldierAt((this.cursorX + this.scrollX) * this.mapScale, (this.cursorY + this.scrollY) * this.mapScale);
                                } else {
                                    ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).highlighted = false;
                                }
                                this.selectedSoldierIndex = soldierAtCursor;
                                this.groupSelectMode = false;
                                if (this.selectedSoldierIndex >= 0 && this.selectedSoldierIndex < this.soldiers.size()) {
                                    ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).highlighted = true;
                                }
                            }
                        } else if (this.selectedSoldierIndex >= 0 && this.selectedSoldierIndex < this.soldiers.size()) {
                            ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).state = (byte) 0;
                            ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).column = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                            ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).row = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                            if (((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).kind == 0 && ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).team == 0) {
                                ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).task = (byte) 0;
                            }
                        }
                        return;
                    }
                    // Fire on the already selected soldier: kinds 1 and 3 highlight all own
                    // soldiers of that kind as a group, and a kind-0 worker not on build task 1
                    // opens worker menu mode 0. Cases that do not return fall through to clear
                    // selectedSoldierIndex, so a new group is left with only selectedGroupType
                    // set.
                    if (this.selectedSoldierIndex != -1 && this.selectedGroupType == -1 && this.selectedSoldierIndex == soldierAtCursor) {
                        if (soldierAtCursor >= 0 && soldierAtCursor < this.soldiers.size() && ((Piece) this.soldiers.elementAt(soldierAtCursor)).team == 0) {
                            if (((Piece) this.soldiers.elementAt(soldierAtCursor)).kind == 1 || ((Piece) this.soldiers.elementAt(soldierAtCursor)).kind == 3) {
                                this.selectedGroupType = ((Piece) this.soldiers.elementAt(soldierAtCursor)).kind;
                                for (int i2 = 0; i2 < this.soldiers.size(); i2++) {
                                    if (((Piece) this.soldiers.elementAt(i2)).kind == this.selectedGroupType && ((Piece) this.soldiers.elementAt(i2)).team == 0) {
                                        ((Piece) this.soldiers.elementAt(i2)).highlighted = true;
                                    }
                                }
                            } else {
                                if (((Piece) this.soldiers.elementAt(soldierAtCursor)).kind == 0 && ((Piece) this.soldiers.elementAt(soldierAtCursor)).task != (byte) 1) {
                                    this.showActionMenu = true;
                                    this.actionMenuMode = (byte) 0;
                                    this.actionMenuIndex = (byte) 0;
                                    this.paused = true;
                                    this.subMenuIndex = 0;
                                    repaint();
                                    serviceRepaints();
                                    return;
                                }
                                if (((Piece) this.soldiers.elementAt(soldierAtCursor)).kind == 2) {
                                    this.showActionMenu = true;
                                    this.actionMenuMode = (byte) 5;
                                    this.actionMenuIndex = (byte) 0;
                                    this.paused = true;
                                    this.subMenuIndex = 0;
                                    repaint();
                                    serviceRepaints();
                                    return;
                                }
                            }
                        }
                        this.selectedSoldierIndex = -1;
                        this.groupSelectMode = false;
                        return;
                    }
                    // With a group of one kind selected, fire on empty ground or on an enemy sends
                    // every own soldier of that kind to the cursor tile; fire on an own soldier
                    // breaks up the group and selects that soldier alone.
                    if (this.selectedGroupType != -1) {
                        if (soldierAtCursor == -1 || soldierAtCursor < 0 || soldierAtCursor >= this.soldiers.size()) {
                            for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                                if (((Piece) this.soldiers.elementAt(soldierIndex)).team == 0 && ((Piece) this.soldiers.elementAt(soldierIndex)).kind == this.selectedGroupType) {
                                    ((Piece) this.soldiers.elementAt(soldierIndex)).column = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                                    ((Piece) this.soldiers.elementAt(soldierIndex)).row = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                                }
                            }
                            return;
                        }
                        if (((Piece) this.soldiers.elementAt(soldierAtCursor)).team == 1) {
                            for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                                if (((Piece) this.soldiers.elementAt(soldierIndex)).team == 0 && ((Piece) this.soldiers.elementAt(soldierIndex)).kind == this.selectedGroupType) {
                                    ((Piece) this.soldiers.elementAt(soldierIndex)).column = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                                    ((Piece) this.soldiers.elementAt(soldierIndex)).row = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                                }
                            }
                            return;
                        }
                        if (soldierAtCursor != -1 && this.selectedGroupType != -1) {
                            for (int soldierIndex = 0; soldierIndex < this.soldiers.size(); soldierIndex++) {
                                if (((Piece) this.soldiers.elementAt(soldierIndex)).kind == this.selectedGroupType) {
                                    ((Piece) this.soldiers.elementAt(soldierIndex)).highlighted = false;
                                }
                            }
                            this.selectedSoldierIndex = soldierAtCursor;
                            if (this.selectedSoldierIndex >= 0 && this.selectedSoldierIndex < this.soldiers.size()) {
                                ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).highlighted = true;
                            }
                            this.selectedGroupType = -1;
                            return;
                        }
                        return;
                    }
                } catch (Exception e) {
                    // Any exception from a stale index clears every selection, so the next press
                    // starts with nothing selected.
                    System.out.println("error1");
                    for (int i2 = 0; i2 < this.soldiers.size(); i2++) {
                        ((Piece) this.soldiers.elementAt(i2)).highlighted = false;
                    }
                    this.selectedSoldierIndex = -1;
                    this.selectedGroupType = -1;
                    this.groupSelectMode = false;
                    this.selectedUnitIndex = -1;
                    return;
                }
            }
        } else {
            // Up and down wrap through the menuItemCount rows; fire or the left soft key runs the
            // highlighted row through activateMenuItem.
            if (this.showMainMenu) {
                if (action == UP) {
                    this.menuIndex--;
                    if (this.menuIndex == -1) {
                        this.menuIndex = this.menuItemCount - 1;
                    }
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (action == DOWN) {
                    this.menuIndex++;
                    if (this.menuIndex == this.menuItemCount) {
                        this.menuIndex = 0;
                    }
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (keyCode == -6 || action == FIRE) {
                    activateMenuItem(1);
                    this.menuIndex = 0;
                    this.showMainMenu = false;
                }
            } else {
                if (this.showActionMenu) {
                    actionMenuKeyPressed(keyCode);
                    return;
                }
                if (this.showMessage) {
                    this.paused = false;
                    this.showMessage = false;
                    this.message = "";
                    repaint();
                    serviceRepaints();
                } else if (this.showDemolishConfirm) {
                    // The left soft key confirms demolition only if the selected index still names
                    // an own building; the building leaves a ruin marker and no wood is returned.
                    if (keyCode == -6 && this.selectedUnitIndex >= 0 && this.selectedUnitIndex < this.units.size() && ((Unit) this.units.elementAt(this.selectedUnitIndex)).team == 0) {
                        this.showDemolishConfirm = false;
                        Unit demolishTarget = (Unit) this.units.elementAt(this.selectedUnitIndex);
                        this.ruins.addElement(new Marker(100, demolishTarget.team, demolishTarget.posX, demolishTarget.posY));
                        this.units.removeElement(demolishTarget);
                        drawBackBuffer(this.backBufferGraphics);
                        repaint();
                        serviceRepaints();
                    }
                }
            }
            // The right soft key closes the pause menu, the demolish prompt and the tech panel and
            // resumes play; it runs after the branches above, so it also applies while a message
            // is shown.
            if (keyCode == -7) {
                this.paused = false;
                this.showDemolishConfirm = false;
                this.menuIndex = 0;
                this.showMainMenu = false;
                this.showTechPanel = false;
                repaint();
                serviceRepaints();
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Releasing a key with a direction game action (the direction keys, or the number keys
        // that a phone maps to them) stops cursor movement unless a menu is open.
        int action = getGameAction(keyCode);
        if ((action == UP || action == LEFT || action == RIGHT || action == DOWN) && !this.showMainMenu && !this.showActionMenu) {
            this.paused = false;
            this.moveDirection = -1;
        }
    }

    /**
     * Cursor thread: each pass applies the held direction, then sleeps so that a pass lasts about
     * 30 ms; exceptions are printed and the loop carries on.
     */
    public void run() {
        long elapsed = System.currentTimeMillis();
        while (true) {
            try {
                long currentTime = System.currentTimeMillis();
                if (this.moveDirection != -1) {
                    // move the cursor first, scroll the map once the cursor reaches the screen edge
                    switch (this.moveDirection) {
                        case 1:
                            if (this.cursorX > 0) {
                                this.cursorX--;
                                break;
                            }
                            if (this.scrollX > 0) {
                                this.scrollX--;
                            }
                            break;
                        case 2:
                            // The cursor moves right while cursorX * 8 is below screenWidth - 20;
                            // on a 176-pixel screen it stops at 20 (160 pixels), after which the
                            // map scrolls instead.
                            if ((this.cursorX * this.mapScale) < this.screenWidth - 20) {
                                this.cursorX++;
                                break;
                            }
                            if ((this.scrollX * this.mapScale) < (this.mapWidth * this.tileSize) - this.screenWidth) {
                                this.scrollX++;
                            }
                            break;
                        case 3:
                            if (this.cursorY > 0) {
                                this.cursorY--;
                                break;
                            }
                            if (this.scrollY > 0) {
                                this.scrollY--;
                            }
                            break;
                        case 4:
                            if ((this.cursorY * this.mapScale) < this.screenHeight - 16) {
                                this.cursorY++;
                                break;
                            }
                            if ((this.scrollY * this.mapScale) < (this.mapHeight * this.tileSize) - this.screenHeight) {
                                this.scrollY++;
                            }
                            break;
                        default:
                            break;
                    }
                    // At any screen edge the scroll may have moved, so the back buffer is rebuilt
                    // and a repaint is forced; moves inside the screen request no repaint here.
                    if ((this.cursorX <= 0 || (this.cursorX * this.mapScale) >= this.screenWidth - 20 || this.cursorY <= 0 || (this.cursorY * this.mapScale) >= this.screenHeight - 16) && this.moveDirection != -1) {
                        this.paused = true;
                        drawBackBuffer(this.backBufferGraphics);
                        repaint();
                        serviceRepaints();
                    }
                }
                // Sleeping for 30 ms minus the time already spent in this pass keeps passes about
                // 30 ms apart.
                if (currentTime - elapsed < 30) {
                    Thread.sleep(30 - (currentTime - elapsed));
                }
                elapsed = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws one soldier sprite at screen coordinates and, when it is in action state or
     * highlighted, a health bar along its top edge.
     */
    public void drawSoldier(Graphics g, int kind, int team, int orientation, int state, int phase, int screenX, int screenY, int health, int maxHealth, boolean highlighted, byte task) {
        // Team 0 uses soldierFrames and a red health bar; team 1 uses the recoloured set and a
        // blue bar. Orientation 3 draws the orientation-2 frame flipped.
        if (team == 0) {
            if (orientation == 0) {
                g.drawImage(this.soldierFrames[kind][0][state][phase], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (orientation == 1) {
                g.drawImage(this.soldierFrames[kind][1][state][phase], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (orientation == 2) {
                g.drawImage(this.soldierFrames[kind][2][state][phase], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (orientation == 3) {
                drawFlipped(g, this.soldierFrames[kind][2][state][phase], screenX, screenY);
            }
            g.setColor(255, 0, 0);
        } else if (team == 1) {
            if (orientation == 0) {
                g.drawImage(this.enemySoldierFrames[kind][0][state][phase], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (orientation == 1) {
                g.drawImage(this.enemySoldierFrames[kind][1][state][phase], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (orientation == 2) {
                g.drawImage(this.enemySoldierFrames[kind][2][state][phase], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if (orientation == 3) {
                drawFlipped(g, this.enemySoldierFrames[kind][2][state][phase], screenX, screenY);
            }
            g.setColor(0, 0, 255);
        }
        // The bar is 25 pixels at full health and shifts right for kinds 3 and 5; health 30 of 60
        // fills 12 pixels.
        if (state == 1 || highlighted) {
            int xoff = 0;
            if (kind == 3) {
                xoff = 5;
            }
            if (kind == 5) {
                xoff = 13;
            }
            // The bar colour was set above from the team: red for side 0, blue for side 1.
            g.fillRect(screenX + xoff, screenY, (25 * health) / maxHealth, 2);
            g.setColor(0, 0, 0);
            g.drawRect(screenX + xoff, screenY, 25, 2);
        }
    }

    // draws the image mirrored horizontally
    public void drawFlipped(Graphics g, Image image, int x, int y) {
        // DirectUtils wraps the Graphics in Nokia's DirectGraphics, whose drawImage accepts a
        // FLIP_HORIZONTAL manipulation.
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * One simulation step for all soldiers, then the towers: dead soldiers become corpses and are
     * removed, the others pick targets and move, and each kind-3 building shoots at the first
     * opposing soldier within 3 plus weapons-tech tiles.
     */
    public void updateSoldiers() {
        for (int i = 0; i < this.soldiers.size(); i++) {
            // Each soldier's step has its own try, so an exception skips only that soldier for
            // this step.
            try {
                Piece piece = (Piece) this.soldiers.elementAt(i);
                if (piece.health <= 0) {
                    // The corpse is stored at the soldier's pixel position with its kind and team,
                    // and the back buffer is redrawn to include it.
                    this.ruins.addElement(new Marker(piece.kind, piece.team, piece.pixelX, piece.pixelY));
                    drawBackBuffer(this.backBufferGraphics);
                    // The selection follows the removal: if soldier 5 was selected and soldier 2
                    // dies, the index becomes 4; if the selected soldier itself dies, it becomes
                    // -1.
                    if (this.selectedSoldierIndex == i) {
                        this.selectedSoldierIndex = -1;
                    }
                    if (this.selectedSoldierIndex > i) {
                        this.selectedSoldierIndex--;
                    }
                    if (this.selectedSoldierIndex < 0) {
                        this.selectedSoldierIndex = -1;
                    }
                    if (piece.team == 1) {
                        this.enemiesKilled++;
                    }
                    // Each own death of kinds 0 to 5 frees one population slot, as long as
                    // population is above 0.
                    if (piece.team == 0 && this.population > 0) {
                        if (piece.kind == 0) {
                            this.population--;
                        }
                        if (piece.kind == 1) {
                            this.population--;
                        }
                        if (piece.kind == 2) {
                            this.population--;
                        }
                        if (piece.kind == 3) {
                            this.population--;
                        }
                        if (piece.kind == 4) {
                            this.population--;
                        }
                        if (piece.kind == 5) {
                            this.population--;
                        }
                    }
                    // i steps back so the soldier that slides into this index is still updated in
                    // this pass.
                    this.soldiers.removeElement(piece);
                    i--;
                    // Checked after each death, so the game can end partway through the loop.
                    checkGameOver();
                } else {
                    // Enemies always retarget, and own kinds 1 and 3 do so once they reach their
                    // destination. They take the first opposing soldier within range tiles as the
                    // new target, and enemies then prefer an opposing building in the same range.
                    if (piece.team == 1 || (piece.team == 0 && (piece.kind == 1 || piece.kind == 3) && piece.column == piece.getGridX() && piece.row == piece.getGridY())) {
                        // soldierNear returns the first soldier of another side within a square of
                        // range * 24 pixels around this one, and that soldier's tile becomes the
                        // new destination.
                        int targetIndex = soldierNear(piece.team, piece.pixelX, piece.pixelY, piece.range);
                        if (targetIndex >= 0 && targetIndex < this.soldiers.size()) {
                            piece.column = ((Piece) this.soldiers.elementAt(targetIndex)).getGridX();
                            piece.row = ((Piece) this.soldiers.elementAt(targetIndex)).getGridY();
                        }
                        // For enemies, a building in the same range then overrides any soldier
                        // target.
                        if (piece.team == 1) {
                            int enemyIndex = enemyUnitNear(piece.team, piece.pixelX, piece.pixelY, piece.range);
                            if (enemyIndex >= 0 && enemyIndex < this.units.size()) {
                                piece.column = ((Unit) this.units.elementAt(enemyIndex)).posX;
                                piece.row = ((Unit) this.units.elementAt(enemyIndex)).posY;
                            }
                        }
                    }
                    moveSoldier(piece);
                }
            } catch (Exception e) {
            }
        }
        if (this.units != null) {
            for (int i = 0; i < this.units.size(); i++) {
                if (((Unit) this.units.elementAt(i)).kind == 3) {
                    Unit tower = (Unit) this.units.elementAt(i);
                    // The player's weapons tech sets the range for towers of both sides; at level
                    // 2 it reaches 5 tiles, 120 pixels, on each axis from the tower's corner.
                    int targetIndex = soldierNear(tower.team, tower.posX * this.tileSize, tower.posY * this.tileSize, 3 + this.techLevels[3]);
                    if (targetIndex >= 0 && targetIndex < this.soldiers.size()) {
                        unitShoot(tower, (Piece) this.soldiers.elementAt(targetIndex));
                    }
                }
            }
        }
    }

    /**
     * One update step for a soldier: healing, ranged fire, resource delivery, work at the
     * destination, or a step of speed pixels toward (column, row).
     */
    public void moveSoldier(Piece soldier) {
        // The checks run in a fixed order and most of them return early: healing, ranged fire at
        // the destination, delivery, work at the destination, building attack or repair, and only
        // then a walking step.
        if (soldier.kind == 4) {
            // soldierNear(1 - team, ...) returns soldiers whose team is the healer's own, so
            // kind 4 looks for a soldier of its side within one tile.
            int allyIndex = soldierNear(1 - soldier.team, soldier.pixelX, soldier.pixelY, 1);
            if (allyIndex >= 0 && allyIndex < this.soldiers.size() && soldier != ((Piece) this.soldiers.elementAt(allyIndex))) {
                Piece ally = (Piece) this.soldiers.elementAt(allyIndex);
                // Healing needs a damaged ally that shares the healer's column within range rows,
                // or shares its row; b then turns the healer toward it (0 up, 1 down, 2 left, 3
                // right).
                if (ally.health < ally.maxHealth && (soldier.getGridX() == ally.getGridX() && abs(soldier.getGridY() - ally.getGridY()) <= soldier.range || soldier.getGridY() == ally.getGridY() && abs(soldier.getGridY() - ally.getGridY()) <= soldier.range)) {
                    byte b = soldier.orientation;
                    if (soldier.getGridX() == ally.getGridX() && soldier.getGridY() > ally.getGridY()) {
                        b = (byte) 0;
                    } else if (soldier.getGridX() == ally.getGridX() && soldier.getGridY() < ally.getGridY()) {
                        b = (byte) 1;
                    } else if (soldier.getGridY() == ally.getGridY() && soldier.getGridX() > ally.getGridX()) {
                        b = (byte) 2;
                    } else if (soldier.getGridY() == ally.getGridY() && soldier.getGridX() < ally.getGridX()) {
                        b = (byte) 3;
                    }
                    healAlly(soldier, ally, b);
                    return;
                }
            }
        }
        // Kinds 2 and 5 fire at any opposing soldier standing on their destination tile, tested at
        // the tile's top-left pixel, and toggle their animation phase; with no such target their
        // state returns to 0 and the step goes on.
        if (soldier.kind == 2 || soldier.kind == 5) {
            int i = soldierAt(soldier.column * this.tileSize, soldier.row * this.tileSize);
            if (i >= 0 && i < this.soldiers.size() && ((Piece) this.soldiers.elementAt(i)).team != soldier.team) {
                engageSoldier(soldier, (Piece) this.soldiers.elementAt(i));
                if (soldier.phase == 0) {
                    soldier.phase = 1;
                } else {
                    soldier.phase = 0;
                }
                return;
            }
            soldier.state = (byte) 0;
        }
        // Delivery: a chopping worker whose destination is an own kind-0 building, that carries a
        // load (attackTimer above 0) and stands within one tile of it, adds 20 * (wood tech + 1)
        // wood, for example 60 at level 2, empties its load and heads for the nearest tree.
        if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 2) {
            int unitIndex = unitAtTile(soldier.column, soldier.row);
            if (unitIndex >= 0 && unitIndex < this.units.size() && ((Unit) this.units.elementAt(unitIndex)).kind == 0 && ((Unit) this.units.elementAt(unitIndex)).team == soldier.team && soldier.attackTimer > 0 && distanceSquared(soldier.column, soldier.row, soldier.getGridX(), soldier.getGridY()) <= 1) {
                this.wood += 20 * (this.techLevels[1] + 1);
                soldier.attackTimer = (byte) 0;
                this.empire.playSuccessSound();
                if (soldier.task == (byte) 2) {
                    seekResourceTile(soldier, 2);
                }
            }
        }
        // The same delivery for mining workers, paid in gold and scaled by the mining tech.
        if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 5) {
            int unitIndex = unitAtTile(soldier.column, soldier.row);
            if (unitIndex >= 0 && unitIndex < this.units.size() && ((Unit) this.units.elementAt(unitIndex)).kind == 0 && ((Unit) this.units.elementAt(unitIndex)).team == soldier.team && soldier.attackTimer > 0 && distanceSquared(soldier.column, soldier.row, soldier.getGridX(), soldier.getGridY()) <= 1) {
                this.gold += 20 * (this.techLevels[2] + 1);
                soldier.attackTimer = (byte) 0;
                this.empire.playSuccessSound();
                if (soldier.task == (byte) 5) {
                    seekResourceTile(soldier, 5);
                }
            }
        }
        // On the destination tile the soldier works if it has work there, and otherwise idles.
        if (soldier.column == soldier.getGridX() && soldier.row == soldier.getGridY()) {
            // Building: the worker adds 1 hp per step to the damaged building on its tile, in
            // state 1. On completion the building stops being active, level-0 tutorial hints
            // follow, the task ends and the worker's destination moves one row down, off the
            // building tile, unless it is on the last row.
            if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 1) {
                int unitIndex = unitAtTile(soldier.column, soldier.row);
                if (unitIndex >= 0 && unitIndex < this.units.size() && ((Unit) this.units.elementAt(unitIndex)).hp < ((Unit) this.units.elementAt(unitIndex)).maxHp) {
                    Unit unit = (Unit) this.units.elementAt(unitIndex);
                    soldier.state = (byte) 1;
                    unit.hp++;
                    this.empire.playBuildSound();
                    if (unit.hp == unit.maxHp) {
                        unit.active = false;
                        this.empire.playSuccessSound();
                        if (this.empire.level == 0 && unit.kind == 0) {
                            showTutorialHint(1);
                        }
                        if (this.empire.level == 0 && unit.kind == 1) {
                            showTutorialHint(4);
                        }
                        if (this.empire.level == 0 && unit.kind == 2) {
                            showTutorialHint(5);
                        }
                        soldier.task = (byte) 0;
                        soldier.state = (byte) 0;
                        if (soldier.row != this.mapHeight - 1) {
                            soldier.row++;
                        }
                    }
                } else {
                    soldier.task = (byte) 0;
                }
                if (soldier.phase == 0) {
                    soldier.phase = 1;
                } else {
                    soldier.phase = 0;
                }
                return;
            }
            // Chopping: each step adds 8 to the load and takes 1 from the tile, so 10 steps fill a
            // load of 80, and a tree of 120 points yields 12 loads before it becomes terrain 0 and
            // the worker looks for the next tree. A full load sends the worker to its nearest own
            // kind-0 building.
            if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 2 && inBounds(soldier.getGridX(), soldier.getGridY()) && (this.terrain[soldier.getGridX()][soldier.getGridY()] == 20 || this.terrain[soldier.getGridX()][soldier.getGridY()] == 21 || this.terrain[soldier.getGridX()][soldier.getGridY()] == 22)) {
                if (soldier.attackTimer < 80) {
                    this.empire.playBuildSound();
                    soldier.attackTimer += 8;
                    this.tileHitPoints[soldier.getGridX()][soldier.getGridY()]--;
                    if (this.tileHitPoints[soldier.getGridX()][soldier.getGridY()] <= 0) {
                        this.terrain[soldier.getGridX()][soldier.getGridY()] = (byte) 0;
                        if (soldier.task == (byte) 2) {
                            seekResourceTile(soldier, 2);
                        }
                        soldier.state = (byte) 0;
                    } else {
                        soldier.state = (byte) 1;
                    }
                    if (soldier.phase == 0) {
                        soldier.phase = 1;
                    } else {
                        soldier.phase = 0;
                    }
                } else {
                    soldier.state = (byte) 0;
                    seekBuildingOfType(soldier, 0);
                }
                return;
            }
            // Mining works the same way on terrain 24, whose 100 points yield 10 full loads.
            if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 5 && inBounds(soldier.getGridX(), soldier.getGridY()) && this.terrain[soldier.getGridX()][soldier.getGridY()] == 24) {
                if (soldier.attackTimer < 80) {
                    this.empire.playMineSound();
                    soldier.attackTimer += 8;
                    this.tileHitPoints[soldier.getGridX()][soldier.getGridY()]--;
                    if (this.tileHitPoints[soldier.getGridX()][soldier.getGridY()] <= 0) {
                        this.terrain[soldier.getGridX()][soldier.getGridY()] = (byte) 0;
                        if (soldier.task == (byte) 5) {
                            seekResourceTile(soldier, 5);
                        }
                        soldier.state = (byte) 0;
                    } else {
                        soldier.state = (byte) 1;
                    }
                    if (soldier.phase == 0) {
                        soldier.phase = 1;
                    } else {
                        soldier.phase = 0;
                    }
                } else {
                    soldier.state = (byte) 0;
                    seekBuildingOfType(soldier, 0);
                }
                return;
            }
            // Idle at the destination; if another soldier overlaps this spot, a random offset of
            // -1 to 1 on each axis gives a new destination inside the map, which may be the same
            // tile.
            soldier.state = (byte) 0;
            // step aside when another soldier occupies the same spot
            int i = soldierAt(soldier.pixelX, soldier.pixelY);
            if (i >= 0 && i < this.soldiers.size() && ((Piece) this.soldiers.elementAt(i)) != soldier) {
                int r1 = this.empire.random(3) - 1;
                int r2 = this.empire.random(3) - 1;
                if (soldier.getGridX() + r1 >= 0 && soldier.getGridX() + r1 < this.mapWidth) {
                    soldier.column = soldier.getGridX() + r1;
                }
                if (soldier.getGridY() + r2 >= 0 && soldier.getGridY() + r2 < this.mapHeight) {
                    soldier.row = soldier.getGridY() + r2;
                }
            }
            return;
        }
        // Not at the destination yet, so the walking frame alternates.
        if (soldier.phase == 0) {
            soldier.phase = 1;
        } else {
            soldier.phase = 0;
        }

        // A building of another side at the destination, within one tile (squared distance at most
        // 1), is attacked: melee kinds go through attackBuilding, while kinds 2 and 5 fire and
        // take 1 hp per step, with the same ruin, removal and game-over handling as
        // attackBuilding.
        int unitIndex = unitAt(soldier.column * this.tileSize, soldier.row * this.tileSize);
        if (unitIndex >= 0 && unitIndex < this.units.size() && ((Unit) this.units.elementAt(unitIndex)).team != soldier.team && distanceSquared(soldier.column, soldier.row, soldier.getGridX(), soldier.getGridY()) <= 1) {
            if (soldier.kind != 2 && soldier.kind != 5) {
                attackBuilding(soldier, unitIndex);
            } else {
                engageSoldier(soldier, null);
                if (unitIndex >= 0 && unitIndex < this.units.size()) {
                    ((Unit) this.units.elementAt(unitIndex)).hp--;
                    if (((Unit) this.units.elementAt(unitIndex)).hp <= 0) {
                        this.buildingsDemolished++;
                        if (unitIndex == this.selectedUnitIndex) {
                            this.selectedUnitIndex = -1;
                        }
                        Unit destroyed = (Unit) this.units.elementAt(unitIndex);
                        this.ruins.addElement(new Marker(100, destroyed.team, destroyed.posX, destroyed.posY));
                        this.units.removeElement(destroyed);
                        drawBackBuffer(this.backBufferGraphics);
                        checkGameOver();
                    }
                    repaint();
                    serviceRepaints();
                }
            }
            return;
        }
        // A repairing worker next to its own building repairs it instead of walking.
        if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 4 && unitIndex >= 0 && unitIndex < this.units.size() && ((Unit) this.units.elementAt(unitIndex)).team == soldier.team && distanceSquared(soldier.column, soldier.row, soldier.getGridX(), soldier.getGridY()) <= 1) {
            repairBuilding(soldier, unitIndex);
            return;
        }
        // order the four neighbouring directions by distance to the target
        int[] distance = new int[4];
        int[] orientation = new int[4];
        distance[0] = distanceSquared(soldier.column, soldier.row, soldier.getGridX(), soldier.getGridY() - 1);
        distance[1] = distanceSquared(soldier.column, soldier.row, soldier.getGridX(), soldier.getGridY() + 1);
        distance[2] = distanceSquared(soldier.column, soldier.row, soldier.getGridX() - 1, soldier.getGridY());
        distance[3] = distanceSquared(soldier.column, soldier.row, soldier.getGridX() + 1, soldier.getGridY());
        for (int k = 0; k < 4; k++) {
            orientation[k] = k;
        }
        for (int j = 3; j >= 0; j--) {
            // The passes of adjacent swaps sort the four entries by ascending distance and keep
            // each direction id beside its distance.
            for (int k = 0; k < j; k++) {
                if (distance[k] > distance[k + 1]) {
                    int tempDistance = distance[k + 1];
                    distance[k + 1] = distance[k];
                    distance[k] = tempDistance;
                    int tempOrientation = orientation[k + 1];
                    orientation[k + 1] = orientation[k];
                    orientation[k] = tempOrientation;
                }
            }
        }
        // 100 means every neighbour is blocked, and the soldier waits this step.
        byte direction = chooseMoveDirection(soldier, orientation);
        if (direction == 100) {
            return;
        }
        soldier.orientation = direction;
        // Orientation 0 moves up, 1 down, 2 left and 3 right, each by speed pixels.
        switch (soldier.orientation) {
            case 0:
                soldier.pixelY -= soldier.speed;
                break;
            case 1:
                soldier.pixelY += soldier.speed;
                break;
            case 2:
                soldier.pixelX -= soldier.speed;
                break;
            case 3:
                soldier.pixelX += soldier.speed;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first soldier in list order whose box, x from pixelX to pixelX + 20 and y from
     * pixelY - 3 to pixelY + 19, holds the point, or -1.
     */
    public int soldierAt(int x, int y) {
        for (int i = 0; i < this.soldiers.size(); i++) {
            Piece soldier = (Piece) this.soldiers.elementAt(i);
            if (x >= soldier.pixelX && x <= soldier.pixelX + 20 && y >= soldier.pixelY - 3 && y <= (soldier.pixelY + 24) - 5) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first building whose hit box holds the map pixel, or -1. The box starts 25
     * pixels left of and 10 above the tile corner, matching the sprite offset, and is 44 by 36 for
     * kind 1, 44 by 56 for kind 3 and 80 by 60 otherwise; a kind-0 building at tile (10, 5) covers
     * x 215 to 295 and y 110 to 170.
     */
    public int unitAt(int x, int y) {
        int width = 70;
        int height = 40;
        for (int i = 0; i < this.units.size(); i++) {
            Unit building = (Unit) this.units.elementAt(i);
            if (building.kind == 1) {
                width = 44;
                height = 36;
            } else if (building.kind == 3) {
                width = 44;
                height = 56;
            } else {
                width = 80;
                height = 60;
            }
            if (x >= (building.posX * this.tileSize) - 25 && x <= ((building.posX * this.tileSize) + width) - 25 && y >= (building.posY * this.tileSize) - 10 && y <= ((building.posY * this.tileSize) + height) - 10) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact tile match on posX and posY, first in list order, or -1; used for blocking, building
     * work and delivery.
     */
    public int unitAtTile(int tileX, int tileY) {
        for (int i = 0; i < this.units.size(); i++) {
            Unit building = (Unit) this.units.elementAt(i);
            if (tileX == building.posX && tileY == building.posY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when team owns a kind-0 building whose tile corner lies within radius * 24 pixels of
     * (x, y) on both axes; the build menu passes radius 5, a 120-pixel reach.
     */
    public boolean hasBuildingNear(int team, int x, int y, int radius) {
        int range = 24 * radius;
        for (int i = 0; i < this.units.size(); i++) {
            Unit building = (Unit) this.units.elementAt(i);
            int bx = building.posX * this.tileSize;
            int by = building.posY * this.tileSize;
            if (building.kind == 0 && team == building.team && x >= bx - range && x <= bx + range && y >= by - range && y <= by + range) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index of the first building not on team whose tile corner lies within radius * 24 pixels on
     * both axes, or -1.
     */
    public int enemyUnitNear(int team, int x, int y, int radius) {
        int range = 24 * radius;
        for (int i = 0; i < this.units.size(); i++) {
            Unit building = (Unit) this.units.elementAt(i);
            int bx = building.posX * this.tileSize;
            int by = building.posY * this.tileSize;
            if (team != building.team && x >= bx - range && x <= bx + range && y >= by - range && y <= by + range) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first soldier on a different team whose pixel position lies within radius * 24
     * pixels on both axes, or -1; passing the other side's number, as the healer does with 1 -
     * team, finds soldiers of one's own side instead.
     */
    public int soldierNear(int team, int x, int y, int radius) {
        int range = 24 * radius;
        for (int i = 0; i < this.soldiers.size(); i++) {
            Piece soldier = (Piece) this.soldiers.elementAt(i);
            if (team != soldier.team && x >= soldier.pixelX - range && x <= soldier.pixelX + range && y >= soldier.pixelY - range && y <= soldier.pixelY + range) {
                return i;
            }
        }
        return -1;
    }

    // clears the fog over a diamond of the given radius
    public void revealArea(int centerX, int centerY, int radius) {
        // total counts the tiles with |dx| + |dy| <= radius, which is 2r² + 2r + 1, for example 13
        // for radius 2. The walk goes column by column from dx = -radius: dy rises until it
        // reaches the lower edge of the diamond, then dx advances and dy jumps to the top edge,
        // |dx| - radius.
        int total = (radius * (4 + (2 * (radius - 1)))) + 1;
        int dx = -radius;
        int dy = 0;
        for (int i = 0; i < total; i++) {
            int x = centerX + dx;
            int y = centerY + dy;
            // Tiles that fall off the map are skipped but still counted, so the walk keeps its
            // shape near the edges.
            if (inBounds(x, y)) {
                // This class never sets cleared fog again.
                this.unexplored[x][y] = false;
            }
            if (abs(dx) + abs(dy) == radius && dy >= 0) {
                dx++;
                dy = abs(dx) - radius;
            } else {
                dy++;
            }
        }
    }

    /**
     * Own soldiers clear fog out to their range value and own buildings to radius 2. Fog is never
     * restored.
     */
    public void updateFog() {
        // A soldier of range 1 clears the five tiles of a radius-1 diamond around its tile.
        for (int i = 0; i < this.soldiers.size(); i++) {
            if (((Piece) this.soldiers.elementAt(i)).team == 0) {
                revealArea(((Piece) this.soldiers.elementAt(i)).getGridX(), ((Piece) this.soldiers.elementAt(i)).getGridY(), ((Piece) this.soldiers.elementAt(i)).range);
            }
        }
        for (int i = 0; i < this.units.size(); i++) {
            Unit building = (Unit) this.units.elementAt(i);
            if (building.team == 0) {
                revealArea(building.posX, building.posY, 2);
            }
        }
    }

    /**
     * Checks that (x, y) is a valid index into the [x][y] per-tile arrays.
     */
    public boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight;
    }

    /**
     * A soldier with an opposing soldier within 24 pixels on each axis first resets both
     * destinations to their current tiles and fights through fightSoldier. A direction is then
     * taken from the sorted list if its neighbour is inside the map, has terrain 0 to 9 or is this
     * worker's work tile, and holds no building; 100 means none qualifies.
     */
    public byte chooseMoveDirection(Piece soldier, int[] orientation) {
        int enemyIndex = soldierNear(soldier.team, soldier.pixelX, soldier.pixelY, 1);
        if (enemyIndex >= 0 && enemyIndex < this.soldiers.size() && ((Piece) this.soldiers.elementAt(enemyIndex)).team != soldier.team) {
            soldier.column = soldier.getGridX();
            soldier.row = soldier.getGridY();
            ((Piece) this.soldiers.elementAt(enemyIndex)).column = ((Piece) this.soldiers.elementAt(enemyIndex)).getGridX();
            ((Piece) this.soldiers.elementAt(enemyIndex)).row = ((Piece) this.soldiers.elementAt(enemyIndex)).getGridY();
            fightSoldier(soldier, (Piece) this.soldiers.elementAt(enemyIndex));
        } else {
            soldier.state = (byte) 0;
        }
        int passable = 10;
        for (int k = 0; k < 4; k++) {
            if (orientation[k] == 0) {
                if (soldier.getGridY() > 0 && ((this.terrain[soldier.getGridX()][soldier.getGridY() - 1] >= 0 && this.terrain[soldier.getGridX()][soldier.getGridY() - 1] < passable) || isWorkTile(soldier, soldier.getGridX(), soldier.getGridY() - 1)) && unitAtTile(soldier.getGridX(), soldier.getGridY() - 1) == -1) {
                    return (byte) 0;
                }
            } else if (orientation[k] == 1) {
                if (soldier.getGridY() < this.mapHeight - 1 && ((this.terrain[soldier.getGridX()][soldier.getGridY() + 1] >= 0 && this.terrain[soldier.getGridX()][soldier.getGridY() + 1] < passable) || isWorkTile(soldier, soldier.getGridX(), soldier.getGridY() + 1)) && unitAtTile(soldier.getGridX(), soldier.getGridY() + 1) == -1) {
                    return (byte) 1;
                }
            } else if (orientation[k] == 2) {
                if (soldier.getGridX() > 0 && ((this.terrain[soldier.getGridX() - 1][soldier.getGridY()] >= 0 && this.terrain[soldier.getGridX() - 1][soldier.getGridY()] < passable) || isWorkTile(soldier, soldier.getGridX() - 1, soldier.getGridY())) && unitAtTile(soldier.getGridX() - 1, soldier.getGridY()) == -1) {
                    return (byte) 2;
                }
            } else if (orientation[k] == 3 && soldier.getGridX() < this.mapWidth - 1 && ((this.terrain[soldier.getGridX() + 1][soldier.getGridY()] >= 0 && this.terrain[soldier.getGridX() + 1][soldier.getGridY()] < passable) || isWorkTile(soldier, soldier.getGridX() + 1, soldier.getGridY())) && unitAtTile(soldier.getGridX() + 1, soldier.getGridY()) == -1) {
                return (byte) 3;
            }
        }
        return (byte) 100;
    }

    /**
     * Lets a chopping worker step onto tree tiles 20 to 22 and a mining worker onto terrain 24, so
     * that each can reach the resource it works.
     */
    public boolean isWorkTile(Piece soldier, int x, int y) {
        if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 2 && this.terrain[x][y] >= 20 && this.terrain[x][y] < 23) {
            return true;
        }
        if (soldier.kind == 0 && soldier.team == 0 && soldier.task == (byte) 5 && this.terrain[x][y] == 24) {
            return true;
        }
        return false;
    }

    /**
     * The worker first turns toward its destination along the larger axis difference, then adds 1
     * hp per step to a damaged own building and marks it active so its health bar shows; at full
     * hp the task ends and the worker stops where it stands.
     */
    public void repairBuilding(Piece soldier, int targetIdx) {
        if (soldier.column - soldier.getGridX() >= 0 && abs(soldier.column - soldier.getGridX()) >= abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 3;
        } else if (soldier.row - soldier.getGridY() >= 0 && abs(soldier.column - soldier.getGridX()) < abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 1;
        } else if (soldier.column - soldier.getGridX() < 0 && abs(soldier.column - soldier.getGridX()) >= abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 2;
        } else if (soldier.row - soldier.getGridY() < 0 && abs(soldier.column - soldier.getGridX()) < abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 0;
        }
        if (targetIdx < 0 || targetIdx >= this.units.size() || soldier.team != ((Unit) this.units.elementAt(targetIdx)).team || ((Unit) this.units.elementAt(targetIdx)).hp >= ((Unit) this.units.elementAt(targetIdx)).maxHp) {
            return;
        }
        Unit building = (Unit) this.units.elementAt(targetIdx);
        soldier.state = (byte) 1;
        building.active = true;
        building.hp++;
        if (building.hp >= building.maxHp) {
            soldier.task = (byte) 0;
            soldier.column = soldier.getGridX();
            soldier.row = soldier.getGridY();
            soldier.state = (byte) 0;
            building.active = false;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Uses the same facing rule, then takes 1 hp per step from a building of another side; at 0 it
     * plays the destroy sound, counts the building in buildingsDemolished whichever side lost it,
     * leaves a ruin, clears a matching building selection and checks for game over.
     */
    public void attackBuilding(Piece soldier, int targetIdx) {
        if (soldier.column - soldier.getGridX() >= 0 && abs(soldier.column - soldier.getGridX()) >= abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 3;
        } else if (soldier.row - soldier.getGridY() >= 0 && abs(soldier.column - soldier.getGridX()) < abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 1;
        } else if (soldier.column - soldier.getGridX() < 0 && abs(soldier.column - soldier.getGridX()) >= abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 2;
        } else if (soldier.row - soldier.getGridY() < 0 && abs(soldier.column - soldier.getGridX()) < abs(soldier.row - soldier.getGridY())) {
            soldier.orientation = (byte) 0;
        }
        if (targetIdx < 0 || targetIdx >= this.units.size() || soldier.team == ((Unit) this.units.elementAt(targetIdx)).team) {
            return;
        }
        soldier.state = (byte) 1;
        Unit building = (Unit) this.units.elementAt(targetIdx);
        building.hp--;
        if (building.hp <= 0) {
            this.empire.playDestroySound();
            this.buildingsDemolished++;
            soldier.state = (byte) 0;
            if (targetIdx == this.selectedUnitIndex) {
                this.selectedUnitIndex = -1;
            }
            this.ruins.addElement(new Marker(100, building.team, building.posX, building.posY));
            this.units.removeElement(building);
            drawBackBuffer(this.backBufferGraphics);
            checkGameOver();
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Soldiers within 20 pixels on both axes fight: both enter state 1, face each other along the
     * larger axis, and the target is pushed 6 pixels away from the attacker when the tile behind
     * it has terrain 0 to 11 and no building. The damage below is dealt whether or not they were
     * within reach.
     */
    public void fightSoldier(Piece soldier, Piece enemy) {
        int damageBonus = 0;
        int fightRange = 20;
        int pushSpeed = 6;
        if (abs(soldier.pixelX - enemy.pixelX) <= fightRange && abs(soldier.pixelY - enemy.pixelY) <= fightRange) {
            soldier.state = (byte) 1;
            enemy.state = (byte) 1;
            if (enemy.pixelX - soldier.pixelX >= 0 && abs(enemy.pixelX - soldier.pixelX) >= abs(enemy.pixelY - soldier.pixelY)) {
                soldier.orientation = (byte) 3;
                enemy.orientation = (byte) 2;
            } else if (enemy.pixelY - soldier.pixelY >= 0 && abs(enemy.pixelX - soldier.pixelX) < abs(enemy.pixelY - soldier.pixelY)) {
                soldier.orientation = (byte) 1;
                enemy.orientation = (byte) 0;
            } else if (enemy.pixelX - soldier.pixelX < 0 && abs(enemy.pixelX - soldier.pixelX) >= abs(enemy.pixelY - soldier.pixelY)) {
                soldier.orientation = (byte) 2;
                enemy.orientation = (byte) 3;
            } else if (enemy.pixelY - soldier.pixelY < 0 && abs(enemy.pixelX - soldier.pixelX) < abs(enemy.pixelY - soldier.pixelY)) {
                soldier.orientation = (byte) 0;
                enemy.orientation = (byte) 1;
            }
            // knock the enemy back when the tile behind it is free
            int passable = 12;
            if (enemy.orientation == (byte) 1 && enemy.getGridY() > 0 && this.terrain[enemy.getGridX()][enemy.getGridY() - 1] >= 0 && this.terrain[enemy.getGridX()][enemy.getGridY() - 1] < passable && unitAtTile(enemy.getGridX(), enemy.getGridY() - 1) == -1) {
                enemy.pixelY -= pushSpeed;
            }
            if (enemy.orientation == (byte) 0 && enemy.getGridY() < this.mapHeight - 1 && this.terrain[enemy.getGridX()][enemy.getGridY() + 1] >= 0 && this.terrain[enemy.getGridX()][enemy.getGridY() + 1] < passable && unitAtTile(enemy.getGridX(), enemy.getGridY() + 1) == -1) {
                enemy.pixelY += pushSpeed;
            }
            if (enemy.orientation == (byte) 3 && enemy.getGridX() > 0 && this.terrain[enemy.getGridX() - 1][enemy.getGridY()] >= 0 && this.terrain[enemy.getGridX() - 1][enemy.getGridY()] < passable && unitAtTile(enemy.getGridX() - 1, enemy.getGridY()) == -1) {
                enemy.pixelX -= pushSpeed;
            }
            if (enemy.orientation == (byte) 2 && enemy.getGridX() < this.mapWidth - 1 && this.terrain[enemy.getGridX() + 1][enemy.getGridY()] >= 0 && this.terrain[enemy.getGridX() + 1][enemy.getGridY()] < passable && unitAtTile(enemy.getGridX() + 1, enemy.getGridY()) == -1) {
                enemy.pixelX += pushSpeed;
            }
        } else {
            soldier.state = (byte) 0;
            enemy.state = (byte) 0;
        }
        // Later checks override earlier ones, and damage is 4 + damageBonus. Example: an own kind-3
        // soldier hitting a side-1 kind 2 first gets damageBonus 3, then -2, so it deals 2.
        if (enemy.kind == 0 && enemy.team == 0) {
            damageBonus = 4;
        }
        if (enemy.kind == 2 && enemy.team == 0) {
            damageBonus = 6;
        }
        if (enemy.kind == 3 && enemy.team == 0) {
            damageBonus = -1;
        }
        if (soldier.kind == 3 && soldier.team == 0) {
            damageBonus = 3;
        }
        if (soldier.kind == 1 && soldier.team == 1) {
            damageBonus = 2;
        }
        if (soldier.kind == 2 && soldier.team == 1) {
            damageBonus = 4;
        }
        if (enemy.kind == 2 && enemy.team == 1) {
            damageBonus = -2;
        }
        enemy.health -= 4 + damageBonus;
        this.empire.playFightSound();
    }

    /**
     * A tower fires when its counter is 0 or 5 and then restarts at 1, so it shoots once every 5
     * calls; the 6 damage lands at once, and the projectile is only drawn.
     */
    public void unitShoot(Unit unit, Piece enemy) {
        if (unit.counter == 5 || unit.counter == 0) {
            // More than 10 projectiles in flight empties the whole list before the new one is
            // added, so the list never holds more than 11.
            if (this.arrows.size() > 10) {
                this.arrows.removeAllElements();
            }
            // Tower projectiles start at the tower's tile corner, fly toward the target's pixel
            // position and carry no owner, which makes paint use the first arrow image.
            this.arrows.addElement(new Tween(unit.posX * this.tileSize, unit.posY * this.tileSize, enemy.pixelX, enemy.pixelY, null));
            unit.counter = 0;
            if (enemy != null) {
                enemy.health -= 6;
            }
        }
        unit.counter++;
    }

    /**
     * Shooting step for kinds 2 and 5; it is also called with a null target to fire at a building,
     * and it keeps its firing rhythm in attackTimer.
     */
    public void engageSoldier(Piece soldier, Piece target) {
        // Range is checked in squared tiles; range 3 allows targets with dx² + dy² <= 9.
        if (target == null || distanceSquared(target.getGridX(), target.getGridY(), soldier.getGridX(), soldier.getGridY()) <= soldier.range * soldier.range) {
            soldier.state = (byte) 1;
            // Facing follows the larger axis toward the destination, and the projectile leaves
            // from the matching side of the 20-pixel sprite, aimed 10 pixels into the destination
            // tile.
            if (soldier.row - soldier.getGridY() < 0 && abs(soldier.row - soldier.getGridY()) >= abs(soldier.column - soldier.getGridX())) {
                soldier.orientation = (byte) 0;
            } else if (soldier.row - soldier.getGridY() >= 0 && abs(soldier.row - soldier.getGridY()) >= abs(soldier.column - soldier.getGridX())) {
                soldier.orientation = (byte) 1;
            } else if (soldier.column - soldier.getGridX() < 0 && abs(soldier.row - soldier.getGridY()) < abs(soldier.column - soldier.getGridX())) {
                soldier.orientation = (byte) 2;
            } else if (soldier.column - soldier.getGridX() >= 0 && abs(soldier.row - soldier.getGridY()) < abs(soldier.column - soldier.getGridX())) {
                soldier.orientation = (byte) 3;
            }
            int startX = 0;
            int startY = 0;
            switch (soldier.orientation) {
                case 0:
                    startX = 10;
                    break;
                case 1:
                    startY = 20;
                    startX = 10;
                    break;
                case 2:
                    startY = 10;
                    break;
                case 3:
                    startX = 20;
                    startY = 10;
                    break;
                default:
                    break;
            }
            // Fires when attackTimer is 0 or 5, as unitShoot does, so once every 5 calls; kind 2
            // deals 6 and kind 5 deals 20 at the moment of firing.
            if (soldier.attackTimer == 5 || soldier.attackTimer == 0) {
                if (this.arrows.size() > 10) {
                    this.arrows.removeAllElements();
                }
                // Soldier projectiles carry their shooter, whose kind and facing pick the image in
                // paint.
                this.arrows.addElement(new Tween(soldier.pixelX + startX, soldier.pixelY + startY, (soldier.column * this.tileSize) + 10, (soldier.row * this.tileSize) + 10, soldier));
                soldier.attackTimer = (byte) 0;
                if (target != null) {
                    if (soldier.kind == 2) {
                        target.health -= 6;
                    }
                    if (soldier.kind == 5) {
                        target.health -= 20;
                    }
                }
            }
            soldier.attackTimer++;
        }
        // A side-1 target heads for the shooter's tile, so enemies answer ranged fire.
        if (target != null && target.team == 1) {
            target.column = soldier.getGridX();
            target.row = soldier.getGridY();
        }
    }

    /**
     * Each step restores techLevels[4] + 1 health, for example 3 at religion level 2; the ally
     * stays highlighted while hurt, and the healer leaves action state once the ally is full.
     */
    public void healAlly(Piece soldier, Piece ally, byte orientation) {
        ally.highlighted = true;
        soldier.orientation = orientation;
        soldier.state = (byte) 1;
        if (ally.health < ally.maxHealth) {
            ally.health += this.techLevels[4] + 1;
        }
        if (soldier.phase == 0) {
            soldier.phase = 1;
        } else {
            soldier.phase = 0;
        }
        if (ally.health >= ally.maxHealth) {
            ally.highlighted = false;
            soldier.state = (byte) 0;
        }
    }

    /**
     * Points the soldier at the nearest own building of the given kind by squared tile distance;
     * ties go to the later building in the list. Returns false and leaves the destination as it
     * was when no building qualifies.
     */
    public boolean seekBuildingOfType(Piece soldier, int type) {
        int targetX = -1;
        int targetY = -1;
        int x = soldier.getGridX();
        int y = soldier.getGridY();
        int minDistance = 10000;
        for (int i = 0; i < this.units.size(); i++) {
            if (((Unit) this.units.elementAt(i)).team == soldier.team && type == ((Unit) this.units.elementAt(i)).kind && minDistance >= distanceSquared(((Unit) this.units.elementAt(i)).posX, ((Unit) this.units.elementAt(i)).posY, x, y)) {
                minDistance = distanceSquared(((Unit) this.units.elementAt(i)).posX, ((Unit) this.units.elementAt(i)).posY, x, y);
                targetX = ((Unit) this.units.elementAt(i)).posX;
                targetY = ((Unit) this.units.elementAt(i)).posY;
            }
        }
        // 10000 doubles as the no-result marker, so only candidates closer than squared distance
        // 10000 are chosen.
        if (minDistance < 10000) {
            soldier.column = targetX;
            soldier.row = targetY;
            return true;
        }
        return false;
    }

    /**
     * Same search over own buildings with hp below maxHp, which covers both unfinished and damaged
     * ones.
     */
    public boolean seekUnfinishedBuilding(Piece soldier) {
        int targetX = -1;
        int targetY = -1;
        int x = soldier.getGridX();
        int y = soldier.getGridY();
        int minDistance = 10000;
        for (int i = 0; i < this.units.size(); i++) {
            if (((Unit) this.units.elementAt(i)).team == soldier.team && ((Unit) this.units.elementAt(i)).hp < ((Unit) this.units.elementAt(i)).maxHp && minDistance >= distanceSquared(((Unit) this.units.elementAt(i)).posX, ((Unit) this.units.elementAt(i)).posY, x, y)) {
                minDistance = distanceSquared(((Unit) this.units.elementAt(i)).posX, ((Unit) this.units.elementAt(i)).posY, x, y);
                targetX = ((Unit) this.units.elementAt(i)).posX;
                targetY = ((Unit) this.units.elementAt(i)).posY;
            }
        }
        if (minDistance < 10000) {
            soldier.column = targetX;
            soldier.row = targetY;
            return true;
        }
        return false;
    }

    /**
     * Scans the whole map for the nearest tree (type 2) or mining tile (type 5); ties go to the
     * tile scanned later, with higher x first and then higher y. Returns false with the
     * destination unchanged when no such tile is left.
     */
    public boolean seekResourceTile(Piece soldier, int resourceType) {
        int targetX = -1;
        int targetY = -1;
        int x = soldier.getGridX();
        int y = soldier.getGridY();
        int minDistance = 10000;
        for (int i = 0; i < this.mapWidth; i++) {
            for (int j = 0; j < this.mapHeight; j++) {
                if (resourceType == 2 && (this.terrain[i][j] == 20 || this.terrain[i][j] == 21 || this.terrain[i][j] == 22) && minDistance >= distanceSquared(i, j, x, y)) {
                    minDistance = distanceSquared(i, j, x, y);
                    targetX = i;
                    targetY = j;
                }
                if (resourceType == 5 && this.terrain[i][j] == 24 && minDistance >= distanceSquared(i, j, x, y)) {
                    minDistance = distanceSquared(i, j, x, y);
                    targetX = i;
                    targetY = j;
                }
            }
        }
        if (minDistance < 10000) {
            soldier.column = targetX;
            soldier.row = targetY;
            return true;
        }
        return false;
    }

    /**
     * Draws the wood, gold and population counters at fixed x positions along the top, and the
     * soft-key label at the bottom left.
     */
    public void drawHud(Graphics g) {
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawImage(this.resourceIcons[0], 10, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.resourceIcons[1], 70, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.resourceIcons[2], 120, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + this.wood, 25, 3, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + this.gold, 85, 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.population + "/" + this.populationCap, 135, 3, Graphics.TOP | Graphics.LEFT);
        this.empire.drawText(g, "选项", 2, this.screenHeight - 18);
    }

    /**
     * The row order must match the cases in activateMenuItem; menuItemCount is refreshed from the
     * array on each draw.
     */
    public void drawMenu(Graphics g) {
        String[] items = new String[]{"继续游戏", "重新开始", "内政管理", "显示地图", "返回菜单"};
        this.menuItemCount = items.length;
        this.empire.menu.drawList(g, items, 22, 38, 20, this.menuIndex);
    }

    /**
     * An empty message clears the flag instead of drawing. The panel has one 19-pixel row per full
     * nine characters plus one more, so a 20-character text gets a 61-pixel panel and three lines:
     * characters 0 to 8, 9 to 17 and 18 to 19.
     */
    public void drawMessage(Graphics g) {
        if (this.message.length() == 0) {
            this.showMessage = false;
            return;
        }
        int x = 4;
        int y = 30;
        int width = 168;
        int height = ((this.message.length() / 9) + 1) * 19;
        int height2 = height + 4;
        // Showing a message marks the game paused.
        this.paused = true;
        this.empire.drawPanel(g, x, y, width, height2);
        String message = this.message;
        g.setColor(255, 255, 255);
        // nine characters per line, up to six lines
        if (message.length() <= 9) {
            this.empire.drawText(g, message, x + 6, y + 4);
        } else {
            this.empire.drawText(g, message.substring(0, 9), x + 6, y + 4);
            if (message.length() < 18) {
                this.empire.drawText(g, message.substring(9, message.length()), x + 6, y + 4 + 17);
            } else {
                this.empire.drawText(g, message.substring(9, 18), x + 6, y + 4 + 17);
                if (message.length() < 27) {
                    this.empire.drawText(g, message.substring(18, message.length()), x + 6, y + 4 + 34);
                } else {
                    this.empire.drawText(g, message.substring(18, 27), x + 6, y + 4 + 34);
                    if (message.length() < 36) {
                        this.empire.drawText(g, message.substring(27, message.length()), x + 6, y + 4 + 51);
                    } else {
                        this.empire.drawText(g, message.substring(27, 36), x + 6, y + 4 + 51);
                        if (message.length() < 45) {
                            this.empire.drawText(g, message.substring(36, message.length()), x + 6, y + 4 + 68);
                        } else {
                            this.empire.drawText(g, message.substring(36, 45), x + 6, y + 4 + 68);
                            if (message.length() < 54) {
                                this.empire.drawText(g, message.substring(45, message.length()), x + 6, y + 4 + 85);
                            } else {
                                this.empire.drawText(g, message.substring(45, 54), x + 6, y + 4 + 85);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The confirm label sits at the left, above the left soft key that confirms, and the cancel
     * label at the right, above the right soft key.
     */
    public void drawDemolishConfirm(Graphics g) {
        this.empire.drawPanel(g, 4, 140, 166, 50);
        this.empire.drawText(g, "您是否要拆除该建筑?", 12, 144);
        this.empire.drawPanel(g, 14, 166, 30, 18);
        this.empire.drawText(g, "是", 16, 168);
        this.empire.drawPanel(g, 126, 166, 30, 18);
        this.empire.drawText(g, "否", 128, 168);
    }

    /**
     * Paints the bottom action bar for the current mode: icons, a price or label box, and a red
     * frame around the selected slot.
     */
    public void drawActionMenu(Graphics g) {
        this.empire.drawPanel(g, 0, getHeight() - 26, 176, 26);
        if (this.actionMenuMode == (byte) 0) {
            g.drawImage(this.actionIcons[0], 14, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.actionIcons[1], 38, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.actionIcons[2], 62, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.actionIcons[3], 86, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            this.empire.drawFrame(g, 114, getHeight() - 24, 48, 23);
            g.setColor(255, 255, 255);
            if (this.actionMenuIndex == (byte) 0) {
                g.drawString("建造", 114, getHeight() - 24, 0);
            } else if (this.actionMenuIndex == (byte) 1) {
                g.drawString("伐木", 114, getHeight() - 24, 0);
            } else if (this.actionMenuIndex == (byte) 2) {
                g.drawString("采矿", 114, getHeight() - 24, 0);
            } else if (this.actionMenuIndex == (byte) 3) {
                g.drawString("修理", 114, getHeight() - 24, 0);
            }
            g.setColor(255, 0, 0);
            g.drawRect(14 + (this.actionMenuIndex * 24), getHeight() - 24, 21, 21);
        }
        // The number of building icons follows building tech: 1 at level 0, 2 at level 1, 4 at
        // level 2 and 5 from level 3; actionMenuKeyPressed uses the same limits.
        if (this.actionMenuMode == (byte) 1) {
            int limit = 0;
            if (this.techLevels[0] == (byte) 0) {
                limit = 1;
            }
            if (this.techLevels[0] >= (byte) 1) {
                limit = 2;
            }
            if (this.techLevels[0] >= (byte) 2) {
                limit = 4;
            }
            if (this.techLevels[0] >= (byte) 3) {
                limit = 5;
            }
            // Icons sit 24 pixels apart from x 5, and the red frame at 5 + 24 * subMenuIndex
            // tracks the selected slot.
            for (int i = 0; i < limit; i++) {
                g.drawImage(this.buildIcons[i], 5 + (i * 24), getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            }
            this.empire.drawFrame(g, 128, getHeight() - 24, 44, 23);
            g.drawImage(this.resourceIcons[0], 130, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            g.drawString(this.buildCosts[this.subMenuIndex] + "", 145, getHeight() - 24, 0);
            g.setColor(255, 0, 0);
            g.drawRect(5 + (this.subMenuIndex * 24), getHeight() - 24, 21, 21);
        }
        // Mode 2 shows recruit icon 0 and, from building tech 3, icon 5 with the price
        // recruitCosts[4], matching kinds 0 and 4 in the key handler; mode 6 shows icons 1 to 4.
        if (this.actionMenuMode == (byte) 2 || this.actionMenuMode == (byte) 6) {
            int count = 4;
            if (this.actionMenuMode == (byte) 2) {
                g.drawImage(this.recruitIcons[0], 0, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
                if (this.techLevels[0] >= (byte) 3) {
                    g.drawImage(this.recruitIcons[5], 23, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (this.actionMenuMode == (byte) 6) {
                for (int i = 0; i < count; i++) {
                    g.drawImage(this.recruitIcons[i + 1], 0 + (i * 23), getHeight() - 24, Graphics.TOP | Graphics.LEFT);
                }
            }
            this.empire.drawFrame(g, 123, getHeight() - 24, 44, 23);
            g.drawImage(this.resourceIcons[1], 125, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            if (this.actionMenuMode == (byte) 2) {
                if (this.subMenuIndex == 0) {
                    g.drawString(this.recruitCosts[0] + "", 140, getHeight() - 24, 0);
                }
                if (this.subMenuIndex == 1) {
                    g.drawString(this.recruitCosts[4] + "", 140, getHeight() - 24, 0);
                }
            }
            if (this.actionMenuMode == (byte) 6) {
                g.drawString(this.recruitCosts[this.subMenuIndex + 1] + "", 140, getHeight() - 24, 0);
            }
            g.setColor(255, 0, 0);
            g.drawRect(0 + (this.subMenuIndex * 23), getHeight() - 24, 21, 21);
        }
        // Upgrade slots 0 to 3 stand for tech entries 1 to 4, priced from
        // upgradeCosts[subMenuIndex + 1].
        if (this.actionMenuMode == (byte) 4) {
            g.drawImage(this.techIcons[1], 0, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.techIcons[2], 23, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.techIcons[3], 46, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.techIcons[4], 69, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            this.empire.drawFrame(g, 138, getHeight() - 24, 44, 23);
            g.drawImage(this.resourceIcons[1], 139, getHeight() - 24, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            g.drawString(this.upgradeCosts[this.subMenuIndex + 1] + "", 154, getHeight() - 24, 0);
            g.setColor(255, 0, 0);
            g.drawRect(0 + (this.subMenuIndex * 23), getHeight() - 24, 21, 21);
        }
    }

    /**
     * Handles keys for the action bar: each mode wraps left and right through its slots, and the
     * left soft key or fire applies the choice.
     */
    public void actionMenuKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (this.actionMenuMode == (byte) 0) {
            if (action == RIGHT) {
                this.actionMenuIndex++;
                // actionMenuIndex is a byte; these bounds checks wrap it between 0 and 3.
                if (this.actionMenuIndex > 3) {
                    this.actionMenuIndex = (byte) 0;
                }
            }
            if (action == LEFT) {
                this.actionMenuIndex--;
                if (this.actionMenuIndex < 0) {
                    this.actionMenuIndex = (byte) 3;
                }
            }
            if (keyCode == -6 || action == FIRE) {
                // Build does not act yet; it switches the bar to building-choice mode 1.
                if (this.actionMenuIndex == (byte) 0) {
                    this.showActionMenu = true;
                    this.actionMenuMode = (byte) 1;
                    this.actionMenuIndex = (byte) 0;
                }
                // The wood, mine and repair commands act on the soldier at selectedSoldierIndex,
                // the worker whose second click opened this menu. Each points it at the nearest
                // target and sets its task only when a target exists; chopping and mining also
                // empty its load.
                if (this.actionMenuIndex == (byte) 1) {
                    this.showActionMenu = false;
                    this.actionMenuMode = (byte) 0;
                    this.actionMenuIndex = (byte) 0;
                    if (seekResourceTile((Piece) this.soldiers.elementAt(this.selectedSoldierIndex), 2)) {
                        ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).task = (byte) 2;
                        ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).attackTimer = (byte) 0;
                    }
                    this.paused = false;
                    if (this.empire.level == 0) {
                        showTutorialHint(2);
                    }
                }
                if (this.actionMenuIndex == (byte) 2) {
                    this.showActionMenu = false;
                    this.actionMenuMode = (byte) 0;
                    this.actionMenuIndex = (byte) 0;
                    if (seekResourceTile((Piece) this.soldiers.elementAt(this.selectedSoldierIndex), 5)) {
                        ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).task = (byte) 5;
                        ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).attackTimer = (byte) 0;
                    }
                    this.paused = false;
                    if (this.empire.level == 0) {
                        showTutorialHint(6);
                    }
                }
                if (this.actionMenuIndex == (byte) 3) {
                    this.showActionMenu = false;
                    this.actionMenuMode = (byte) 0;
                    this.actionMenuIndex = (byte) 0;
                    if (seekUnfinishedBuilding((Piece) this.soldiers.elementAt(this.selectedSoldierIndex))) {
                        ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).task = (byte) 4;
                    }
                    this.paused = false;
                }
                repaint();
                serviceRepaints();
                return;
            }
        }
        if (this.actionMenuMode == (byte) 1) {
            int limit = 0;
            if (this.techLevels[0] == (byte) 0) {
                limit = 1;
            }
            if (this.techLevels[0] >= (byte) 1) {
                limit = 2;
            }
            if (this.techLevels[0] >= (byte) 2) {
                limit = 4;
            }
            if (this.techLevels[0] >= (byte) 3) {
                limit = 5;
            }
            if (action == RIGHT) {
                this.subMenuIndex++;
                // Slots wrap within the unlocked count; at building tech 0 the only slot is 0.
                if (this.subMenuIndex > limit - 1) {
                    this.subMenuIndex = 0;
                }
            }
            if (action == LEFT) {
                this.subMenuIndex--;
                if (this.subMenuIndex < 0) {
                    this.subMenuIndex = limit - 1;
                }
            }
            if (keyCode == -6 || action == FIRE) {
                // The building goes on the cursor's tile, which must be inside the map with
                // terrain 0 to 9.
                int tileX = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                int tileY = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                if (inBounds(tileX, tileY) && this.terrain[tileX][tileY] >= 0 && this.terrain[tileX][tileY] < 10) {
                    // Checks run in order: enough wood, then, for anything but kind 0, an own
                    // kind-0 building within 5 tiles; the first failure sets the message and
                    // nothing is built.
                    if (this.wood < this.buildCosts[this.subMenuIndex]) {
                        this.message = "缺乏木材!";
                    } else if (this.subMenuIndex != 0 && !hasBuildingNear(0, (this.cursorX + this.scrollX) * this.mapScale, (this.cursorY + this.scrollY) * this.mapScale, 5)) {
                        this.message = "请在主基地附近修建该建筑!";
                    } else {
                        this.message = "";
                        this.wood -= this.buildCosts[this.subMenuIndex];
                        // New buildings start at 0 hp and active, and the selected worker gets
                        // build task 1, under which it raises hp step by step.
                        Unit building = new Unit(this.subMenuIndex, ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize, ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize, 0);
                        building.hp = 0;
                        // Placing buildings raises building tech: kind 0 to at least 1, kind 1 to
                        // at least 2 (plus 3 population cap), and kinds 2 and 3 to at least 3. For
                        // example, the first kind-1 building opens the four-icon build list.
                        if (this.subMenuIndex == 0 && this.techLevels[0] < 1) {
                            this.techLevels[0] = (byte) 1;
                        }
                        if (this.subMenuIndex == 1) {
                            this.populationCap += 3;
                            if (this.techLevels[0] < 2) {
                                this.techLevels[0] = (byte) 2;
                            }
                        }
                        if ((this.subMenuIndex == 2 || this.subMenuIndex == 3) && this.techLevels[0] < 3) {
                            this.techLevels[0] = (byte) 3;
                        }
                        // This test runs after the raises above, so a kind 2 or 3 building placed
                        // at level 2 can lift building tech straight to 4 when techBonus is 8 or
                        // more.
                        if (this.techLevels[0] == 3 && this.techBonus >= 8) {
                            this.techLevels[0] = (byte) 4;
                        }
                        building.active = true;
                        this.units.addElement(building);
                        ((Piece) this.soldiers.elementAt(this.selectedSoldierIndex)).task = (byte) 1;
                    }
                } else {
                    this.message = "请在空地修建.";
                }
                // The message is shown in every case; an empty one is dropped by drawMessage on
                // the next paint.
                this.showMessage = true;
                this.paused = false;
                this.showActionMenu = false;
                this.actionMenuMode = (byte) 0;
                this.actionMenuIndex = (byte) 0;
            }
        }
        if (this.actionMenuMode == (byte) 2) {
            // The base recruits kind 0 in slot 0 and, from building tech 3, kind 4 in slot 1; each
            // recruit takes one population slot.
            int limit = 1;
            if (this.techLevels[0] >= 3) {
                limit = 2;
            }
            if (action == RIGHT) {
                this.subMenuIndex++;
                if (this.subMenuIndex > limit - 1) {
                    this.subMenuIndex = 0;
                }
            }
            if (action == LEFT) {
                this.subMenuIndex--;
                if (this.subMenuIndex < 0) {
                    this.subMenuIndex = limit - 1;
                }
            }
            if (keyCode == -6 || action == FIRE) {
                int type = 0;
                if (this.subMenuIndex == 0) {
                    type = 0;
                }
                if (this.subMenuIndex == 1) {
                    type = 4;
                }
                int size = 0;
                if (this.subMenuIndex == 0) {
                    size = 1;
                }
                if (this.subMenuIndex == 1) {
                    size = 1;
                }
                // Gold is checked before the population cap, and a failure clears selectedUnit so
                // no training bar is drawn. On success the recruit is queued at the cursor tile
                // and is paid for and counted in population at once, before it appears.
                if (this.gold < this.recruitCosts[type]) {
                    this.message = "缺乏黄金，无法招募!";
                    this.selectedUnit = null;
                } else if (this.populationCap < this.population + size) {
                    this.message = "人口到达上限!";
                    this.selectedUnit = null;
                } else if (type >= 0 && type < 6) {
                    // The queue holds a single recruit: its kind, zero progress and the cursor
                    // tile.
                    this.pendingBuildType = type;
                    this.buildProgress = 0;
                    this.pendingBuildX = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                    this.pendingBuildY = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                    this.gold -= this.recruitCosts[type];
                    this.message = "";
                    this.population += size;
                }
                this.showMessage = true;
                this.paused = false;
                this.showActionMenu = false;
                this.actionMenuMode = (byte) 0;
                this.actionMenuIndex = (byte) 0;
            }
        }
        if (this.actionMenuMode == (byte) 6) {
            int limit = 4;
            if (action == RIGHT) {
                this.subMenuIndex++;
                if (this.subMenuIndex > limit - 1) {
                    this.subMenuIndex = 0;
                }
            }
            if (action == LEFT) {
                this.subMenuIndex--;
                if (this.subMenuIndex < 0) {
                    this.subMenuIndex = limit - 1;
                }
            }
            if (keyCode == -6 || action == FIRE) {
                // Slots 0 to 3 recruit kinds 1, 2, 3 and 5, each taking one population slot, under
                // the same gold and cap checks.
                int type = 0;
                if (this.subMenuIndex == 0) {
                    type = 1;
                }
                if (this.subMenuIndex == 1) {
                    type = 2;
                }
                if (this.subMenuIndex == 2) {
                    type = 3;
                }
                if (this.subMenuIndex == 3) {
                    type = 5;
                }
                int size = 0;
                if (this.subMenuIndex == 0) {
                    size = 1;
                }
                if (this.subMenuIndex == 1) {
                    size = 1;
                }
                if (this.subMenuIndex == 2) {
                    size = 1;
                }
                if (this.subMenuIndex == 3) {
                    size = 1;
                }
                if (this.gold < this.recruitCosts[type]) {
                    this.message = "缺乏黄金，无法招募!";
                    this.selectedUnit = null;
                } else if (this.populationCap < this.population + size) {
                    this.message = "人口到达上限!";
                    this.selectedUnit = null;
                } else if (type >= 1 && type < 6) {
                    this.pendingBuildType = type;
                    this.buildProgress = 0;
                    this.pendingBuildX = ((this.cursorX + this.scrollX) * this.mapScale) / this.tileSize;
                    this.pendingBuildY = ((this.cursorY + this.scrollY) * this.mapScale) / this.tileSize;
                    this.gold -= this.recruitCosts[type];
                    this.message = "";
                    this.population += size;
                }
                this.showMessage = true;
                this.paused = false;
                this.showActionMenu = false;
                this.actionMenuMode = (byte) 0;
                this.actionMenuIndex = (byte) 0;
            }
        }
        if (this.actionMenuMode == (byte) 4) {
            // While a message is up, the first key only dismisses it.
            if (this.showMessage) {
                this.paused = false;
                this.showMessage = false;
                this.message = "";
                repaint();
                serviceRepaints();
                return;
            }
            if (action == RIGHT) {
                this.subMenuIndex++;
                if (this.subMenuIndex > 3) {
                    this.subMenuIndex = 0;
                }
            }
            if (action == LEFT) {
                this.subMenuIndex--;
                if (this.subMenuIndex < 0) {
                    this.subMenuIndex = 3;
                }
            }
            // Upgrading slot s costs upgradeCosts[s + 1] gold and raises techLevels[s + 1] by one,
            // and is refused at level 5. These levels scale wood and gold per load, tower range
            // and healing per step.
            if (keyCode == -6 || action == FIRE) {
                if (this.gold < this.upgradeCosts[this.subMenuIndex + 1]) {
                    this.message = "缺乏黄金，无法升级!";
                } else if (this.techLevels[this.subMenuIndex + 1] >= 5) {
                    this.message = "该科技已发展完毕!";
                } else {
                    this.gold -= this.upgradeCosts[this.subMenuIndex + 1];
                    this.techLevels[this.subMenuIndex + 1]++;
                    this.message = "开始升级!";
                }
                this.showMessage = true;
                this.paused = false;
                this.showActionMenu = false;
                this.actionMenuMode = (byte) 0;
                this.actionMenuIndex = (byte) 0;
            }
        }
        // The right soft key closes the bar in any mode without applying anything.
        if (keyCode == -7) {
            this.showActionMenu = false;
            this.paused = false;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Draws each tile as a square 2 * scale pixels wide: scale 3 for maps up to 18 tiles, 2 up to
     * 40 and 1 beyond, so a 30 by 30 map spans 120 pixels. Fogged tiles are black while fog is
     * enabled.
     */
    public void drawMinimap(Graphics g) {
        int scale = 3;
        if (this.mapWidth > 18 || this.mapHeight > 18) {
            scale = 2;
        }
        if (this.mapWidth > 40 || this.mapHeight > 40) {
            scale = 1;
        }
        for (int x = 0; x < this.mapWidth; x++) {
            for (int y = 0; y < this.mapHeight; y++) {
                switch (this.terrain[x][y]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        g.setColor(206, 255, 206);
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        g.setColor(0, 0, 204);
                        break;
                    case 20:
                    case 21:
                    case 22:
                        g.setColor(0, 153, 0);
                        break;
                    case 23:
                        g.setColor(128, 128, 128);
                        break;
                    case 24:
                        g.setColor(255, 255, 0);
                        break;
                    default:
                        break;
                }
                if (this.unexplored[x][y] && this.empire.fogEnabled) {
                    g.setColor(0, 0, 0);
                }
                g.fillRect(x * 2 * scale, y * 2 * scale, 2 * scale, 2 * scale);
            }
        }
        if (this.units != null) {
            for (int i = 0; i < this.units.size(); i++) {
                Unit building = (Unit) this.units.elementAt(i);
                if (building.team == 0) {
                    g.setColor(0, 0, 255);
                }
                if (building.team == 1) {
                    g.setColor(255, 0, 255);
                }
                // Buildings are drawn over the terrain with no fog test, blue for side 0 and
                // magenta for side 1.
                g.fillRect(building.posX * 2 * scale, building.posY * 2 * scale, 2 * scale, 2 * scale);
            }
        }
        for (int i = 0; i < this.soldiers.size(); i++) {
            Piece soldier = (Piece) this.soldiers.elementAt(i);
            if (soldier.team == 0) {
                g.setColor(255, 0, 0);
            }
            if (soldier.team == 1) {
                g.setColor(0, 0, 225);
            }
            if (soldier.getGridX() >= 0 && soldier.getGridX() < this.mapWidth && soldier.getGridY() >= 0 && soldier.getGridY() < this.mapHeight && !this.unexplored[soldier.getGridX()][soldier.getGridY()]) {
                // Soldiers get a smaller scale-sized square, red for own and blue for side 1, and
                // are skipped when off the map or on unexplored tiles, even with fog disabled.
                g.fillRect(soldier.getGridX() * 2 * scale, soldier.getGridY() * 2 * scale, 1 * scale, 1 * scale);
            }
        }
        g.setColor(255, 255, 0);
        // Yellow outline around the full map area.
        g.drawRect(0, 0, this.mapWidth * 2 * scale, this.mapHeight * 2 * scale);
        g.setColor(255, 0, 0);
        // The red frame marks the view: scroll in map pixels times 2 * scale / 24, so scrollX 10
        // at scale 2 puts its left edge at 320 / 24 = 13.
        g.drawRect(this.scrollX * this.mapScale * 2 * scale / this.tileSize, this.scrollY * this.mapScale * 2 * scale / this.tileSize, (this.screenWidth + 1) * scale / this.tileSize * 2, this.screenHeight * scale / this.tileSize * 2);
    }

    /**
     * When the canvas is hidden, the pause menu opens, so play resumes paused.
     */
    protected void hideNotify() {
        this.showMainMenu = true;
        this.paused = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Runs the main-menu row at menuIndex when confirm is 1: 0 resumes, 1 restarts the level, 2
     * shows the tech panel, 3 toggles the overview map, and 4 ends the game and returns to the
     * menu with its record-list flag cleared.
     */
    public void activateMenuItem(int confirm) {
        if (confirm == 1) {
            switch (this.menuIndex) {
                case 0:
                    this.showMainMenu = false;
                    this.paused = false;
                    break;
                case 1:
                    this.empire.restartLevel();
                    this.paused = false;
                    this.showMainMenu = false;
                    break;
                case 2:
                    this.showTechPanel = true;
                    this.showMainMenu = false;
                    break;
                case 3:
                    this.showMinimap = !this.showMinimap;
                    this.paused = false;
                    break;
                case 4:
                    this.paused = true;
                    this.empire.menu.subMenuOpen = false;
                    this.empire.menu.recordListOpen = false;
                    Runtime.getRuntime().gc();
                    this.empire.endGame();
                    this.empire.showMenu();
                    this.empire.resetMenu();
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Loads every image once. A strip is cut by drawing it at -size * i into a blank square image,
     * and System.gc follows each strip so the full strip can be released. Side-1 sprites are
     * reloaded from the same files with a palette colour swapped, which needs crcTable to be
     * filled first.
     */
    public void loadImages() {
        this.tileImages = new Image[20];
        Image image = this.empire.loadImage("/map/dx.png");
        int tileSize = 24;
        for (int i = 0; i < 20; i++) {
            this.tileImages[i] = Image.createImage(tileSize, tileSize);
            this.tileImages[i].getGraphics().drawImage(image, (-1 * tileSize) * i, 0, 0);
        }
        image = null;
        System.gc();
        this.rockImages = new Image[2];
        this.rockImages[0] = this.empire.loadImage("/map/stone.png");
        this.rockImages[1] = this.empire.loadImage("/map/golden.png");
        this.treeImages = new Image[3];
        this.treeImages[0] = this.empire.loadImage("/map/tree0.png");
        this.treeImages[1] = this.empire.loadImage("/map/tree1.png");
        this.treeImages[2] = this.empire.loadImage("/map/tree2.png");
        this.resourceIcons = new Image[3];
        this.resourceIcons[0] = this.empire.loadImage("/item0.png");
        this.resourceIcons[1] = this.empire.loadImage("/item1.png");
        this.resourceIcons[2] = this.empire.loadImage("/item2.png");
        this.actionIcons = new Image[4];
        image = this.empire.loadImage("/items1.png");
        int itemSize = 22;
        for (int i2 = 0; i2 < 4; i2++) {
            this.actionIcons[i2] = Image.createImage(itemSize, itemSize);
            this.actionIcons[i2].getGraphics().drawImage(image, (-1 * itemSize) * i2, 0, 0);
        }
        image = null;
        System.gc();
        this.buildIcons = new Image[5];
        image = this.empire.loadImage("/items2.png");
        itemSize = 22;
        for (int i3 = 0; i3 < 5; i3++) {
            this.buildIcons[i3] = Image.createImage(itemSize, itemSize);
            this.buildIcons[i3].getGraphics().drawImage(image, (-1 * itemSize) * i3, 0, 0);
        }
        image = null;
        System.gc();
        this.recruitIcons = new Image[6];
        image = this.empire.loadImage("/items3.png");
        itemSize = 22;
        for (int i4 = 0; i4 < 6; i4++) {
            this.recruitIcons[i4] = Image.createImage(itemSize, itemSize);
            this.recruitIcons[i4].getGraphics().drawImage(image, (-1 * itemSize) * i4, 0, 0);
        }
        image = null;
        System.gc();
        this.techIcons = new Image[6];
        image = this.empire.loadImage("/items4.png");
        itemSize = 22;
        for (int i5 = 0; i5 < 6; i5++) {
            this.techIcons[i5] = Image.createImage(itemSize, itemSize);
            this.techIcons[i5].getGraphics().drawImage(image, (-1 * itemSize) * i5, 0, 0);
        }
        image = null;
        System.gc();
        this.ruinImage = this.empire.loadImage("/map/pb.png");
        this.cursorImage = this.empire.loadImage("/point.png");
        this.fogImage = this.empire.loadImage("/wu.png");
        this.soldierFrames = new Image[6][3][2][2];
        for (int n = 0; n < 5; n++) {
            // Frame files map as facing 0: 0, 1 and 6, 7; facing 1: 2, 3 and 8, 9; facing 2: 4, 5
            // and 10, 11. The first pair of each serves state 0 and the second serves state 1.
            this.soldierFrames[n][0][0][0] = this.empire.loadImage("/men/r" + n + "_0.png");
            this.soldierFrames[n][0][0][1] = this.empire.loadImage("/men/r" + n + "_1.png");
            this.soldierFrames[n][0][1][0] = this.empire.loadImage("/men/r" + n + "_6.png");
            this.soldierFrames[n][0][1][1] = this.empire.loadImage("/men/r" + n + "_7.png");
            this.soldierFrames[n][1][0][0] = this.empire.loadImage("/men/r" + n + "_2.png");
            this.soldierFrames[n][1][0][1] = this.empire.loadImage("/men/r" + n + "_3.png");
            this.soldierFrames[n][1][1][0] = this.empire.loadImage("/men/r" + n + "_8.png");
            this.soldierFrames[n][1][1][1] = this.empire.loadImage("/men/r" + n + "_9.png");
            this.soldierFrames[n][2][0][0] = this.empire.loadImage("/men/r" + n + "_4.png");
            this.soldierFrames[n][2][0][1] = this.empire.loadImage("/men/r" + n + "_5.png");
            this.soldierFrames[n][2][1][0] = this.empire.loadImage("/men/r" + n + "_10.png");
            this.soldierFrames[n][2][1][1] = this.empire.loadImage("/men/r" + n + "_11.png");
        }
        // Kind 5 has one file per facing, reused for every state and phase.
        this.soldierFrames[5][0][0][0] = this.empire.loadImage("/men/r5_0.png");
        this.soldierFrames[5][0][0][1] = this.soldierFrames[5][0][0][0];
        this.soldierFrames[5][0][1][0] = this.soldierFrames[5][0][0][0];
        this.soldierFrames[5][0][1][1] = this.soldierFrames[5][0][0][0];
        this.soldierFrames[5][1][0][0] = this.empire.loadImage("/men/r5_1.png");
        this.soldierFrames[5][1][0][1] = this.soldierFrames[5][1][0][0];
        this.soldierFrames[5][1][1][0] = this.soldierFrames[5][1][0][0];
        this.soldierFrames[5][1][1][1] = this.soldierFrames[5][1][0][0];
        this.soldierFrames[5][2][0][0] = this.empire.loadImage("/men/r5_2.png");
        this.soldierFrames[5][2][0][1] = this.soldierFrames[5][2][0][0];
        this.soldierFrames[5][2][1][0] = this.soldierFrames[5][2][0][0];
        this.soldierFrames[5][2][1][1] = this.soldierFrames[5][2][0][0];
        this.buildingImages = new Image[5];
        this.buildingImages[0] = this.empire.loadImage("/men/A0.png");
        this.buildingImages[1] = this.empire.loadImage("/men/A1.png");
        this.buildingImages[2] = this.empire.loadImage("/men/A2.png");
        this.buildingImages[3] = this.empire.loadImage("/men/A3.png");
        this.buildingImages[4] = this.empire.loadImage("/men/A4.png");
        this.corpseImages = new Image[2][6];
        // Corpses of kinds 0 to 4 use frame 12 of the soldier files, and kind 5 uses file r5_3.
        for (int i6 = 0; i6 < 5; i6++) {
            this.corpseImages[0][i6] = this.empire.loadImage("/men/r" + i6 + "_12.png");
        }
        this.corpseImages[0][5] = this.empire.loadImage("/men/r5_3.png");
        // enemy sprites: the palette colour (128, 0, 0) is swapped for (0, 0, 128)
        this.enemySoldierFrames = new Image[6][3][2][2];
        for (int i7 = 0; i7 < 5; i7++) {
            this.enemySoldierFrames[i7][0][0][0] = loadRecoloredImage("/men/r" + i7 + "_0.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][0][0][1] = loadRecoloredImage("/men/r" + i7 + "_1.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][0][1][0] = loadRecoloredImage("/men/r" + i7 + "_6.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][0][1][1] = loadRecoloredImage("/men/r" + i7 + "_7.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][1][0][0] = loadRecoloredImage("/men/r" + i7 + "_2.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][1][0][1] = loadRecoloredImage("/men/r" + i7 + "_3.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][1][1][0] = loadRecoloredImage("/men/r" + i7 + "_8.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][1][1][1] = loadRecoloredImage("/men/r" + i7 + "_9.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][2][0][0] = loadRecoloredImage("/men/r" + i7 + "_4.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][2][0][1] = loadRecoloredImage("/men/r" + i7 + "_5.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][2][1][0] = loadRecoloredImage("/men/r" + i7 + "_10.png", 128, 0, 0, 0, 0, 128);
            this.enemySoldierFrames[i7][2][1][1] = loadRecoloredImage("/men/r" + i7 + "_11.png", 128, 0, 0, 0, 0, 128);
        }
        this.enemySoldierFrames[5][0][0][0] = loadRecoloredImage("/men/r5_0.png", 128, 0, 0, 0, 0, 128);
        this.enemySoldierFrames[5][0][0][1] = this.enemySoldierFrames[5][0][0][0];
        this.enemySoldierFrames[5][0][1][0] = this.enemySoldierFrames[5][0][0][0];
        this.enemySoldierFrames[5][0][1][1] = this.enemySoldierFrames[5][0][0][0];
        this.enemySoldierFrames[5][1][0][0] = loadRecoloredImage("/men/r5_1.png", 128, 0, 0, 0, 0, 128);
        this.enemySoldierFrames[5][1][0][1] = this.enemySoldierFrames[5][1][0][0];
        this.enemySoldierFrames[5][1][1][0] = this.enemySoldierFrames[5][1][0][0];
        this.enemySoldierFrames[5][1][1][1] = this.enemySoldierFrames[5][1][0][0];
        this.enemySoldierFrames[5][2][0][0] = loadRecoloredImage("/men/r5_2.png", 128, 0, 0, 0, 0, 128);
        this.enemySoldierFrames[5][2][0][1] = this.enemySoldierFrames[5][2][0][0];
        this.enemySoldierFrames[5][2][1][0] = this.enemySoldierFrames[5][2][0][0];
        this.enemySoldierFrames[5][2][1][1] = this.enemySoldierFrames[5][2][0][0];
        this.enemyBuildingImages = new Image[5];
        this.enemyBuildingImages[0] = loadRecoloredImage("/men/A0.png", 128, 0, 0, 0, 0, 128);
        this.enemyBuildingImages[1] = loadRecoloredImage("/men/A1.png", 128, 0, 0, 0, 0, 128);
        this.enemyBuildingImages[2] = loadRecoloredImage("/men/A2.png", 128, 0, 0, 0, 0, 128);
        this.enemyBuildingImages[3] = loadRecoloredImage("/men/A3.png", 128, 0, 0, 0, 0, 128);
        this.enemyBuildingImages[4] = loadRecoloredImage("/men/A4.png", 128, 0, 0, 0, 0, 128);
        for (int i8 = 0; i8 < 5; i8++) {
            this.corpseImages[1][i8] = loadRecoloredImage("/men/r" + i8 + "_12.png", 128, 0, 0, 0, 0, 128);
        }
        this.corpseImages[1][5] = loadRecoloredImage("/men/r5_3.png", 128, 0, 0, 0, 0, 128);
        System.gc();
        this.projectileImages = new Image[2][3];
        this.projectileImages[0][0] = this.empire.loadImage("/men/arrow0.png");
        this.projectileImages[0][1] = this.empire.loadImage("/men/arrow1.png");
        this.projectileImages[0][2] = this.empire.loadImage("/men/arrow2.png");
        this.projectileImages[1][0] = this.empire.loadImage("/men/bao0.png");
        this.projectileImages[1][1] = this.empire.loadImage("/men/bao1.png");
        this.projectileImages[1][2] = this.empire.loadImage("/men/bao2.png");
    }

    /**
     * Covers the screen, then shows the outcome, enemies killed and buildings destroyed; the text
     * colour is left to empire.drawText.
     */
    public void drawGameOver(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0, 0, 0);
        if (this.gameOverState == -1) {
            this.empire.drawText(g, "你胜利了!", 25, 110);
        }
        if (this.gameOverState == -2) {
            this.empire.drawText(g, "你失败了!", 25, 110);
        }
        this.empire.drawText(g, "消灭军队:" + this.enemiesKilled, 25, 130);
        this.empire.drawText(g, "摧毁建筑:" + this.buildingsDemolished, 25, 150);
        this.empire.drawText(g, "请按任意键返回...", 25, 170);
    }

    /**
     * Full-screen list of all six techLevels entries with their icons; the last entry is shown as
     * a score.
     */
    public void drawTechPanel(Graphics g) {
        g.setColor(180, 74, 27);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.techIcons[0], 24, 20, 0);
        this.empire.drawText(g, "建筑技术: " + this.techLevels[0] + "级", 50, 20);
        g.drawImage(this.techIcons[1], 24, 44, 0);
        this.empire.drawText(g, "伐木技术: " + this.techLevels[1] + "级", 50, 44);
        g.drawImage(this.techIcons[2], 24, 68, 0);
        this.empire.drawText(g, "采矿技术: " + this.techLevels[2] + "级", 50, 68);
        g.drawImage(this.techIcons[3], 24, 92, 0);
        this.empire.drawText(g, "武器建造: " + this.techLevels[3] + "级", 50, 92);
        g.drawImage(this.techIcons[4], 24, 116, 0);
        this.empire.drawText(g, "宗教信仰: " + this.techLevels[4] + "级", 50, 116);
        g.drawImage(this.techIcons[5], 24, 140, 0);
        this.empire.drawText(g, "综合实力: " + this.techLevels[5] + "分", 50, 140);
    }

    /**
     * Absolute value of an int.
     */
    public int abs(int value) {
        if (value < 0) {
            return value * -1;
        }
        return value;
    }

    /**
     * Squared distance on tile coordinates, for example (2, 3) to (5, 7) gives 9 + 16 = 25;
     * callers compare it with 1 for adjacency or with range squared.
     */
    public int distanceSquared(int x1, int y1, int x2, int y2) {
        return ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2));
    }

    /**
     * Reads the PNG bytes, patches one palette colour and decodes the result. When no palette
     * entry matches, recolorPng returns null, createImage then throws, and the path is printed
     * with ":error" before null is returned.
     */
    public Image loadRecoloredImage(String path, int oldR, int oldG, int oldB, int newR, int newG, int newB) {
        byte[] data = null;
        Image newImg = null;
        try {
            data = readResource(path);
        } catch (Exception e) {
        }
        // recolorPng changes the array in place and returns that same array, or null.
        byte[] result = recolorPng(data, oldR, oldG, oldB, newR, newG, newB);
        try {
            newImg = Image.createImage(result, 0, result.length);
        } catch (Exception e2) {
            System.out.println(path + ":error");
        }
        return newImg;
    }

    /**
     * Opens the resource twice: once to count its bytes, since the stream's size is not known in
     * advance, and again to read exactly that many.
     */
    public byte[] readResource(String name) throws IOException {
        InputStream countStream = getClass().getResourceAsStream(name);
        int count = 0;
        while (countStream.read() != -1) {
            count++;
        }
        countStream.close();
        InputStream stream = getClass().getResourceAsStream(name);
        byte[] picture = new byte[count];
        // readFully fills exactly count bytes, the size found by the first pass.
        new DataInputStream(stream).readFully(picture);
        stream.close();
        System.gc();
        return picture;
    }

    // replaces one palette colour in the PLTE chunk and rewrites the chunk CRC
    public byte[] recolorPng(byte[] originalPng, int oldRed, int oldGreen, int oldBlue, int newRed, int newGreen, int newBlue) {
        // Checks bytes 1 to 7 against the PNG signature, finds the PLTE chunk, reads its
        // big-endian length from the four bytes before the chunk type, swaps the colour, and
        // rewrites the chunk CRC over type and data in the four bytes after the data. j counts
        // matched bytes of a four-letter chunk type and resets on a mismatch, and reaching IDAT
        // ends the scan, since PNG places PLTE before image data.
        int length = 0;
        String[] IDAT = {"49", "44", "41", "54"};
        String[] PLTE = {"50", "4c", "54", "45"};
        int j = 0;
        if (originalPng[1] == 80 && originalPng[2] == 78 && originalPng[3] == 71 && originalPng[4] == 13 && originalPng[5] == 10 && originalPng[6] == 26 && originalPng[7] == 10) {
            int index;
            for (index = 0; index < originalPng.length; index++) {
                // Integer.toHexString gives lowercase hex without leading zeros for byte values 0
                // to 127, which is how each byte is compared with the chunk-type letters.
                if (Integer.toHexString(originalPng[index]).equals(PLTE[j])) {
                    j++;
                    if (j >= 4) {
                        // chunk length is stored big-endian in the four bytes before the chunk type
                        for (int k = 4; k > 0; k--) {
                            if (originalPng[(index - k) - 3] != 0) {
                                switch (k) {
                                    case 1:
                                        // Java bytes are signed, so negative values get 256 added
                                        // before they are weighted by position.
                                        length += (originalPng[(index - k) - 3] < 0 ? originalPng[(index - k) - 3] + 256 : originalPng[(index - k) - 3]) * 1;
                                        break;
                                    case 2:
                                        length += (originalPng[(index - k) - 3] < 0 ? originalPng[(index - k) - 3] + 256 : originalPng[(index - k) - 3]) * 256;
                                        break;
                                    case 3:
                                        length += (originalPng[(index - k) - 3] < 0 ? originalPng[(index - k) - 3] + 256 : originalPng[(index - k) - 3]) * 65536;
                                        break;
                                    case 4:
                                        length += (originalPng[(index - k) - 3] < 0 ? originalPng[(index - k) - 3] + 256 : originalPng[(index - k) - 3]) * 16777216;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The palette data begins right after the last byte of the chunk type.
                        if (!replacePaletteColor(originalPng, length, index + 1, oldRed, oldGreen, oldBlue, newRed, newGreen, newBlue)) {
                            return null;
                        }
                        break;
                    }
                } else if (Integer.toHexString(originalPng[index]).equals(IDAT[j])) {
                    j++;
                    if (j >= 4) {
                        break;
                    }
                } else if (j != 0) {
                    j = 0;
                }
            }
            // index is the last byte of the type, so index - 3 is the type's first byte and index
            // + length + 1 starts the CRC, which is written most significant byte first.
            int crc = crc32(originalPng, index - 3, length + 4);
            originalPng[(index + length) + 4] = (byte) (crc >>> 0);
            originalPng[(index + length) + 3] = (byte) (crc >>> 8);
            originalPng[(index + length) + 2] = (byte) (crc >>> 16);
            originalPng[(index + length) + 1] = (byte) (crc >>> 24);
            return originalPng;
        }
        return null;
    }

    /**
     * Builds the byte-wise lookup table of the reflected CRC-32 that PNG uses, putting each byte
     * value through eight shift-and-xor rounds.
     */
    public void initCrcTable() {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = (-306674912) ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
                crcTable[n] = c;
            }
        }
    }

    /**
     * Steps through palette entries three bytes at a time from the first data byte, replaces only
     * the first entry equal to the old colour and returns true; returns false when none matches.
     */
    public boolean replacePaletteColor(byte[] originalPng, int length, int index, int oldRed, int oldGreen, int oldBlue, int newRed, int newGreen, int newBlue) {
        int start = index;
        // The loop continues while the offset is at most the chunk length, moving one RGB entry at
        // a time.
        for (; index - start <= length; index += 3) {
            if (originalPng[index] == toByte(oldRed) && originalPng[index + 1] == toByte(oldGreen) && originalPng[index + 2] == toByte(oldBlue)) {
                originalPng[index] = toByte(newRed);
                originalPng[index + 1] = toByte(newGreen);
                originalPng[index + 2] = toByte(newBlue);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns an int colour value into the signed byte that Java stores, for example 128 becomes
     * -128.
     */
    public byte toByte(int value) {
        if (value <= -1) {
            return (byte) (value + 256);
        }
        return (byte) value;
    }

    /**
     * CRC-32 with start value -1 and final inversion, processed through crcTable one byte at a
     * time.
     */
    public int crc32(byte[] originalPng, int index, int length) {
        int c = -1;
        for (int k = 0; k < length; k++) {
            // Each step folds one byte into the low 8 bits of the running value and looks up the
            // table.
            c = crcTable[(c ^ originalPng[index + k]) & 255] ^ (c >>> 8);
        }
        return c ^ -1;
    }

    /**
     * Selects one soldier by index, dropping group and building selection, highlights only that
     * soldier and centres the view on it; -1 just clears every highlight.
     */
    public void selectSoldier(int index) {
        this.selectedSoldierIndex = index;
        this.selectedGroupType = -1;
        this.groupSelectMode = false;
        this.selectedUnitIndex = -1;
        for (int i = 0; i < this.soldiers.size(); i++) {
            ((Piece) this.soldiers.elementAt(i)).highlighted = false;
            // Every highlight is cleared first, so only the chosen index stays highlighted; an
            // index outside the list matches nothing.
            if (i == index) {
                ((Piece) this.soldiers.elementAt(i)).highlighted = true;
                centerCamera(((Piece) this.soldiers.elementAt(i)).pixelX, ((Piece) this.soldiers.elementAt(i)).pixelY);
            }
        }
    }

    /**
     * Puts the point at the centre of the screen, rounds to mapScale steps and clamps to the map.
     * With a 176 by 208 screen, pixel (400, 300) gives scrollX 312 / 8 = 39 and scrollY 196 / 8 =
     * 24.
     */
    public void centerCamera(int x, int y) {
        int left = x - this.screenWidth / 2;
        int top = y - this.screenHeight / 2;
        this.scrollX = left / this.mapScale;
        this.scrollY = top / this.mapScale;
        // Clamping at 0 stops the view from passing the map's top or left edge.
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
        // The far clamp rounds down to a whole step, for example 544 / 8 = 68 for a 30-tile map on
        // a 176-pixel screen.
        if (this.scrollX * this.mapScale > this.mapWidth * this.tileSize - this.screenWidth) {
            this.scrollX = (this.mapWidth * this.tileSize - this.screenWidth) / this.mapScale;
        }
        if (this.scrollY * this.mapScale > this.mapHeight * this.tileSize - this.screenHeight) {
            this.scrollY = (this.mapHeight * this.tileSize - this.screenHeight) / this.mapScale;
        }
        drawBackBuffer(this.backBufferGraphics);
    }

    // advances a queued recruit and spawns it when training is done
    public void updateTraining() {
        // buildProgress counts up to buildTime, so a recruit spawns on the 31st call at the
        // earliest.
        if (this.pendingBuildType != -1) {
            if (this.buildTime > this.buildProgress) {
                this.buildProgress++;
            } else if (soldierAt(this.pendingBuildX * this.tileSize, this.pendingBuildY * this.tileSize) == -1) {
                // The new recruit is an own soldier of the queued kind, placed on the pending
                // tile.
                Piece recruit = new Piece(this.pendingBuildType, this.pendingBuildX, this.pendingBuildY, 0, 1);
                this.soldiers.addElement(recruit);
                this.empire.playSuccessSound();
                if (this.empire.level == 0 && recruit.kind == 0) {
                    showTutorialHint(3);
                }
                if (this.empire.level == 0 && recruit.kind == 1) {
                    showTutorialHint(7);
                }
                try {
                    // The recruit then walks off the spawn tile toward the first free neighbour,
                    // tried below, left, above and right, that has terrain 0 to 11; with none it
                    // stays where it is. Errors here are ignored and the recruit is kept.
                    if (this.pendingBuildY < this.mapHeight - 1 && soldierAt(this.pendingBuildX * this.tileSize, (this.pendingBuildY + 1) * this.tileSize) == -1 && this.terrain[this.pendingBuildX][this.pendingBuildY + 1] >= 0 && this.terrain[this.pendingBuildX][this.pendingBuildY + 1] < 12) {
                        recruit.column = this.pendingBuildX;
                        recruit.row = this.pendingBuildY + 1;
                    } else if (this.pendingBuildX > 0 && soldierAt((this.pendingBuildX - 1) * this.tileSize, this.pendingBuildY * this.tileSize) == -1 && this.terrain[this.pendingBuildX - 1][this.pendingBuildY] >= 0 && this.terrain[this.pendingBuildX - 1][this.pendingBuildY] < 12) {
                        recruit.column = this.pendingBuildX - 1;
                        recruit.row = this.pendingBuildY;
                    } else if (this.pendingBuildY > 0 && soldierAt(this.pendingBuildX * this.tileSize, (this.pendingBuildY - 1) * this.tileSize) == -1 && this.terrain[this.pendingBuildX][this.pendingBuildY - 1] >= 0 && this.terrain[this.pendingBuildX][this.pendingBuildY - 1] < 12) {
                        recruit.column = this.pendingBuildX;
                        recruit.row = this.pendingBuildY - 1;
                    } else if (this.pendingBuildX < this.mapWidth - 1 && soldierAt((this.pendingBuildX + 1) * this.tileSize, this.pendingBuildY * this.tileSize) == -1 && this.terrain[this.pendingBuildX + 1][this.pendingBuildY] >= 0 && this.terrain[this.pendingBuildX + 1][this.pendingBuildY] < 12) {
                        recruit.column = this.pendingBuildX + 1;
                        recruit.row = this.pendingBuildY;
                    }
                } catch (Exception e) {
                }
                // Clearing the queue lets the building menus open again for the next recruit.
                this.pendingBuildType = -1;
                this.selectedUnit = null;
            }
        }
    }

    /**
     * Counts soldiers and buildings per side, with every soldier not on team 0 counted as an
     * enemy. No enemy soldiers and no side-1 buildings is a win, and no own soldiers is a loss;
     * the loss is checked second, so it takes precedence. A win unlocks one more level, up to 5,
     * and saves progress.
     */
    public void checkGameOver() {
        int playerSoldiers = 0;
        int enemySoldiers = 0;
        int playerBuildings = 0;
        int enemyBuildings = 0;
        for (int i = 0; i < this.soldiers.size(); i++) {
            if (((Piece) this.soldiers.elementAt(i)).team == 0) {
                playerSoldiers++;
            } else {
                enemySoldiers++;
            }
        }
        for (int i = 0; i < this.units.size(); i++) {
            Unit building = (Unit) this.units.elementAt(i);
            if (building.team == 1) {
                enemyBuildings++;
            }
            if (building.team == 0) {
                playerBuildings++;
            }
        }
        // Side-1 buildings keep side 1 in the game, but own buildings do not count for side 0.
        if (enemySoldiers == 0 && enemyBuildings == 0) {
            this.gameOverState = -1;
        }
        if (playerSoldiers == 0) {
            this.gameOverState = -2;
        }
        if (this.gameOverState == -1) {
            if (this.empire.unlockedLevel < 5) {
                this.empire.unlockedLevel++;
            }
            this.empire.saveProgress();
        }
        if (this.gameOverState != 0) {
            this.empire.playDestroySound();
            repaint();
            serviceRepaints();
            this.paused = true;
        }
    }

    /**
     * One game tick: the counter advances first, so spawning and retargeting fire on positive
     * multiples of their intervals.
     */
    public void tick() {
        this.tickCount++;
        spawnEnemies();
        retargetEnemies();
    }

    /**
     * Every interval ticks for the level (for example 400 on level 1, so at ticks 400, 800 and so
     * on), a side-1 soldier appears on a random side-1 building's tile and heads for the first own
     * building in the list. Nothing spawns once side 1 has no buildings.
     */
    public void spawnEnemies() {
        int interval = 0;
        if (this.empire.level == 0) {
            interval = 500;
        }
        if (this.empire.level == 1) {
            interval = 400;
        }
        if (this.empire.level == 2) {
            interval = 600;
        }
        if (this.empire.level == 3) {
            interval = 400;
        }
        if (this.empire.level == 4) {
            interval = 200;
        }
        if (this.empire.level == 5) {
            interval = 100;
        }
        // With integer division, interval * (tickCount / interval) equals tickCount only when
        // tickCount is a multiple of interval.
        if (interval * (this.tickCount / interval) == this.tickCount) {
            Vector bases = new Vector();
            collectEnemyBases(bases);
            if (bases.size() == 0) {
                return;
            }
            // empire.random picks the building, and random(4) + 1 picks the soldier kind.
            int pick = this.empire.random(bases.size());
            int kind = this.empire.random(4) + 1;
            int x = ((Marker) bases.elementAt(pick)).posX;
            int y = ((Marker) bases.elementAt(pick)).posY;
            Piece enemy = new Piece(kind, x, y, 1, 2);
            this.soldiers.addElement(enemy);
            Marker target = new Marker(-1, -1, -1, -1);
            findPlayerBase(target);
            // The spawned soldier keeps the destination its constructor gave it when side 0 has no
            // building.
            if (target.posX != -1 || target.posY != -1) {
                enemy.column = target.posX;
                enemy.row = target.posY;
            }
        }
    }

    /**
     * Collects side-1 building tiles as markers; only posX and posY are used.
     */
    public void collectEnemyBases(Vector bases) {
        if (this.units != null) {
            for (int i = 0; i < this.units.size(); i++) {
                if (((Unit) this.units.elementAt(i)).team == 1) {
                    bases.addElement(new Marker(-1, -1, ((Unit) this.units.elementAt(i)).posX, ((Unit) this.units.elementAt(i)).posY));
                }
            }
        }
    }

    /**
     * Writes the tile of the first own building in list order into target, and leaves target
     * untouched when there is none, so callers test for (-1, -1).
     */
    public void findPlayerBase(Marker target) {
        if (this.units != null) {
            for (int i = 0; i < this.units.size(); i++) {
                if (((Unit) this.units.elementAt(i)).team == 0) {
                    target.posX = ((Unit) this.units.elementAt(i)).posX;
                    target.posY = ((Unit) this.units.elementAt(i)).posY;
                    return;
                }
            }
        }
    }

    /**
     * On its own, longer schedule, for example every 1000 ticks on level 1, sends every soldier
     * not on team 0 toward the first own building.
     */
    public void retargetEnemies() {
        int interval = 0;
        if (this.empire.level == 0) {
            interval = 8000;
        }
        if (this.empire.level == 1) {
            interval = 1000;
        }
        if (this.empire.level == 2) {
            interval = 1200;
        }
        if (this.empire.level == 3) {
            interval = 800;
        }
        if (this.empire.level == 4) {
            interval = 400;
        }
        if (this.empire.level == 5) {
            interval = 200;
        }
        // Same multiple-of-interval test as spawnEnemies, for example at ticks 8000 and 16000 on
        // level 0.
        if (interval * (this.tickCount / interval) == this.tickCount) {
            for (int i = 0; i < this.soldiers.size(); i++) {
                if (((Piece) this.soldiers.elementAt(i)).team != 0) {
                    Marker target = new Marker(-1, -1, -1, -1);
                    findPlayerBase(target);
                    if (target.posX != -1 || target.posY != -1) {
                        ((Piece) this.soldiers.elementAt(i)).column = target.posX;
                        ((Piece) this.soldiers.elementAt(i)).row = target.posY;
                    }
                }
            }
        }
    }
}
