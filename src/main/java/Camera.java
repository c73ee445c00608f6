/*
 * Runs the game on a Canvas: a background thread in run() ticks at least every 90 ms, turns the
 * key flags collected by keyPressed and keyReleased into input for the current screenId, advances
 * that screen, and repaints synchronously. Screen changes go through changeScreen, which either
 * fades out and lets paint call loadScreen at full black, or starts a Loader thread behind the
 * loading screen 9, or loads the screen at once. While screen 6 is shown, gameState picks the
 * play, story, pause, victory, fail, clear and shop handlers in updateState, updateGame and
 * paintState, and changeState runs enterState before it stores the new state. Level objects live
 * in static fixed-size pools rebuilt by initStage, and the camera, spawn rows, dialog and sniper
 * crosshair are static fields that other game classes can reach.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera extends Canvas implements Runnable {
    /**
     * Values handled in paint and run: 0 logo, 1 title, 2 intro animation, 3 press-any-key, 4
     * intro text, 5 main menu, 6 level, 9 loading briefing. changeScreen(6) shows 9 until the
     * Loader thread finishes, and then loadScreen sets 6.
     */
    private static int screenId;                  // 最外层界面编号
    /**
     * Read only while screenId is 5: 0 option list, 3 music settings, 4 paged help, 5 about, 7
     * mode menu. setSubScreen prepares the page before it stores the value.
     */
    private static int subScreenId;               // 主菜单内的次界面编号
    /**
     * Selects the branch in updateState, updateGame and paintState while screenId is 6: 0 play, 1
     * briefing story, 2 pause, 3 victory, 4 fail, 6 stage clear, 7 shop list, and 8 to 19 handled
     * by GameFlags. Change it through changeState so that enterState can prepare the new state
     * first.
     */
    static int gameState;                         // 关卡内状态
    /**
     * Page shown while gameState is 2: 0 pause list, 1 mission panel, 3 music, 4 help, 6
     * return-to-menu confirmation. Set it through setMenuState.
     */
    static int menuState;                         // 暂停菜单内的页面
    public static int stage = 0;                  // 关卡编号
    public static boolean gameOver = false;
    /**
     * Extra lives. New games, the tutorial and the fail screen's retry set it to 0, and
     * respawnPlayer subtracts one each time the player comes back.
     */
    public static int lives;                      // 生命数
    /**
     * Guards the one-time stat reset in spawnPlayer: while this is false, the next spawn calls
     * resetStats and sets it true. newGame clears it. Loading a save sets it true, so spawnPlayer
     * skips its resetStats call.
     */
    private static boolean playerDead;
    /**
     * Set by mode-menu option 2, which also picks stage 8. While true, entering state 0 does not
     * save, missions do not advance, and checkStageCompletion never ends the stage.
     */
    static boolean tutorialMode;
    static GameUtil spriteLoader = new GameUtil();
    static Fighter player = new Fighter();
    /**
     * Fixed-size pools. A slot counts as free when its stateIndex is -1 (see findFreeSlot).
     * initStage replaces every pool with fresh objects, so references kept across stages point at
     * the previous stage's objects.
     */
    static Enemy[] enemies = new Enemy[20];
    /**
     * Two actors that the intro animation moves along introAnimA and introAnimB. initSprites and
     * initStage recreate them.
     */
    static Npc[] planes = new Npc[2];
    static TrapSprite[] traps = new TrapSprite[20];
    static Slope[] slopes = new Slope[5];
    static HitZone[] buildings = new HitZone[30];
    static Trap[] turrets = new Trap[20];
    static Hazard[] mines = new Hazard[20];
    static Door[] doors = new Door[3];
    static EffectPlayer[] drops = new EffectPlayer[10];
    static MissionManager mission = new MissionManager();
    GameMap background = new GameMap(this);
    private static MusicPlayer sound = new MusicPlayer();             // 声音
    private TouchControls touchControls = new TouchControls(this);
    /**
     * Flag of the most recent press, as mapped by mapKey. wasPressed consumes it on an exact match
     * and keyReleased clears it, so a press that is released before the next tick's check is not
     * seen.
     */
    static int pressedKeys;                       // 当前帧按下的键
    /**
     * Bitwise OR of the flags whose keys are still down. keyReleased removes a key's bit, and
     * isKeyHeld tests single bits for continuous movement.
     */
    private static int heldKeys;                  // 持续按下的键
    private static int pressedAccum;              // 累积按下的键
    private static int menuSelection;             // 通用选择索引
    /**
     * Top-left of the camera in map pixels. Sprites draw relative to it, and the spawn checks
     * compare map x values against cameraX + viewWidth.
     */
    public static int cameraX;                    // 摄像机X偏移
    public static int cameraY;                    // 摄像机Y偏移
    public static int screenWidth = 240;          // 屏幕宽度
    public static int screenHeight = 320;         // 屏幕高度
    /**
     * The playfield is a 224 x 248 window drawn at offset (9, 36) on the 240 x 320 screen. The HUD
     * images surround it.
     */
    public static int viewWidth = 224;            // 摄像机视口宽度
    public static int viewHeight = 248;           // 摄像机视口高度
    /**
     * Horizontal camera motion of the last tick: the player's moveX while following, ±4 while
     * re-centring, and 0 at the map edges. Its magnitude widens the spawn trigger look-ahead in
     * updateGame and prepareSniper.
     */
    public static int cameraDelta;                // 摄像机X方向偏移量
    private static boolean running;               // 线程运行标志
    /**
     * Font.getFont(64, 0, 8) asks for FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL. Every wrapping
     * width in this class is measured with this font.
     */
    public static Font gameFont = Font.getFont(64, 0, 8);
    /**
     * Reset by loadScreen and by some enterState cases. It times the 4 s logo, the 5 s hold of
     * each intro text, and the 10 s waits of the story and victory screens.
     */
    private static long lastTickTime;             // 上一次触发时间
    private static int frame;                     // 帧计数
    private static boolean shaking;               // 屏幕震动标志
    private static int shakeOffset;               // 震动偏移量
    private static int shakeTicks;                // 震动剩余帧数
    private static int shakeBaseY;                // 震动前的Y位置
    /**
     * Loading bar value in the range 0..200. The screen-9 branch of run adds progressStep each
     * tick, and paintBriefing turns the value into a width.
     */
    private static int progressValue;             // 进度条当前值
    private static int progressStep;              // 进度条步长
    private static int hintIndex;                 // 随机提示索引
    /**
     * Briefing lines for the stage being loaded, wrapped in changeScreen(6) and drawn by
     * paintStory. enterState(0) frees them.
     */
    private static String[] storyLines;           // 剧情文本行数组
    private static String[] introLines;           // 开场文本行
    /**
     * Maps a stage number to an index into storyTexts. Three consecutive stages share one text;
     * for example stages 12, 13 and 14 all map to 4.
     */
    private static short[] storyIndices;          // 关卡文本索引映射
    private static String[] storyTexts;           // 关卡剧情文本
    private static int respawnTimer;
    /**
     * Right-hand limit for the camera and for canMove. Normal play sets it to the full map width
     * on each tick, while the sniper loop can hold it at the current scrollLimits entry.
     */
    public static int mapWidth;                   // 当前可滚动的地图宽度
    /**
     * One entry per stage; a 1 marks a sniper stage (only stage 14 here). Such a stage gets the
     * scope view, crosshair input and the extra player reset in spawnPlayer. updateGame selects
     * its sniper loop by testing stage == 14 directly.
     */
    private static final int[] sniperStages;      // 狙击关卡标记
    private static int scrollStep;                // 滚动步数
    /**
     * Per-stage x checkpoints for the sniper loop. mapWidth is held at the current entry while the
     * crosshair is left of it; once it passes, scrollStep moves on, and the last entry releases
     * the full map width.
     */
    private static final int[][] scrollLimits;    // 滚动限制
    /**
     * Five spawn rows of five ints each: [0] state (-1 idle, 0 running), [1] kind copied from
     * record field 2 (1 limited, 2 endless), [2] enemies left, [3] spawnData record index, [4]
     * enemy slot last filled, or -1. clearSpawn sets all five to -1.
     */
    private static int[][] activeSpawns;          // 正在运行的出生点
    /**
     * One flag per spawnData record. It is set to 1 when the record is queued into a row or taken
     * by prepareSniper, so no record triggers twice in one stage. initStage reallocates it for
     * each stage.
     */
    private static int[] spawnedFlags;            // 已激活出生点标记
    /**
     * Active enemies, counted after each update. A count of 0 together with no running spawn row
     * lets checkStageCompletion finish the stage.
     */
    private static int enemyCount;                // 当前存活敌人数量
    private static Image[] hudImages;             // HUD图片
    static Image[] dialogImages;                  // 对话框图片
    private static Image winImage;                // 胜利画面图片
    /**
     * Victory scroll: winY starts at winStartY and drops by winScrollStep (1) per tick. updateGame
     * leaves the screen once winStartY - winY reaches winTextHeight.
     */
    private static int winTextHeight;             // 胜利文本总高度
    private static int winStartY;                 // 胜利文本起始Y
    private static int winY;                      // 胜利文本当前Y
    private static int winScrollStep;             // 胜利文本滚动步长
    private static String endingText;             // 通关结局文本
    private static String[] winLines;             // 胜利文本行
    private static Image failImage;               // 失败画面图片
    private static Image[] finishImages;          // 通关画面图片
    static Image[] shopImages;                    // 商店相关图片
    private int keyDebounce = 0;
    private int shopSelection = 0;
    private int touchX = 0;
    private int touchY = 0;
    private int dragState = 0;
    private int typeSelection = 9;
    private short scrollPhase = 0;
    private static int[][] spawnSlotsA;
    private static int[][] spawnSlotsB;
    private int[][] rangeTable;
    private int[][] scoreTable;
    private static Image logoImage;
    private static Image shopImage;
    private static Image shopButton;
    private static Image shopButtonHover;
    private static Image[] menuImages;            // 菜单图片
    private static Image[] mainMenuImages;        // 主菜单图片
    private static Image[] anykeyImages;          // 任意键提示图片
    private static Image[] gameMenuImages;        // 游戏菜单图片
    private static Image taskIcon;                // 任务图标
    private static String[] helpLines;            // 帮助页文本行
    private static String[] aboutLines;           // 关于页文本行
    /**
     * Help paging, shared by the main-menu help page and the pause help page. Page p shows
     * helpLines[p*linesPerPage] up to linesPerPage lines on, and pageCount is the rounded-up page
     * total.
     */
    private int pageIndex;                        // 页面索引
    private int linesPerPage;                     // 每页行数
    /**
     * Left margin of the help text. The wrap width is screenWidth - 2*textX, which is 160 px at
     * the defaults.
     */
    private int textX;                            // 文本起始X坐标
    private int pageCount;                        // 页面总数
    private GameFlags gameFlags;
    /**
     * Starts at -1 so that the first increment in run gives 0, an even value. introStep then
     * advances on the first tick and on every second tick after that.
     */
    private static int scrollTick;                // 开场动画计时器
    /**
     * Index into the intro tables, and -1 before the first tick. paintIntro draws no lens frame
     * while it is negative.
     */
    private int introStep;                        // 开场步骤
    /**
     * introStep values at which each intro actor enters: entries 1 and 2 for the two planes, 3 to
     * 5 for the three enemies, and 6 for the single white flash frame.
     */
    private int[] introThresholds;                // 开场阈值数组
    /**
     * (x, y) pairs, one per introStep, giving the top-left of the lens image. The array length
     * divided by 2 is the number of intro steps; when introStep reaches it, run moves on to screen
     * 3.
     */
    private int[] introPositions;                 // 开场位置数组
    /**
     * Each of these tables holds (x, y, animation) triples, one per step after the actor's entry
     * threshold. The first triple creates the actor, and drawing stops once the triples run out.
     */
    private int[] introAnimA;                     // 开场动画A
    private int[] introAnimB;                     // 开场动画B
    private int[] introAnimC;                     // 开场动画C
    private int[] introAnimD;                     // 开场动画D
    private int[] introAnimE;                     // 开场动画E
    /**
     * Vertical motion of the press-any-key picture: each frame adds floatVel to floatY and then
     * subtracts gravity from floatVel, until floatVel reaches 0.
     */
    private static int floatY;                    // 浮动Y位置
    private static int floatVel;                  // 浮动速度
    private static int gravity;
    private static int startY;
    private static int spriteFrame;               // 精灵帧索引
    /**
     * Fade level of the intro text, 0..30, passed to GameUtil.gradientColor as the blend step. The
     * text is drawn only when the level is above 1.
     */
    private static int loadProgress;              // 开场文本淡入程度
    private static int introTextIndex;            // 开场文本索引
    /**
     * True while the current intro text fades down; at 0 the next text, introTextIndex, is wrapped
     * and fading up starts again.
     */
    private boolean textFading;                   // 文本淡出标记
    private int scrollX;                          // 滚动X偏移
    private int pulseCount;
    private static int blinkTick;                 // 闪烁计时器
    /**
     * Result of the last TouchControls.load call made from the mode menu.
     */
    private boolean saveLoaded;
    /**
     * Row of the state-7 list, 0..3. Confirming a row leads to state 8, 9, 10 or 18.
     */
    static int loadoutSelection;                  // 模式选择索引
    /**
     * Counts stage-clear frames and is capped at 10000. After 5 frames the clear screen is filled
     * black before the picture and score are drawn.
     */
    private static int fadeTimer;                 // 通关画面计时器
    private static int countedScore;              // 通关画面正在累加显示的分数
    private static int stageClearStep;            // 通关画面步数
    static int stageScore;                        // 通关画面的目标分数
    private static int finishFrame;               // 通关评价帧索引
    /**
     * Reset to 0 whenever a pause page opens. paintMenuBackground draws the overlay while the
     * value is below 5 and then pins it.
     */
    private static int stepCount;                 // 暂停菜单遮罩计时
    private short[][] frameRects;                 // 动画帧矩形数据
    private short[][] animSequences;              // 动画序列数据
    private int[] animIndices;                    // 动画索引
    private int animStep;                         // 动画步数
    private int musicSelection;                   // 音乐选择索引
    private int confirmSelection;                 // 确认选择索引
    /**
     * Cleared by hideNotify and set again by the left soft key or 5 in run. While it is false,
     * paint shows only the paused page and the play update does not run.
     */
    private boolean notPaused;
    /**
     * Vertical camera glide: updateCamera moves cameraTarget by cameraSpeed px per tick toward the
     * next band stop in cameraDirection (0 up, 1 down, -1 idle).
     */
    private boolean cameraMoving;                 // 摄像机移动标记
    private int cameraTarget;                     // 摄像机目标
    private int cameraDirection;                  // 摄像机方向
    private int cameraSpeed;                      // 摄像机速度
    /**
     * Frame stepping, toggled by holding 1 and 3 and pressing 5 during play. While it is on,
     * screen updates and repaints happen only on ticks where a new key was seen during play.
     */
    private boolean pauseToggle;                  // 单步调试开关
    private boolean pauseRequested;               // 单步请求标记
    /**
     * Next record of Door.doorStatus[stage] to place. spawnDoors consumes all remaining records in
     * one pass, and initStage resets the value.
     */
    private static int doorIndex;                 // 门数据索引
    /**
     * Ticks since the stage's clear condition started to hold. checkStageCompletion waits for 20.
     */
    private static int stageTimer;                // 关卡完成后的计时器
    /**
     * Dialog text left after the current segment. nextDialogSegment cuts segments off the front,
     * and an empty string means no segment is left.
     */
    private static String dialogText;             // 对话文本
    private static String dialogSegment;          // 对话文本片段
    /**
     * Lines per dialog page, set to 2 by drawDialogText.
     */
    private static int linesPerDialog;            // 每页行数
    private static int dialogPage;                // 对话页面索引
    /**
     * Typewriter position: dialogLines[dialogLineIndex] is shown up to dialogCharIndex characters.
     */
    private static int dialogLineIndex;           // 当前显示的对话文本索引
    private static int dialogCharIndex;           // 当前显示的字符索引
    /**
     * Set when the current page is fully typed. The next press of 5 then turns the page or fetches
     * the next segment.
     */
    private static boolean dialogPageEnd;         // 页结束标志
    /**
     * Number of lines in the wrapped segment. A value of 0 makes drawDialogText wrap dialogSegment
     * again, so resetting it starts a new segment.
     */
    private static int dialogLineCount;           // 总对话行数
    private static String[] dialogLines;          // 对话文本数组
    /**
     * Digit taken from the front of each segment (0 to 4 are recognised). It picks dialogImages[6
     * + dialogSpeaker] as the speaker picture.
     */
    private static int dialogSpeaker;             // 说话者类型
    /**
     * While set, the play state routes 5 to dialog paging instead of player input, and paintState
     * draws the dialog box.
     */
    static boolean dialogActive;                  // 对话启用标志
    static boolean endFlag;                       // 结束标志
    /**
     * Set from outside this class. paintState counts emptyNoticeTimer down once per frame while
     * the hint is visible.
     */
    static int emptyWeapon, emptyNoticeTimer;     // 用完弹药的武器, 提示剩余帧数
    /**
     * Per-frame box animation: steps 0..4 draw the opening frames dialogImages[0..4], steps 5..10
     * blink the speaker picture (shown on even steps), and steps 11..13 uncover the text panel a
     * third at a time. It stops at 13.
     */
    private static int dialogAnimStep;            // 对话框动画步数
    /**
     * True only on frames where the panel is fully open and the text is drawn. updateState accepts
     * dialog keys only then.
     */
    private static boolean dialogTyping;          // 动画完成，对话开始标志
    /**
     * Screen to load when the fade-out reaches full black. paint calls loadScreen with it and then
     * resets it to -1.
     */
    private static int pendingScreen;             // 待切换屏幕ID
    private static boolean fadeOut;               // 淡出标记
    private static boolean fadeIn;                // 淡入标记
    /**
     * Opacity of the black fade layer, 0..255, changing by 20 per frame.
     */
    private static int fadeAlpha;                 // 淡入淡出Alpha值
    /**
     * Translucent black overlay for the pause, fail and clear screens, built by createOverlay and
     * drawn by drawOverlay. enterState(0) frees it.
     */
    private static int[] fadeBuffer;              // 半透明遮罩像素缓冲
    /**
     * Sniper enemy records copied out of spawnData, recordSize ints each. specialEnemySpawned
     * marks the records already used, specialEnemyCount counts those left, and specialEnemyTimer
     * holds the ticks until the next enemy may appear.
     */
    private static int[] specialEnemyData;        // 特殊敌人数据
    private static int[] specialEnemySpawned;     // 特殊敌人已出生标记
    private static int specialEnemyCount;         // 特殊敌人数量
    private static int specialEnemyTimer;         // 出生间隔计时器
    /**
     * Crosshair centre in map pixels. It moves by snipeDx and snipeDy, each kept between -8 and 8,
     * and is held inside the viewport.
     */
    private static int snipeX;                    // 准星X位置
    private static int snipeY;                    // 准星Y位置
    /**
     * Size of the scope image menuImages[0], read in initStage.
     */
    private static int snipeW;                    // 准星尺寸
    private static int snipeH;                    // 准星尺寸
    private static int snipeDx;
    private static int snipeDy;
    /**
     * Requests one white frame after a shot; paintState clears it after drawing.
     */
    private static boolean snipeRedraw;           // 开枪闪白标记
    /**
     * Recoil: set to 6 by a shot. It lifts the scope by that many pixels and drops by one per
     * tick.
     */
    private static int snipeShake;                // 后坐力偏移Y

    static {
        Font.getFont(64, 0, 16);
        progressStep = 10;
        storyIndices = new short[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7};
        storyTexts = new String[]{"1941年10月28日：天气：阴冷。\n上级命令我团在天亮前拿下平安县城，为大部队前进扫除障碍，平安县守敌人数众多，而且配有重武器。此战艰难程度可想而知。战斗十分钟后打响，希望我们有好运气。", "1942年5月6日：天气：阳光明媚，很暖和。\n有情报说今天会有敌人的部队从这里经过，团长命令我连在这里伏击敌人，查明他们的来意。抗战以来我消灭了132个鬼子，今天这个记录又要被刷新了。", "1942年6月15日：天气，小雨。潮湿。\n日本鬼子什么事都干的出来，情报显示他们将在日后的战斗中使用化学毒剂。听说这东西闻上两口就能致命，我方已经发现了敌人的一支细菌部队，命令我团将其消灭。", "1942年7月4日：天气，多云。压的人喘不过气。\n这次行动我们要炸毁敌人的机场，当兵这么多年头一次执行这样的任务，心里有些紧张，也有些激动。机场的炮楼是个难过的坎，但我有信心炸掉它。", "1942年8月20日，天气：晴。\n日本特工携带一份重要的文件来到南京城。上级命令我独自前往南京，夺取这份秘密文件。这是我第一次去大城市，但遗憾的是我不能到处看看，我想大城市也和我们这一样吧。", "1942年9月10日，天气：阴。\n中央的特派员在行动中不幸被俘。上级指示：尽一切努力，救出特派员。特派员所在的牢房需要3把钥匙才能打开，此次行动很困难，而且这次又能遇上小井太郎。我不会再放过他", "1942年10月11日，天气干燥。\n日本的运输队，正在向敌军前线运送给养。上级命令：截下这批物资，并且炸毁敌人的火车头。战友们又有日本的牛肉罐头可以吃了，我争取再缴获一把好枪就更好了。", "1943年2月1日   天气：大雪。\n抗战快要结束了。鬼子马上就要被赶出中国。但鬼子还在做最后的反抗，这次的敌人是日本将军，石原这可能是我抗战以来见过的日本最高指挥官，我一定要击毙他。"};
        respawnTimer = 0;
        mapWidth = 0;
        sniperStages = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        scrollStep = 0;
        // Checkpoints per stage for the sniper loop; stage 14, the one sniper stage, has {0, 300}.
        scrollLimits = new int[][]{{0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 300}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}, {0, 1200}};
        activeSpawns = new int[5][5];
        enemyCount = 0;
        hudImages = new Image[12];
        dialogImages = new Image[10];
        winScrollStep = 1;
        endingText = "黑龙被消灭了，莱恩哈特和查尔斯回到了阿瑞特村，在接受阿瑞特村民热情的款待后他们决定在这里生活下去，但是一旦世界再次出现怪物的时候，他们会毫不犹豫地挺身而出。";
        finishImages = new Image[4];
        shopImages = new Image[16];
        spawnSlotsA = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        spawnSlotsB = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        logoImage = null;
        menuImages = new Image[8];
        mainMenuImages = new Image[13];
        anykeyImages = new Image[8];
        gameMenuImages = new Image[4];
        taskIcon = null;
        helpLines = null;
        aboutLines = null;
        scrollTick = -1;
        floatY = 0;
        floatVel = 0;
        gravity = 0;
        startY = 0;
        spriteFrame = 0;
        stageScore = 0;
        finishFrame = 0;
        stepCount = 0;
        stageTimer = 0;
        dialogLineIndex = 0;
        dialogCharIndex = 0;
        // Holds at most 20 wrapped lines per dialog segment. A longer segment throws while being
        // wrapped, and drawDialogText prints the error.
        dialogLines = new String[20];
        dialogSpeaker = -1;
        pendingScreen = -1;
        specialEnemyCount = 0;
        specialEnemyTimer = 0;
    }


    /**
     * Builds the canvas and starts play. Music is loaded, and GameFlags and Sprite receive this
     * canvas, before changeScreen(0) loads the logo. The game thread, started next, therefore
     * first paints the logo screen.
     */
    public Camera() {
        String[][] bonusLabels = {{"+  5   ", "+  8  ", "+  12", "+  21", "+  25", "+  30", "+  40", "+  49", "+  55"},
                {"+  3   ", "+  5  ", "+  8", "+  12", "+  16", "+  22", "+  28", "+  35", "+  41"}};
        rangeTable = new int[][]{{5, 8, 12, 21, 25, 30, 40, 49, 55}, {10, 20, 30, 40, 50, 60, 70, 80, 90}};
        scoreTable = new int[][]{{1000, 1300, 1700, 2400, 3100, 3800, 4600, 5200, 5800}, {800, 1100, 1400, 1900, 2400, 2800,
                        3200, 3600, 4000}};
        pageIndex = 0;
        linesPerPage = 0;
        textX = 40;
        introStep = -1;
        introThresholds = new int[]{20, 23, 34, 47, 62, 79, 95};
        introPositions = new int[]{85, 190, 80, 190, 75, 190, 70, 190, 65, 190, 70, 190, 75, 190, 80, 190, 85, 190, 90,
                190, 95, 190, 100, 190, 80, 190, 60, 190, 40, 190, 20, 190, 0, 190, -20, 190, -30, 190, -40, 190, -50,
                190, -40, 190, -30, 190, -20, 190, -10, 190, 0, 190, 10, 190, 20, 190, 30, 190, 40, 190, 50, 190, 60,
                190, 60, 190, 50, 190, 40, 190, 30, 190, 30, 190, 30, 190, 30, 190, 40, 190, 40, 190, 40, 190, 30, 190,
                20, 190, 10, 190, 0, 190, 0, 190, 10, 190, 20, 190, 30, 190, 40, 190, 50, 190, 60, 190, 70, 190, 80,
                190, 90, 190, 100, 190, 120, 190, 130, 190, 140, 190, 120, 190, 110, 190, 100, 190, 110, 190, 120, 190,
                130, 190, 140, 190, 150, 190, 160, 190, 170, 190, 180, 190, 170, 190, 160, 190, 150, 190, 140, 190, 130,
                190, 120, 190, 110, 190, 100, 190, 90, 190, 80, 190, 70, 190, 60, 190, 70, 190, 80, 190, 84, 190, 84,
                190, 84, 190, 84, 185, 84, 180, 84, 175, 84, 170, 84, 170, 84, 170, 84, 160, 84, 162, 84, 164, 84, 168,
                84, 170};
        introAnimA = new int[]{0, 247, 0, 15, 247, 0, 30, 247, 0, 45, 247, 0, 60, 247, 0, 75, 247, 0, 90, 247, 0, 105,
                247, 0};
        introAnimB = new int[]{45, 247, 0, 55, 247, 0, 65, 247, 0, 75, 247, 0, 85, 247, 0};
        introAnimC = new int[]{20, 247, 1, 33, 247, 1, 46, 247, 1, 59, 247, 1, 72, 247, 1, 85, 247, 1, 98, 247, 1, 111,
                247, 1, 124, 247, 1, 137, 247, 1, 150, 247, 1, 160, 247, 1};
        introAnimD = new int[]{130, 247, 1, 140, 247, 1, 150, 247, 1, 160, 247, 1, 170, 247, 1, 180, 247, 1, 190, 247, 1,
                200, 247, 1, 210, 247, 1, 220, 247, 1};
        introAnimE = new int[]{70, 247, 1, 70, 247, 1, 80, 247, 1, 90, 247, 1, 100, 247, 1, 110, 247, 1, 120, 247, 1,
                120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0, 120, 247, 0,
                120, 247, 0};
        pulseCount = 0;
        saveLoaded = true;
        // Sub-images of menuImages[2] as {x, y, width, height}.
        frameRects = new short[][]{{0, 0, 5, 16}, {5, 0, 12, 16}, {17, 0, 16, 16}};
        // Each row lists parts of 4 shorts: an id (printed only on error), a frameRects index plus
        // 1 (negative mirrors it), and x and y offsets. animIndices picks the row for each
        // animStep.
        animSequences = new short[][]{{0, 1, -2, -16}, {0, 2, -7, -16}, {0, 3, -8, -16}, {0, -2, -5, -16}};
        animIndices = new int[]{0, 1, 2, 3};
        animStep = 0;
        musicSelection = 0;
        confirmSelection = 0;
        notPaused = true;
        cameraTarget = 0;
        cameraDirection = -1;
        cameraSpeed = 8;
        sound.loadMusic();
        gameFlags = new GameFlags(this);
        Sprite.setScene(this);
        changeScreen(0);
        startThread();
        MissionManager.loadTaskData();
        setFullScreenMode(true);
    }

    /**
     * running stays true until the main menu's exit option clears it. run then leaves its loop and
     * quits the MIDlet.
     */
    private void startThread() {
        System.out.println("<start thread>");
        running = true;
        Thread gameThread = new Thread(this);
        gameThread.start();
    }


    // ========== 换屏控制 ==========

    public final void changeScreen(int targetScreen) {
        // Screens 2 to 5 fade out first, and paint loads them later. Screen 6 starts the
        // background Loader and shows the briefing screen 9. Other screens load at once.
        // Exceptions are printed, and the key state is still cleared.
        try {
            switch (targetScreen) {
                case 2:
                case 3:
                case 4:
                case 5:
                    // 先淡出，淡出结束后在 paint 中载入目标界面
                    pendingScreen = targetScreen;
                    fadeIn = false;
                    fadeOut = true;
                    fadeAlpha = 0;
                    break;

                case 6: // 加载界面
                    // A second request while the Loader is still running is dropped, so only one
                    // loader thread runs at a time.
                    if (!Loader.loading) { // 没有正在加载
                        Loader loader = new Loader(this);
                        Loader.loadScreenId = targetScreen;
                        Loader.loading = true;
                        new Thread(loader).start();
                        // Stops each track whose flag is set while the stage loads. loadScreen(6)
                        // later restarts the game track if its flag is set.
                        for (int i = 0; i < sound.playing.length; i++) {
                            if (sound.playing[i]) {
                                sound.stopSound(i, false);
                            }
                        }
                        screenId = 9;
                        // hintIndex picks one of GameUtil.tipTexts for paintBriefing to show
                        // during loading.
                        hintIndex = GameUtil.randomInt(GameUtil.tipTexts.length);
                        // Wrapped to screenWidth - 80 (160 px). storyIndices maps, for example,
                        // stage 7 to text 2. paintStory shows the lines during gameState 1.
                        storyLines = wrapText(storyTexts[storyIndices[stage]], gameFont, screenWidth - 80);
                    }
                    break;

                default:
                    loadScreen(targetScreen);
                    break;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        // Clears all key flags so that the key which caused the change does not act again on the
        // new screen.
        resetKeyState();
    }

    /**
     * Sets screenId and prepares that screen's resources. It is reached directly from
     * changeScreen, from paint at the end of a fade-out, and from run when loading ends.
     * lastTickTime is reset first, so the logo, intro text and story timers start fresh.
     */
    private static void loadScreen(int newScreen) {
        lastTickTime = System.currentTimeMillis();
        screenId = newScreen;
        switch (newScreen) {
            case 0:
                logoImage = GameUtil.loadImage("/logo1.png");
                return;

            case 1:
                try {
                    shopImage = GameUtil.loadImage("/shop.png");
                    shopButton = GameUtil.loadImage("/shop1.png");
                    shopButtonHover = GameUtil.loadImage("/shop2.png");
                } catch (Exception error) {
                    error.printStackTrace();
                }
                // menuImages entries are loaded once and kept; only null slots are read from
                // resources.
                for (int i = 0; i < menuImages.length; i++) {
                    if (menuImages[i] == null) {
                        menuImages[i] = GameUtil.loadImage(new StringBuffer().append("/other/").append(i).append(".png").toString());
                    }
                }
                loadMainMenuImages();
                loadAnykeyImages();
                lastTickTime = System.currentTimeMillis();
                // Loads the intro actors and the stage 9 map here, on the title screen, so that
                // the intro animation on screen 2 can start drawing straight away.
                initSprites();
                return;

            case 2:
                startFadeIn();
                return;

            case 3:
                startFadeIn();
                spriteFrame = 0;
                // The any-key picture starts with a speed taken from GameUtil.launchSpeed(10,
                // startY), where startY is 4/6 of the screen height (213 at 320). paint() then
                // subtracts gravity 10 per frame.
                startY = (screenHeight << 2) / 6;
                gravity = 10;
                floatVel = GameUtil.launchSpeed(10, startY);
                return;

            case 4:
                lastTickTime = System.currentTimeMillis();
                startFadeIn();
                // Wraps the current intro text at screenWidth - 40 px. run wraps the following
                // texts as each one fades out.
                introLines = wrapText(GameUtil.storyTexts[introTextIndex], gameFont, screenWidth - 40);
                return;

            case 5: // 主菜单界面
                startFadeIn();
                // Returning to the menu clears dialog, mission and gameState, and drops the zoom
                // pixel buffers used by the clear and fail screens.
                resetStageState();
                GameUtil.pixels = null;
                GameUtil.zoomedPixels = null;
                System.gc();
                loadMainMenuImages();
                // The menu track 0 restarts if it is enabled, and the game track 1 is stopped.
                if (sound.playing[0]) {
                    sound.playSound(0);
                }
                if (sound.playing[1]) {
                    sound.stopSound(1, false);
                    return;
                }
                break;

            case 6: // 游戏关卡
                GameUtil.pixels = null;
                GameUtil.zoomedPixels = null;
                // Resets the stage-clear counters so the next clear screen counts its score up
                // from 0.
                fadeTimer = 0;
                countedScore = 0;
                stageClearStep = 0;
                System.gc();
                if (sound.playing[0]) {
                    sound.stopSound(0, false);
                }
                if (sound.playing[1]) {
                    sound.playSound(1);
                }
                startFadeIn();
                // Reached from run after Loader.loading turns false. initStage sizes spawnedFlags
                // from Enemy.spawnData and places traps, slopes and buildings from the static
                // stage tables.
                initStage();
                break;

            default:
                break;
        }
    }


    // ========== 主菜单内次屏初始化 ==========

    public final void setSubScreen(int newSubScreen) {
        // Prepares a main-menu page and then stores subScreenId. menuSelection is reset for the
        // option list and for the mode menu, so both open at the first row.
        switch (newSubScreen) {
            case 0:
                menuSelection = 0;
                tutorialMode = false;
                break;

            case 4: // 游戏说明，分页显示
                pageIndex = 0;
                linesPerPage = 5;
                // Help text is wrapped to screenWidth - 2*textX, and pageCount rounds up. For
                // example, 12 lines give 12 % 5 = 2, so 12 / 5 + 1 = 3 pages, while 10 lines give
                // exactly 2.
                if ((helpLines = wrapText("在战火纷飞的抗战时期，有一名英勇的红军小战士，他凭借过人的机智与身手完成了一个又一个几乎不可能完成的任务。庆幸的是他用文字记录下了这惊心动魄的一幕幕，他的事迹才得以相传，深受后人敬仰。故事正是由这本战斗日记开始的。\n操作说明：\n行走：方向键\n开火：5键\n跳跃：0键\n手雷：#键\n蹲：下方向键\n向上开火：上方向键+5键\n菜单：左软键\n取消：右软键",
                        gameFont, screenWidth - (textX << 1))).length % linesPerPage == 0) {
                    pageCount = helpLines.length / linesPerPage;
                    break;
                }
                pageCount = helpLines.length / linesPerPage + 1;
                break;

            case 5: // 关于
                // About text is wrapped to screenWidth - 80; paintAbout draws it centred, one font
                // height per line.
                aboutLines = wrapText("游戏名称:抗战敢死队-绝地反击\n发行商:\n示例发行方\n开发商:示例开发方\n更多精彩游戏尽在示例平台\n网址：portal.example\n客服电话：4000000000", gameFont, screenWidth - 80);
                break;

            case 7:
                menuSelection = 0;
                break;

            default:
                break;
        }

        subScreenId = newSubScreen;
        resetKeyState();
    }


    // ========== 状态切换 ==========

    public static void changeState(int stateId) {
        // enterState prepares the target state before gameState changes, so the setup still sees
        // the old state.
        enterState(stateId);
        // Every state change also calls player.resetStats and clearAmmoIfNotOwned before the new
        // gameState is stored.
        player.resetStats();
        player.clearAmmoIfNotOwned();
        gameState = stateId;
        resetKeyState();
    }

    /**
     * Enters play state 0 the way changeState(0) does, but refills ammo between resetStats and
     * clearAmmoIfNotOwned. It is used by the pause menu's resume row and by loading a save, while
     * the right soft key in pause resumes through plain changeState(0).
     */
    public static void resetGame(int stateId) {
        enterState(0);
        player.resetStats();
        player.refillAmmo();
        player.clearAmmoIfNotOwned();
        gameState = 0;
        resetKeyState();
    }

    /**
     * Per-state setup, run before gameState changes. The overlay states 2, 4 and 6 build the
     * translucent black buffer that their paint code draws first.
     */
    private static void enterState(int targetState) {
        switch (targetState) {
            case 0: // 游戏关卡
                startFadeIn();
                if (!tutorialMode) {
                    // Saving happens on each entry to play, for example on resuming from pause or
                    // from the shop list.
                    TouchControls.save();
                }
                storyLines = null;
                fadeBuffer = null;
                System.gc();
                stepCount = 0;
                return;

            case 1:
                // State 1 is the briefing between missions. Health is refilled, and power and
                // stageScore are cleared. updateGame returns to play after 10 s, and a key press
                // leads to state 18.
                player.setBlood(player.getMaxBlood());
                player.setPower(0);
                stageScore = 0;
                finishFrame = 0;
                return;

            case 2: // 暂停画面
                createOverlay(screenWidth, screenHeight, 872415231);
                return;

            case 3: // 胜利画面
                lastTickTime = System.currentTimeMillis();
                // Ending text is wrapped to screenWidth - 20 and starts 20 px above the bottom.
                // winTextHeight counts two font heights per line plus three extra lines. For
                // example, 6 lines at a 16 px font give 32 * 9 = 288 px, which at one pixel per
                // tick takes at least 288 ticks.
                winLines = wrapText(endingText, gameFont, screenWidth - 20);
                winY = winStartY = screenHeight - 20;
                winTextHeight = (gameFont.getHeight() << 1) * (winLines.length + 3);
                try {
                    // winImage is loaded once and kept until clearWinImage drops it.
                    if (winImage == null) {
                        winImage = GameUtil.loadImage("/win/0.png");
                    }
                    return;
                } catch (Exception error) {
                    error.printStackTrace();
                    return;
                }

            case 4: // 失败画面
                createOverlay(screenWidth, screenHeight, 872415231);
                lastTickTime = System.currentTimeMillis();
                try {
                    if (failImage == null) {
                        failImage = GameUtil.loadImage("/fail/0.png");
                    }
                    // The fail picture is handed to GameUtil and the field is cleared, so it is
                    // read from resources again on the next failure. paintZoom then grows
                    // GameUtil's zoom size toward full screen.
                    GameUtil.setImage(failImage, 0, 0);
                    failImage = null;
                    return;
                } catch (Exception error) {
                    error.printStackTrace();
                    return;
                }

            case 6: // 关卡完成画面
                createOverlay(screenWidth, screenHeight, 872415231);
                try {
                    for (int i = 0; i < finishImages.length; i++) {
                        if (finishImages[i] == null) {
                            finishImages[i] = GameUtil.loadImage(new StringBuffer().append("/finish/").append(i).append(
                                    ".png").toString());
                        }
                    }

                    // The clear picture is handed to GameUtil with 1.5 times its width and height.
                    // paintClear then eases the zoom size back down toward the image size.
                    int imageWidth = finishImages[0].getWidth();
                    int imageHeight = finishImages[0].getHeight();
                    GameUtil.setImage(finishImages[0], imageWidth + (imageWidth >> 1), imageHeight + (imageHeight >> 1));
                    // finishFrame picks one of three 16 px rows of the rating strips
                    // finishImages[2] and finishImages[3].
                    finishFrame = GameUtil.randomInt(3);
                    GameUtil.randomInt(7);
                    return;
                } catch (Exception error) {
                    error.printStackTrace();
                    break;
                }

            default:
                break;
        }
    }

    /**
     * Prepares a pause page and then stores menuState. Page 1 loads the mission icon, and page 4
     * paginates the help text the same way as the main-menu help.
     */
    private void setMenuState(int newMenuState) {
        switch (newMenuState) {
            case 1:
                loadTaskIcon();
                break;

            case 4: // 说明页
                pageIndex = 0;
                linesPerPage = 5;
                if ((helpLines = wrapText("在战火纷飞的抗战时期，有一名英勇的红军小战士，他凭借过人的机智与身手完成了一个又一个几乎不可能完成的任务。庆幸的是他用文字记录下了这惊心动魄的一幕幕，他的事迹才得以相传，深受后人敬仰。故事正是由这本战斗日记开始的。\n操作说明：\n行走：方向键\n开火：5键\n跳跃：0键\n手雷：#键\n蹲：下方向键\n向上开火：上方向键+5键\n菜单：左软键\n取消：右软键",
                        gameFont, screenWidth - (textX << 1))).length % linesPerPage == 0) {
                    pageCount = helpLines.length / linesPerPage;
                    break;
                }
                pageCount = helpLines.length / linesPerPage + 1;
                break;

            default:
                break;
        }

        menuState = newMenuState;
        resetKeyState();
    }


    // ========== 开场动画 ==========

    private void paintIntro(Graphics g) {
        // Draws one intro frame: the stage 9 map shifted up 36 px, each actor that has reached its
        // entry step, a one-frame white flash, and a black frame leaving only the lens image
        // visible. The table values are read by introStep, which run advances every second tick.
        byte transitionOffset = 36;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.translate(0, -transitionOffset);
        background.draw(g);
        GameMap.drawCloseLayer(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        int pathStep;
        int recordSize;
        // An actor's first frame at its threshold only sets it up from triple 0. From the next
        // step on, positions come from triple pathStep, and drawing stops once pathStep runs past
        // the table.
        if (introStep >= introThresholds[1]) {
            pathStep = introStep - introThresholds[1];
            if (!planes[0].isActive()) {
                planes[0].setup(0, 0, introAnimA[pathStep * 3 + 2], introAnimA[pathStep * 3], introAnimA[pathStep * 3 + 1]);
                planes[0].direction = 1;
            } else if (pathStep < introAnimA.length / 3) {
                planes[0].posX = introAnimA[pathStep * 3];
                planes[0].posY = introAnimA[pathStep * 3 + 1];
                planes[0].draw(g);
            }
        }

        if (introStep >= introThresholds[2]) {
            pathStep = introStep - introThresholds[2];
            if (!planes[1].isActive()) {
                planes[1].setup(1, 1, introAnimB[pathStep * 3 + 2], introAnimB[pathStep * 3], introAnimB[pathStep * 3 + 1]);
                planes[1].direction = 1;
            } else if (pathStep < introAnimB.length / 3) {
                planes[1].posX = introAnimB[pathStep * 3];
                planes[1].posY = introAnimB[pathStep * 3 + 1];
                planes[1].draw(g);
            }
        }

        if (introStep >= introThresholds[3]) {
            pathStep = introStep - introThresholds[3];
            if (!enemies[0].isActive()) {
                // Enemy.spawnData here is the intro data installed by initSprites, 13 shorts per
                // record. This enemy takes record 1, the next one record 0, and the last one
                // record 2.
                recordSize = Enemy.recordSize;

                try {
                    enemies[0].spawn(0, Enemy.spawnData[recordSize * 1], introAnimC[pathStep * 3 + 2], introAnimC[pathStep * 3], introAnimC[pathStep * 3 + 1], Enemy.spawnData[recordSize * 1 + 6], Enemy.spawnData[recordSize * 1 + 7], Enemy.spawnData[recordSize * 1 + 8], Enemy.spawnData[recordSize * 1 + 9], Enemy.spawnData[recordSize * 1 + 10], Enemy.spawnData[recordSize * 1 + 11]);
                } catch (Exception error) {
                    error.printStackTrace();
                }
                enemies[0].direction = 1;
            } else if (pathStep < introAnimC.length / 3) {
                try {
                    enemies[0].posX = introAnimC[pathStep * 3];
                    enemies[0].posY = introAnimC[pathStep * 3 + 1];
                    // Enemy frames are stepped by hand. When a frame list ends, the animation from
                    // the current triple is set again and restarted, so an animation change in the
                    // table takes effect at the next wrap.
                    enemies[0].frame++;
                    if (enemies[0].frame >= enemies[0].frameData.length) {
                        enemies[0].setAnimation(introAnimC[pathStep * 3 + 2]);
                        enemies[0].frame = 0;
                    }

                    enemies[0].draw(g);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }

        if (introStep >= introThresholds[4]) {
            pathStep = introStep - introThresholds[4];
            if (!enemies[1].isActive()) {
                recordSize = Enemy.recordSize;

                try {
                    enemies[1].spawn(1, Enemy.spawnData[recordSize * 0], introAnimD[pathStep * 3 + 2], introAnimD[pathStep * 3], introAnimD[pathStep * 3 + 1], Enemy.spawnData[recordSize * 0 + 6], Enemy.spawnData[recordSize * 0 + 7], Enemy.spawnData[recordSize * 0 + 8], Enemy.spawnData[recordSize * 0 + 9], Enemy.spawnData[recordSize * 0 + 10], Enemy.spawnData[recordSize * 0 + 11]);
                } catch (Exception error) {
                    error.printStackTrace();
                }
                enemies[1].direction = 1;
            } else if (pathStep < introAnimD.length / 3) {
                try {
                    enemies[1].posX = introAnimD[pathStep * 3];
                    enemies[1].posY = introAnimD[pathStep * 3 + 1];
                    enemies[1].frame++;
                    if (enemies[1].frame >= enemies[1].frameData.length) {
                        enemies[1].setAnimation(introAnimD[pathStep * 3 + 2]);
                        enemies[1].frame = 0;
                    }

                    enemies[1].draw(g);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }

        if (introStep >= introThresholds[5]) {
            pathStep = introStep - introThresholds[5];
            if (!enemies[2].isActive()) {
                recordSize = Enemy.recordSize;

                try {
                    enemies[2].spawn(2, Enemy.spawnData[recordSize * 2], introAnimE[pathStep * 3 + 2], introAnimE[pathStep * 3], introAnimE[pathStep * 3 + 1], Enemy.spawnData[recordSize * 2 + 6], Enemy.spawnData[recordSize * 2 + 7], Enemy.spawnData[recordSize * 2 + 8], Enemy.spawnData[recordSize * 2 + 9], Enemy.spawnData[recordSize * 2 + 10], Enemy.spawnData[recordSize * 2 + 11]);
                } catch (Exception error) {
                    error.printStackTrace();
                }
                enemies[2].direction = 1;
            } else if (pathStep < introAnimE.length / 3) {
                try {
                    enemies[2].posX = introAnimE[pathStep * 3];
                    enemies[2].posY = introAnimE[pathStep * 3 + 1];
                    enemies[2].frame++;
                    if (enemies[2].frame >= enemies[2].frameData.length) {
                        enemies[2].setAnimation(introAnimE[pathStep * 3 + 2]);
                        enemies[2].frame = 0;
                    }

                    enemies[2].draw(g);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }

        // True only when introStep equals introThresholds[6] (95), which gives a single white
        // frame.
        if (introStep >= introThresholds[6] && introStep == introThresholds[6]) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        // The four black rectangles cover the areas above-left, right, below and left of the lens,
        // whose top-left corner is (introPositions[2*introStep], introPositions[2*introStep+1]);
        // step 0, for example, puts it at (85, 190).
        if (introStep >= 0) {
            // 只留出镜头框，其余涂黑
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, introPositions[introStep << 1] + menuImages[0].getWidth(), introPositions[(introStep << 1) + 1]);
            g.fillRect(introPositions[introStep << 1] + menuImages[0].getWidth(), 0, screenWidth - (introPositions[introStep << 1] + menuImages[0].getWidth()), introPositions[(introStep << 1) + 1] + menuImages[0].getHeight());
            g.fillRect(introPositions[introStep << 1], introPositions[(introStep << 1) + 1] + menuImages[0].getHeight(), screenWidth - introPositions[introStep << 1], screenHeight - (introPositions[(introStep << 1) + 1] + menuImages[0].getHeight()));
            g.fillRect(0, introPositions[(introStep << 1) + 1], introPositions[introStep << 1], screenHeight - introPositions[(introStep << 1) + 1]);
            g.drawImage(menuImages[0], introPositions[introStep << 1], introPositions[(introStep << 1) + 1], 20);
        }

        g.translate(0, transitionOffset);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setFont(gameFont);
        // Anchor 40 is BOTTOM|RIGHT. The label sits over the right soft key, which run uses to
        // skip to screen 3.
        g.drawString("\u8df3\u8fc7", screenWidth, screenHeight, 40);
    }

    /**
     * Prepares the intro scene: actor data, the stage 9 map, actor images, three 13-short enemy
     * records for the intro, and fresh enemy and plane objects. Load failures are printed, and the
     * pools are still filled.
     */
    private static void initSprites() {
        scrollTick = -1;
        short[] introSpawnData = new short[]{1, 3, 1, 1, 300, 245, 1, 1, -1, -1, 0, 10, 300, 5, 3, 1, 1, 350,
                245, 1, 1, -1, -1, 2, 10, 300, 6, 3, 1, 1, 950, 200, 1, 1000, -1, 0, 5, 10, 800};
        stage = 9; // 设置关卡

        try {
            Actor.loadActorData();
            // recordSize becomes 39 / 3 = 13 shorts. Field 12 of a record is the trigger x that
            // the spawn code compares with the camera's right edge.
            Enemy.recordSize = introSpawnData.length / 3;
            Enemy.spawnData = introSpawnData;
            GameMap.loadMap(stage);
            Actor.loadActorImages();
            Npc.loadActorImages();
        } catch (Exception error) {
            error.printStackTrace();
        }

        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }

        for (int i = 0; i < planes.length; i++) {
            planes[i] = new Npc();
        }
    }


    // ========== 加载状态 ==========

    private void paintBriefing(Graphics g) {
        // Loading screen: a title, a random tip, and a row of animated figures 19 px apart whose
        // count grows with progressValue. The width is screenWidth * progressValue / 200: at 100
        // it is 240 * 1000 / 200 * 100 / 1000 = 120 px, so 120 / 19 = 6 figures.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(gameFont);
        g.setColor(16711680);
        g.drawString("战斗提示", screenWidth >> 1, 30, 17);
        g.setColor(16777215);
        g.drawString(GameUtil.tipTexts[hintIndex], screenWidth >> 1, screenHeight >> 1, 17);
        int progressWidth = screenWidth * 1000 / 200 * progressValue / 1000;
        advanceAnim();
        int dots = progressWidth / 19;

        for (int i = 0; i < dots; i++) {
            drawPictures(g, 14 + i * 19, screenHeight - 20);
        }
    }

    /**
     * Handles input for the current gameState once per tick. run calls it while screen 6 is shown
     * and no fade is running; updateGame, called later in the same tick, then moves the world.
     */
    private void updateState() {
        switch (gameState) {
            case 0: // 游戏关卡
                // Sniper stage: held direction keys accelerate the crosshair by 1 px per tick up
                // to 8 px. Reversing direction first zeroes the speed, and releasing the keys
                // stops the crosshair at once.
                if (sniperStages[stage] == 1 && !dialogActive) { // 狙击关卡，移动准星
                    if (isKeyHeld(4) || isKeyHeld(4)) {
                        if (snipeDx > 0) {
                            snipeDx = 0;
                        }

                        if (Math.abs(snipeDx) < 8) {
                            snipeDx--;
                        }
                    } else if (isKeyHeld(8) || isKeyHeld(8)) {
                        if (snipeDx < 0) {
                            snipeDx = 0;
                        }

                        if (Math.abs(snipeDx) < 8) {
                            snipeDx++;
                        }
                    } else {
                        snipeDx = 0;
                    }

                    if (isKeyHeld(1) || isKeyHeld(1)) {
                        if (snipeDy > 0) {
                            snipeDy = 0;
                        }

                        if (Math.abs(snipeDy) < 8) {
                            snipeDy--;
                        }
                    } else if (isKeyHeld(2) || isKeyHeld(2)) {
                        if (snipeDy < 0) {
                            snipeDy = 0;
                        }

                        if (Math.abs(snipeDy) < 8) {
                            snipeDy++;
                        }
                    } else {
                        snipeDy = 0;
                    }

                    // A shot tests every active enemy's body box with strict bounds. An enemy that
                    // is hit gets a six-int collision box whose [3] is 10 before triggerHit. The
                    // white flash and the 6 px recoil follow whether or not anything was hit.
                    if (wasPressed(16)) { // 开枪
                        for (int i = 0; i < enemies.length; i++) {
                            Enemy enemy;
                            if ((enemy = enemies[i]).isActive()) {
                                int[] box = enemy.getBodyBox();
                                if (snipeX > box[0] && snipeX < box[0] + box[2] && snipeY > box[1] && snipeY < box[1] + box[3]) {
                                    (box = new int[6])[0] = 0;
                                    box[1] = 0;
                                    box[2] = 0;
                                    box[3] = 10;
                                    box[4] = 0;
                                    box[5] = 0;
                                    enemy.setCollisionBox(box);
                                    enemy.triggerHit();
                                }
                            }
                        }

                        snipeRedraw = true;
                        snipeShake = 6;
                    }

                    snipeX += snipeDx;
                    snipeY += snipeDy;
                } else if (dialogActive && !player.hitPending && !player.deathPending) {
                    if (wasPressed(16) && (dialogTyping && dialogActive)) {
                        // A finished page either turns to the next page or, on the segment's last
                        // line, fetches the next segment. An empty dialogText closes the dialog
                        // instead.
                        if (dialogPageEnd) {
                            if (dialogLineCount != -1 && dialogPage < dialogLineCount / linesPerDialog) {
                                dialogPage++;
                                dialogPageEnd = false;
                            }

                            if (dialogLineIndex == dialogLineCount - 1) {
                                if (dialogText.equals("")) {
                                    dialogActive = false;
                                } else if (Integer.parseInt((dialogSegment = nextDialogSegment()).substring(0, 1)) == 0) {
                                    dialogSpeaker = 0;
                                    dialogSegment = dialogSegment.substring(1);
                                } else if (Integer.parseInt(dialogSegment.substring(0, 1)) == 1) {
                                    dialogSpeaker = 1;
                                    dialogSegment = dialogSegment.substring(1);
                                } else if (Integer.parseInt(dialogSegment.substring(0, 1)) == 2) {
                                    dialogSpeaker = 2;
                                    dialogSegment = dialogSegment.substring(1);
                                } else if (Integer.parseInt(dialogSegment.substring(0, 1)) == 3) {
                                    dialogSpeaker = 3;
                                    dialogSegment = dialogSegment.substring(1);
                                } else if (Integer.parseInt(dialogSegment.substring(0, 1)) == 4) {
                                    dialogSpeaker = 4;
                                    dialogSegment = dialogSegment.substring(1);
                                }

                                // Clearing dialogLineCount makes drawDialogText wrap the new
                                // segment on the next frame.
                                linesPerDialog = 0;
                                dialogPage = 0;
                                dialogLineIndex = 0;
                                dialogCharIndex = 0;
                                dialogPageEnd = false;
                                dialogLineCount = 0;
                                dialogLines = null;
                                dialogLines = new String[20];
                                System.gc();
                            }
                        } else {
                            // 直接显示本页全部文字
                            if (dialogLineCount <= linesPerDialog * (dialogPage + 1)) {
                                // This jumps to the page's last line, or to the segment's last
                                // line if the page is shorter. With 2 lines per page, 5 lines and
                                // page 1, it gives index 3, shown in full.
                                dialogLineIndex = dialogLineCount - 1;
                            } else {
                                dialogLineIndex = (dialogPage + 1) * linesPerDialog - 1;
                            }

                            dialogCharIndex = dialogLines[dialogLineIndex].length();
                        }
                    }
                } else if (player.hitPending) {
                    // A pending hit or death recovery replaces player input for this tick.
                    player.endHitStun();
                } else if (player.deathPending) {
                    player.onRecover();
                } else {
                    player.handleInput();
                }

                // Checked after the branch above, so the left soft key opens the pause menu and
                // the right soft key opens the shop list from every play mode, sniper and dialog
                // included.
                if (wasPressed(4096)) {
                    changeState(2);
                    setMenuState(0);
                    break;
                }
                if (wasPressed(8192)) {
                    changeState(7);
                }
                return;

            case 1:
                // Story state: any new key goes to state 18 without consuming the press.
                // updateGame also returns to play after 10 s.
                if (hasNewKey()) {
                    changeState(18);
                }
                return;

            case 2: // 暂停
                switch (menuState) {
                    case 0: // 暂停主菜单
                        // The selection moves between rows 0..3 without wrapping; 5 or the left
                        // soft key activates the row.
                        if (wasPressed(1)) {
                            menuSelection = clampStep(menuSelection, 0, 3, 1);
                        } else if (wasPressed(2)) {
                            menuSelection = clampStep(menuSelection, 0, 3, 2);
                        } else if (wasPressed(16) || wasPressed(4096)) {
                            switch (menuSelection) {
                                case 0:
                                    // Resume goes through resetGame, which refills ammo.
                                    resetGame(0);
                                    break;

                                case 1: // 游戏说明
                                    stepCount = 0;
                                    setMenuState(4);
                                    break;

                                case 2: // 游戏设置
                                    stepCount = 0;
                                    setMenuState(3);
                                    break;

                                case 3: // 返回主菜单
                                    stepCount = 0;
                                    setMenuState(6);
                                    break;

                                default:
                                    break;
                            }
                        } else if (wasPressed(8192)) {
                            changeState(0);
                        }
                        break;

                    case 1:
                        if (wasPressed(8192)) {
                            setMenuState(0);
                        }
                        break;

                    case 3: // 音乐
                        if (wasPressed(1)) {
                            musicSelection = wrapDecrement(musicSelection, 2);
                        } else if (wasPressed(2)) {
                            musicSelection = wrapIncrement(musicSelection, 2);
                        } else if (wasPressed(4)) {
                            // Left and right both flip the highlighted track's flag. Only the game
                            // track (1) starts or stops here; the menu track's flag takes effect
                            // when the menu screen loads.
                            sound.playing[musicSelection] = !sound.playing[musicSelection];
                            if (musicSelection == 1) {
                                if (sound.playing[musicSelection]) {
                                    sound.playSound(musicSelection);
                                } else {
                                    sound.stopSound(musicSelection, false);
                                }
                            }
                        } else if (wasPressed(8)) {
                            sound.playing[musicSelection] = !sound.playing[musicSelection];
                            if (musicSelection == 1) {
                                if (sound.playing[musicSelection]) {
                                    sound.playSound(musicSelection);
                                } else {
                                    sound.stopSound(musicSelection, false);
                                }
                            }
                        } else if (wasPressed(8192)) {
                            setMenuState(0);
                        }
                        break;

                    case 4: // 游戏说明
                        if (wasPressed(1)) {
                            if (pageIndex != 0) {
                                pageIndex--;
                            } else {
                                pageIndex = 0;
                            }
                        } else if (wasPressed(2)) {
                            if (pageIndex != pageCount - 1) {
                                pageIndex++;
                            } else {
                                pageIndex = pageCount - 1;
                            }
                        } else if (wasPressed(8192)) {
                            setMenuState(0);
                        }
                        break;

                    case 6: // 返回主菜单确认
                        if (wasPressed(1)) {
                            confirmSelection = clampStep(confirmSelection, 0, 1, 1);
                        } else if (wasPressed(2)) {
                            confirmSelection = clampStep(confirmSelection, 0, 1, 2);
                        } else if (wasPressed(16) || wasPressed(4096)) {
                            // Row 0 (yes) clears stage state and fades to the main menu; row 1
                            // returns to the pause list.
                            if (confirmSelection == 0) {
                                resetStageState();
                                setSubScreen(0);
                                changeScreen(5);
                            } else {
                                setMenuState(0);
                            }
                        } else if (wasPressed(8192)) {
                            setMenuState(0);
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 3: // 胜利画面
                // The right soft key leaves the victory scroll early, and clearWinImage drops the
                // text and picture.
                if (wasPressed(8192)) {
                    changeScreen(5);
                    setSubScreen(0);
                    clearWinImage();
                }
                return;

            case 4:
                handleFinish();
                return;

            case 6:
                handleStageClear();
                return;

            case 7:
                // Shop list: rows 0..3 lead to states 8, 9, 10 and 18, and the right soft key
                // returns to play.
                if (wasPressed(1)) {
                    loadoutSelection = clampStep(loadoutSelection, 0, 3, 1);
                } else if (wasPressed(2)) {
                    loadoutSelection = clampStep(loadoutSelection, 0, 3, 2);
                } else if (wasPressed(16) || wasPressed(4096)) {
                    switch (loadoutSelection) {
                        case 0:
                            changeState(8);
                            break;

                        case 1:
                            changeState(9);
                            break;

                        case 2:
                            changeState(10);
                            break;

                        case 3:
                            changeState(18);
                            break;

                        default:
                            break;
                    }
                } else if (wasPressed(8192)) {
                    changeState(0);
                }
                return;

            case 8:
            case 9:
            case 10:
            case 11:
                // States 8 to 19 pass their input to GameFlags.
                gameFlags.updateIntro();
                return;

            case 12:
                gameFlags.updateRecords();
                return;

            case 13:
                gameFlags.updateRevive();
                break;

            case 15:
                gameFlags.updateSettings();
                return;

            case 16:
                gameFlags.updateRank();
                return;

            case 17:
                gameFlags.updateModeSwitch();
                return;

            case 18:
                gameFlags.updateNotice();
                return;

            case 19:
                gameFlags.updateExit();
                return;

            default:
                break;
        }
    }

    /**
     * Advances the world for one tick while screen 6 is shown and not paused. During a fade-out
     * the play state stands still.
     */
    private void updateGame() {
        switch (gameState) {
            case 0: // 游戏关卡
                if (!fadeOut) {
                    // Sniper loop. There is no player update; enemies come one at a time from
                    // prepareSniper, and the camera follows the crosshair's scroll checkpoints
                    // rather than the player.
                    if (stage == 14) { // 狙击关卡
                        prepareSniper();
                        GameLogic.update(this);
                        GameMap.tickFrame();

                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].isActive()) {
                                enemies[i].update();
                            }
                        }

                        enemyCount = countEnemies();
                        Actor.updateView();

                        int newCameraX = cameraX;
                        int newCameraY = cameraY;
                        // With no special enemy left to place and none alive, the camera pans
                        // right 4 px per tick up to the map's end and carries the crosshair along.
                        if (specialEnemyCount <= 0 && enemyCount <= 0) { // 最后一波结束
                            if (newCameraX < GameMap.getMapWidth() - viewWidth) {
                                newCameraX += 4;
                                snipeX += 4;
                            }
                            mapWidth = GameMap.getMapWidth();
                            respawnTimer = 0;
                        } else if (scrollStep != scrollLimits[stage].length - 1) { // 未到最后一个滚动点
                            if (snipeX < scrollLimits[stage][scrollStep]) {
                                mapWidth = scrollLimits[stage][scrollStep];
                            } else {
                                scrollStep++;
                            }
                        } else {
                            mapWidth = GameMap.getMapWidth();
                        }

                        // The camera is clamped twice: first to the scrollable width, then to the
                        // whole map.
                        if (newCameraX <= 0) {
                            newCameraX = 0;
                        } else if (newCameraX >= mapWidth - viewWidth) {
                            newCameraX = mapWidth - viewWidth;
                        }

                        if (newCameraY <= 0) {
                            newCameraY = 0;
                        } else if (newCameraY >= GameMap.getMapHeight() - viewHeight) {
                            newCameraY = GameMap.getMapHeight() - viewHeight;
                        }

                        cameraX = newCameraX;
                        cameraY = newCameraY;
                        if (cameraX < 0) {
                            cameraX = 0;
                        } else if (cameraX + viewWidth > GameMap.getMapWidth()) {
                            cameraX = GameMap.getMapWidth() - viewWidth;
                        }

                        if (cameraY < 0) {
                            cameraY = 0;
                        } else if (cameraY + viewHeight > GameMap.getMapWidth()) {
                            cameraY = GameMap.getMapHeight() - viewHeight;
                        }

                        if (snipeShake > 0) {
                            snipeShake--;
                        }

                        // 准星不能移出视口
                        if (snipeX - cameraX < 0) {
                            snipeX = cameraX;
                        } else if (snipeX - cameraX > viewWidth) {
                            snipeX = viewWidth + cameraX;
                        }

                        if (snipeY - cameraY < 0) {
                            snipeY = cameraY;
                        } else if (snipeY - cameraY > viewHeight) {
                            snipeY = viewHeight + cameraY;
                        }

                        checkStageCompletion();

                        // Because this loop has no player.update, health at 0 is passed to the
                        // player here as applyState(2).
                        if (player.blood <= 0) {
                            player.applyState(2);
                        }

                        checkGameOver();
                    } else {
                        try {
                            // Spawn queueing, while the current mission is not finished (state 2).
                            // Each record whose trigger x (field 12) is within the camera's right
                            // edge plus |cameraDelta|, that is not yet queued and not in any row,
                            // takes the first idle row. If no row is idle, the record stays
                            // unflagged and is tried again next tick.
                            if (MissionManager.missionStates[MissionManager.getCurrentMission()] != 2) {
                                spawnLoop:
                                for (int targetSpawn = 0; targetSpawn < Enemy.spawnData.length / Enemy.recordSize; targetSpawn++) {
                                    if (cameraX + viewWidth + Math.abs(cameraDelta) >= Enemy.spawnData[targetSpawn * Enemy.recordSize + 12] && spawnedFlags[targetSpawn] == 0) {
                                        for (int l = 0; l < activeSpawns.length; l++) {
                                            if (activeSpawns[l][3] == targetSpawn) {
                                                continue spawnLoop;
                                            }
                                        }

                                        for (int l = 0; l < activeSpawns.length; l++) {
                                            if (activeSpawns[l][0] == -1) {
                                                spawnedFlags[targetSpawn] = 1;
                                                activeSpawns[l][3] = targetSpawn;
                                                activeSpawns[l][1] = Enemy.spawnData[targetSpawn * Enemy.recordSize + 2];
                                                activeSpawns[l][2] = Enemy.spawnData[targetSpawn * Enemy.recordSize + 3];
                                                activeSpawns[l][0] = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            for (int targetSpawn = 0; targetSpawn < activeSpawns.length; targetSpawn++) {
                                if (activeSpawns[targetSpawn][0] == 0) {
                                    // Kind 1 spawns one enemy at a time until its count is used
                                    // up, waiting for the previous enemy to leave. Kind 2 keeps
                                    // replacing its enemy and ends only through stopSpawns. For
                                    // example, kind 1 with count 3 puts three enemies out in turn,
                                    // and clearSpawn frees the row on the next tick that finds the
                                    // count at 0.
                                    switch (activeSpawns[targetSpawn][1]) {
                                        case 1: // 限定数量的出生点
                                            if (activeSpawns[targetSpawn][2] > 0) {
                                                if (activeSpawns[targetSpawn][4] < 0) {
                                                    int enemyId;
                                                    // A full enemy pool leaves the row waiting, and it
                                                    // retries on the next tick.
                                                    if ((enemyId = findFreeSlot(enemies)) >= 0) {
                                                        activeSpawns[targetSpawn][4] = enemyId;
                                                        spawnEnemy(enemyId, activeSpawns[targetSpawn][3]);
                                                        activeSpawns[targetSpawn][2]--;
                                                    }
                                                } else if (!enemies[activeSpawns[targetSpawn][4]].isActive()) {
                                                    int enemyId = findFreeSlot(enemies);
                                                    System.out.println(new StringBuffer().append("++++enemy_id:").append(enemyId).toString());
                                                    if (enemyId >= 0) {
                                                        activeSpawns[targetSpawn][4] = enemyId;
                                                        spawnEnemy(enemyId, activeSpawns[targetSpawn][3]);
                                                        activeSpawns[targetSpawn][2]--;
                                                    }
                                                }
                                            } else {
                                                clearSpawn(targetSpawn);
                                            }
                                            break;

                                        case 2: // 无限出生点
                                            if (activeSpawns[targetSpawn][4] < 0) {
                                                int enemyId;
                                                if ((enemyId = findFreeSlot(enemies)) >= 0) {
                                                    activeSpawns[targetSpawn][4] = enemyId;
                                                    spawnEnemy(enemyId, activeSpawns[targetSpawn][3]);
                                                    // Only the first enemy of an endless row decrements
                                                    // its count.
                                                    activeSpawns[targetSpawn][2]--;
                                                }
                                            } else if (!enemies[activeSpawns[targetSpawn][4]].isActive()) {
                                                int enemyId;
                                                if ((enemyId = findFreeSlot(enemies)) >= 0) {
                                                    activeSpawns[targetSpawn][4] = enemyId;
                                                    spawnEnemy(enemyId, activeSpawns[targetSpawn][3]);
                                                }
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        } catch (Exception error) {
                            error.printStackTrace();
                        }

                        // Order within a tick: world logic, mission, map animation, player, then
                        // enemies, planes, mines, traps and turrets. The camera moves after
                        // everything else has moved.
                        GameLogic.update(this);
                        // Starts the current mission once its start condition holds, and counts
                        // the seconds of a WAIT end condition.
                        if (!tutorialMode) {
                            mission.advanceMission();
                        }
                        GameMap.tickFrame();
                        player.update();

                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].isActive()) {
                                enemies[i].update();
                            }
                        }

                        for (int i = 0; i < planes.length; i++) {
                            if (planes[i].isActive()) {
                                planes[i].update();
                            }
                        }

                        for (int i = 0; i < mines.length; i++) {
                            if (mines[i].isActive()) {
                                mines[i].update();
                            }
                        }

                        for (int i = 0; i < traps.length; i++) {
                            if (traps[i].isActive()) {
                                traps[i].update();
                            }
                        }

                        for (int i = 0; i < turrets.length; i++) {
                            if (turrets[i].isActive()) {
                                turrets[i].update();
                            }
                        }

                        enemyCount = countEnemies();
                        Actor.updateView();

                        int moveX = player.moveX;
                        int newCameraX = cameraX;
                        int newCameraY = cameraY;

                        cameraDelta = 0;
                        if (enemyCount <= 0 && !hasPendingSpawn()) {
                            respawnTimer = 0;
                        }

                        mapWidth = GameMap.getMapWidth();

                        // Vertical follow: the camera starts a glide when posY - height comes
                        // within 10 px of the view top, or posY within 10 px of the view bottom.
                        if (player.posY - player.height - cameraY < 10) {
                            startCameraMove(0, cameraY);
                        } else if (cameraY + viewHeight - player.posY < 10) {
                            startCameraMove(1, cameraY);
                        }

                        if (cameraMoving) {
                            newCameraY = updateCamera();
                        }

                        // Horizontal follow. While moving, the camera shifts by moveX once the
                        // player is past the view centre. When the player is still, the camera
                        // slides 4 px per tick: for direction 0 until the player is at least 140
                        // px ((224 >> 3) * 5) from the view's left edge, otherwise until at least
                        // 140 px from its right edge.
                        if (!player.isStill()) {
                            if (player.direction == 0) {
                                if (player.posX - cameraX < viewWidth >> 1) {
                                    cameraDelta = moveX;
                                    newCameraX = cameraX + moveX;
                                }
                            } else if (cameraX + viewWidth - player.posX < viewWidth >> 1) {
                                cameraDelta = moveX;
                                newCameraX = cameraX + moveX;
                            }
                        } else if (player.direction == 0) {
                            if (player.posX - cameraX < (viewWidth >> 3) * 5) {
                                cameraDelta = -4;
                                newCameraX = cameraX - 4;
                            }
                        } else if (cameraX + viewWidth - player.posX < (viewWidth >> 3) * 5) {
                            cameraDelta = 4;
                            newCameraX = cameraX + 4;
                        }

                        // Hitting a map edge zeroes cameraDelta, so the spawn look-ahead does not
                        // grow at the edge.
                        if (newCameraX <= 0) {
                            newCameraX = 0;
                            cameraDelta = 0;
                        } else if (newCameraX >= mapWidth - viewWidth) {
                            newCameraX = mapWidth - viewWidth;
                            cameraDelta = 0;
                        }

                        if (newCameraY <= 0) {
                            newCameraY = 0;
                        } else if (newCameraY >= GameMap.getMapHeight() - viewHeight) {
                            newCameraY = GameMap.getMapHeight() - viewHeight;
                        }

                        cameraX = newCameraX;
                        cameraY = newCameraY;

                        if (cameraX < 0) {
                            cameraX = 0;
                            cameraDelta = 0;
                        } else if (cameraX + viewWidth > GameMap.getMapWidth()) {
                            cameraX = GameMap.getMapWidth() - viewWidth;
                            cameraDelta = 0;
                        }

                        if (cameraY < 0) {
                            cameraY = 0;
                        } else if (cameraY + viewHeight > GameMap.getMapWidth()) {
                            cameraY = GameMap.getMapHeight() - viewHeight;
                        }

                        // Doors appear once the view reaches the map's end. An open door leads to
                        // state 15 while GameFlags.unlocked is false, and otherwise to the
                        // mission's next stage.
                        spawnDoors();
                        checkStageCompletion();

                        for (int i = 0; i < doors.length; i++) {
                            if (doors[i].isOpen()) {
                                System.out.println("collided door");
                                if (!GameFlags.unlocked) {
                                    changeState(15);
                                } else if (GameFlags.unlocked) {
                                    onStageEvent(0);
                                    doors[i].reset();
                                }

                                doors[i].reset();
                            }
                        }
                    }

                    // Shake: for 4 ticks cameraY is offset by shakeOffset, with the sign flipping
                    // each tick, and then restored. With offset 3 the camera sits at base+3, base,
                    // base+3, base, then base. The offset is added to cameraY as already moved
                    // this tick.
                    if (shaking) {
                        if (shakeTicks > 0) {
                            shakeTicks--;
                            cameraY += shakeOffset;
                            shakeOffset = -shakeOffset;
                        } else {
                            shaking = false;
                            cameraY = shakeBaseY;
                        }
                    }

                    checkGameOver();
                    return;
                }
                break;

            case 1:
                // The briefing story moves on to play by itself after 10 s.
                if (System.currentTimeMillis() - lastTickTime >= 10000L) {
                    changeState(0);
                    mission.resetGoods();
                }
                return;

            case 2:
                return;

            case 3: // 胜利画面文字滚动
                winY -= winScrollStep;
                // Victory text scrolls up 1 px per tick. It returns to the main menu once the
                // whole text height has scrolled by and at least 10 s have passed; the fade it
                // starts is not restarted on the following ticks.
                if (!fadeOut && winStartY - winY >= winTextHeight && System.currentTimeMillis() - lastTickTime > 10000L) {
                    changeScreen(5);
                    setSubScreen(0);
                    clearWinImage();
                }
                break;

            case 7:
                return;

            default:
                break;
        }
    }

    /**
     * Draws the current gameState. Play draws the map, sprites and front layer inside the
     * playfield offset (9, 36), then the sniper scope, then the HUD and dialog box in screen
     * coordinates. A RuntimeException ends only this frame's play drawing.
     */
    private void paintState(Graphics g2) {
        switch (gameState) {
            case 0: // 游戏关卡
                try {
                    Graphics g = g2;
                    g2.translate(9, 36);
                    background.draw(g2);
                    paintSprites(g2);
                    GameMap.drawCloseLayer(g2);
                    if (sniperStages[stage] == 1) { // 狙击关卡，准星外涂黑
                        // The scope is centred on the crosshair and lifted by the recoil.
                        int scopeX = snipeX - (snipeW >> 1);
                        int scopeY = snipeY - (snipeH >> 1) - snipeShake;

                        g.setClip(0, 0, viewWidth, viewHeight);
                        if (snipeRedraw) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, viewWidth, viewHeight);
                            snipeRedraw = false;
                        }

                        g.setColor(0);
                        if (player.isStruck()) {
                            g.setColor(16711680);
                        }

                        // Four rectangles blacken everything outside the scope image, or redden it
                        // once the player is struck. The same framing is used by the intro lens.
                        g.fillRect(0, 0, scopeX - cameraX + snipeW, scopeY - cameraY);
                        g.fillRect(scopeX - cameraX + snipeW, 0, viewWidth - (scopeX - cameraX + snipeW), scopeY - cameraY + snipeH);
                        g.fillRect(scopeX - cameraX, scopeY - cameraY + snipeH, viewWidth - (scopeX - cameraX), viewHeight - (scopeY - cameraY + snipeH));
                        g.fillRect(0, scopeY - cameraY, scopeX - cameraX, viewHeight - (scopeY - cameraY));
                        g.drawImage(menuImages[0], scopeX - cameraX, scopeY - cameraY, 20);
                    }

                    g.translate(-9, -36);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(hudImages[0], 0, 0, 20);
                    if (player.isStruck()) {
                        g.setColor(16711680);
                        g.drawRect(20, 11, 76, 19);
                        g.setColor(16711680);
                        g.drawRect(167, 287, 32, 20);
                        g.setColor(16711680);
                        g.drawRect(118, 287, 32, 20);
                        g.setColor(16711680);
                        g.drawRect(39, 287, 64, 20);
                    }

                    Image heartImage = hudImages[1];
                    // Hearts: perHeart is a ninth of max blood. For example, max 90 and blood 45
                    // give 45 / 10 = 4 hearts, capped at 9. getMaxBlood must be at least 9, or the
                    // division throws and the rest of the HUD is skipped that frame.
                    int perHeart = player.getMaxBlood() / 9;
                    int bloodHearts = player.getBlood() / perHeart;
                    if (bloodHearts > 9) {
                        bloodHearts = 9;
                    }

                    // Hearts are drawn in two clipped passes: the first through a 20 px window at
                    // x 43, the second from x 58 for the hearts after the third.
                    g.setClip(43, 23, 20, 6);

                    int i;
                    for (i = 0; i < bloodHearts; i++) {
                        g.drawImage(heartImage, 43 + i * 5, 14, 20);
                    }

                    if (bloodHearts >= 3) {
                        g.setClip(58, 14, 35, 15);
                        for (i = 0; i < bloodHearts - 3; i++) {
                            g.drawImage(heartImage, 58 + i * 5, 14, 20);
                        }
                    }

                    Image digitStrip = hudImages[7];
                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameUtil.drawDigits(g, new StringBuffer().append("").append(lives).toString(), 4, 7, 53, 14, digitStrip);

                    Image weaponIcons = hudImages[8];
                    // Weapon icon from a strip of 25 px cells: column 75 when isGrounded is true,
                    // and otherwise column 0, 25 or 50 for counter 0..2.
                    if (player.isGrounded()) {
                        GameUtil.drawTransformed(g, 75, 0, 25, 24, 206, 286, 0, weaponIcons);
                    } else {
                        switch (player.counter) {
                            case 0:
                                GameUtil.drawTransformed(g, 0, 0, 25, 24, 206, 286, 0, weaponIcons);
                                break;
                            case 1:
                                GameUtil.drawTransformed(g, 25, 0, 25, 24, 206, 286, 0, weaponIcons);
                                break;
                            case 2:
                                GameUtil.drawTransformed(g, 50, 0, 25, 24, 206, 286, 0, weaponIcons);
                                break;
                            default:
                                break;
                        }
                    }

                    g.setClip(168, 289, 29, 17);
                    // spawnTimer chooses the icon shown in the box at (168, 289). Values 1 and 2
                    // also print the remaining count of the current weapon.
                    switch (player.spawnTimer) {
                        case 0:
                            g.drawImage(hudImages[2], 169, 293, 20);
                            g.drawImage(hudImages[10], 186, 295, 20);
                            break;
                        case 1:
                            g.drawImage(hudImages[3], 171, 290, 20);
                            if (player.bulletNum[player.counter] >= 0) {
                                GameUtil.drawDigits(g, new StringBuffer().append("").append(player.bulletNum[player.counter]).toString(), 4, 7, 178, 294, digitStrip);
                            }
                            break;
                        case 2:
                            g.drawImage(hudImages[4], 170, 290, 20);
                            if (player.bulletNum[player.counter] >= 0) {
                                GameUtil.drawDigits(g, new StringBuffer().append("").append(player.bulletNum[player.counter]).toString(), 4, 7, 178, 294, digitStrip);
                            }
                            break;
                        default:
                            break;
                    }

                    Image ammoIcon = hudImages[5];
                    g.setClip(119, 289, 29, 17);
                    g.drawImage(ammoIcon, 123, 290, 20);
                    if (player.ammoLeft >= 0) {
                        GameUtil.drawDigits(g, new StringBuffer().append("").append(player.ammoLeft).toString(), 4, 7, 129, 294, digitStrip);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    GameUtil.drawNumber(g, digitStrip, 70, 294, 4, 7, player.getDamage(), 1);
                    // 弹药用完提示: for emptyNoticeTimer ticks, above the grenade box (emptyWeapon 2) or the rounds box
                    if (emptyNoticeTimer > 0) {
                        emptyNoticeTimer--;
                        if (emptyWeapon == 2) {
                            g.drawImage(hudImages[6], 134, 287, 33);
                        } else {
                            g.drawImage(hudImages[9], 183, 287, 33);
                        }
                    }
                    // The frame image is always drawn at x 137. Moving the 18 px clip window to
                    // 137, 155, 173 or 209 selects which cell shows.
                    Image weaponFrame = hudImages[11];

                    if (player.isGrounded()) {
                        g.setClip(209, 14, 18, 15);
                        g.drawImage(weaponFrame, 137, 14, 20);
                    } else {
                        switch (player.counter) {
                            case 0:
                                g.setClip(137, 14, 18, 15);
                                g.drawImage(weaponFrame, 137, 14, 20);
                                break;
                            case 1:
                                g.setClip(155, 14, 18, 15);
                                g.drawImage(weaponFrame, 137, 14, 20);
                                break;
                            case 2:
                                g.setClip(173, 14, 18, 15);
                                g.drawImage(weaponFrame, 137, 14, 20);
                                break;
                            default:
                                break;
                        }
                    }

                    advanceAnim();
                    drawPictures(g, 22, screenHeight - 13);
                    // Dialog box. dialogTyping is set again only on frames where the panel is
                    // fully uncovered.
                    if (dialogActive && !player.hitPending && !player.deathPending) {
                        dialogTyping = false;
                        if (dialogActive) {
                            g.setFont(gameFont);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            int speakImageWidth = dialogImages[6].getWidth();
                            int panelWidth;
                            int boxWidth = (panelWidth = dialogImages[5].getWidth()) + speakImageWidth;
                            // Shift binds looser than minus, so (screenWidth - boxWidth) >> 1
                            // centres the box. Anchor 6 is VCENTER|LEFT.
                            int dialogX = screenWidth - boxWidth >> 1;
                            int dialogY = screenHeight >> 1;
                            int thirdsShown;
                            int thirdWidth;
                            int panelHeight;
                            if (dialogAnimStep <= 4) {
                                g.drawImage(dialogImages[dialogAnimStep], dialogX, dialogY, 6);
                            } else if (dialogAnimStep <= 10) {
                                if (dialogAnimStep % 2 == 0) {
                                    g.drawImage(dialogImages[6 + dialogSpeaker], dialogX, dialogY, 6);
                                }
                            } else if (dialogAnimStep <= 13) {
                                g.drawImage(dialogImages[6 + dialogSpeaker], dialogX, dialogY, 6);
                                // Steps 11..13 widen the clip by a third of the panel each time
                                // and slide the panel image so its right part shows first.
                                thirdWidth = panelWidth / 3;
                                thirdsShown = dialogAnimStep - 10;
                                panelHeight = dialogImages[5].getHeight();
                                g.setClip(dialogX + speakImageWidth, dialogY - (panelHeight >> 1), thirdsShown * thirdWidth, panelHeight);
                                g.drawImage(dialogImages[5], dialogX + speakImageWidth - (0 + (3 - thirdsShown) * thirdWidth), dialogY, 6);
                                if (thirdsShown == 3) {
                                    dialogTyping = true;
                                    drawDialogText(g, dialogSegment, dialogX + speakImageWidth, dialogY - (panelHeight >> 1) + 10, 2, panelWidth - 6, 0, 0, 16711680);
                                }
                            }

                            // Capped at 13, so the box stays open for the rest of the dialog;
                            // initDialog restarts it at 0.
                            if (++dialogAnimStep > 13) {
                                dialogAnimStep = 13;
                            }
                        }
                    }
                    break;
                } catch (RuntimeException error) {
                    error.printStackTrace();
                    return;
                }

            case 1:
                paintStory(g2);
                return;

            case 2: // 暂停
                // updateGame returns at once in state 2, so the world stays still while these
                // pages are shown.
                switch (menuState) {
                    case 0:
                        paintPauseMenu(g2);
                        break;

                    case 1:
                        paintMenuPanel(g2);
                        break;

                    case 3:
                        paintSoundMenu(g2);
                        break;

                    case 4:
                        paintPauseHelp(g2);
                        break;

                    case 6:
                        paintReturnDialog(g2);
                        break;

                    default:
                        break;
                }
                return;

            case 3:
                paintVictory(g2);
                return;

            case 4:
                paintZoom(g2);
                return;

            case 6:
                paintClear(g2);
                return;

            case 7:
                paintShopMenu(g2);
                return;

            case 8:
                gameFlags.paintIntro(g2);
                return;

            case 10:
                gameFlags.paintIntro(g2);
                // 继续执行 case 9
            case 9:
                gameFlags.paintIntro(g2);
                return;

            case 11:
                gameFlags.paintIntro(g2);
                // 继续执行 case 12
            case 12:
                gameFlags.paintPanel(g2);
                return;

            case 13:
                gameFlags.paintPanel(g2);
                return;

            case 15:
                gameFlags.paintSettings(g2);
                break;

            case 16:
                gameFlags.paintRank(g2);
                return;

            case 17:
                gameFlags.paintPanel(g2);
                return;

            case 18:
                gameFlags.paintNotice(g2);
                return;

            case 19:
                gameFlags.paintPanel(g2);
                return;

            default:
                break;
        }
    }

    // 按键 1/4 减一（不小于0），2/8 加一（不大于 max）
    private static int clampStep(int value, int min, int max, int key) {
        // Keys 1 and 4 step down to no lower than 0, keys 2 and 8 step up to no higher than max,
        // and other keys return the value unchanged. For example, value 3 with max 3 and key 2
        // stays 3.
        switch (key) {
            case 1:
            case 4:
                if (value > 0) {
                    value--;
                } else {
                    value = 0;
                }
                break;

            case 2:
            case 8:
                if (value < max) {
                    value++;
                } else {
                    value = max;
                }
                break;

            default:
                break;
        }
        return value;
    }

    private static boolean isBlinkOn(int period) {
        // blinkTick cycles 0..5 here, and the result is true for 0..2 and false for 3..5. Callers
        // increment blinkTick once per frame, so the blink switches every three frames.
        if (blinkTick >= 6) {
            blinkTick = 0;
        }
        if (blinkTick / 3 % 2 == 0) {
            return true;
        }
        return false;
    }

    private static void paintModeMenu(Graphics g) {
        // mainMenuImages[6] and [7] are strips of four rows (normal and highlighted). Row i is
        // shown through a clip at y 66 + 56i by shifting the image up by i row heights.
        g.drawImage(mainMenuImages[8], screenWidth >> 1, screenHeight >> 1, 3);
        int width = mainMenuImages[6].getWidth();
        int itemHeight = mainMenuImages[6].getHeight() / 4;
        for (int i = 0; i < 4; i++) {
            if (menuSelection == i) {
                g.setClip(screenWidth - width >> 1, 66 + i * 56, width, itemHeight);
                g.drawImage(mainMenuImages[7], screenWidth - width >> 1, 66 + i * 56 - i * itemHeight, 20);
            } else {
                g.setClip(screenWidth - width >> 1, 66 + i * 56, width, itemHeight);
                g.drawImage(mainMenuImages[6], screenWidth - width >> 1, 66 + i * 56 - i * itemHeight, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(menuImages[7], 11, screenHeight - 11, 36);
    }

    private void paintHelp(Graphics g) {
        g.drawImage(mainMenuImages[9], screenWidth >> 1, screenHeight >> 1, 3);
        g.setFont(gameFont);
        // The page block is centred vertically. Each line is drawn black, then white one pixel
        // lower and to the right, as a shadow. Arrows blink above and below while earlier or later
        // pages exist.
        int blockHeight = linesPerPage * gameFont.getHeight();
        for (int i = 0; i < linesPerPage; i++) {
            if (i + pageIndex * linesPerPage <= helpLines.length - 1) {
                g.setColor(0);
                g.drawString(helpLines[i + pageIndex * linesPerPage], textX, (screenHeight - blockHeight) / 2 + i * gameFont.getHeight(), 20);
                g.setColor(16777215);
                g.drawString(helpLines[i + pageIndex * linesPerPage], textX + 1, (screenHeight - blockHeight) / 2 + 1 + i * gameFont.getHeight(), 20);
            }
        }
        if (isBlinkOn(3)) {
            if (pageIndex > 0) {
                drawArrow(g, screenWidth / 2, 5, 0, 13943916);
            }
            if (pageIndex != pageCount - 1) {
                drawArrow(g, screenWidth / 2, screenHeight - 10, 1, 13943916);
            }
        }
        blinkTick++;
        drawSoftKeyIcons(g, false, true);
    }

    private void paintAbout(Graphics g) {
        g.drawImage(mainMenuImages[9], screenWidth >> 1, screenHeight >> 1, 3);
        g.setFont(gameFont);
        g.setColor(0);
        for (int i = 0; i < aboutLines.length; i++) {
            // Lines start at y 33, one font height apart, centred with anchor 17 (HCENTER|TOP).
            g.drawString(aboutLines[i], screenWidth >> 1, 33 + i * gameFont.getHeight(), 17);
        }
        drawSoftKeyIcons(g, false, true);
    }

    private static void paintStory(Graphics g) {
        g.setFont(gameFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        g.setFont(gameFont);
        g.setColor(0);
        // storyLines comes from changeScreen(6) and stays set until enterState(0) clears it.
        for (int i = 0; i < storyLines.length; i++) {
            g.drawString(storyLines[i], 40, 40 + i * gameFont.getHeight(), 20);
        }
    }

    private static void drawSoftKeys(Graphics g, String leftText, String rightText, int color) {
        g.setFont(gameFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Either label may be null to leave that corner empty. Each label gets a 1 px black shadow
        // offset right and down.
        if (leftText != null) {
            g.setColor(0);
            g.drawString(leftText, 6, screenHeight - 5 + 1, 36);
            g.setColor(16777215);
            g.drawString(leftText, 5, screenHeight - 5, 36);
        }
        if (rightText != null) {
            g.setColor(0);
            g.drawString(rightText, screenWidth - 5 + 1, screenHeight - 5 + 1, 40);
            g.setColor(16777215);
            g.drawString(rightText, screenWidth - 5, screenHeight - 5, 40);
        }
    }

    private static void drawSoftKeyIcons(Graphics g, boolean showLeft, boolean showRight) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (showLeft) {
            g.drawImage(menuImages[3], 5, screenHeight - 5, 36);
        }
        if (showRight) {
            g.drawImage(menuImages[4], screenWidth - 5, screenHeight - 5, 40);
        }
    }

    private static void paintSprites(Graphics g) {
        try {
            // Draw order sets the layering: traps behind the player, then enemies, turrets, doors
            // and mines, with drop effects on top.
            for (int i = 0; i < traps.length; i++) {
                traps[i].paint(g);
            }
            player.render(g);
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].isActive()) {
                    enemies[i].render(g);
                }
            }
            for (int i = 0; i < turrets.length; i++) {
                turrets[i].render(g);
            }
            for (int i = 0; i < doors.length; i++) {
                if (doors[i].isActive()) {
                    doors[i].draw(g);
                }
            }
            for (int i = 0; i < mines.length; i++) {
                if (mines[i].isActive()) {
                    mines[i].paint(g);
                }
            }
            for (int i = 0; i < drops.length; i++) {
                if (drops[i].isPlaying()) {
                    drops[i].paint(g);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private void paintShopMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(shopImage, screenWidth >> 1, 75, 17);
        int width = shopButton.getWidth();
        // Same row-strip drawing as the mode menu: four rows 20 px apart from y 120, each clipped
        // to one item's height.
        int itemHeight = shopButtonHover.getHeight() / 4;
        for (int i = 0; i < 4; i++) {
            if (loadoutSelection == i) {
                g.setClip(screenWidth - width >> 1, 120 + i * 20, width, itemHeight);
                g.drawImage(shopButtonHover, screenWidth - width >> 1, 120 + i * 20 - i * itemHeight, 20);
            } else {
                g.setClip(screenWidth - width >> 1, 120 + i * 20, width, itemHeight);
                g.drawImage(shopButton, screenWidth - width >> 1, 120 + i * 20 - i * itemHeight, 20);
            }
        }
        drawSoftKeyIcons(g, true, true);
    }

    private void paintVictory(Graphics g) {
        g.setFont(gameFont);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int width = menuImages[6].getWidth();
        // Ground tiles: tiles covers the width with a spare tile. With a 100 px tile, 240 / 100 +
        // 1 = 3, and 300 - 240 < 100 adds one more, giving 4. scrollX grows by 2 per frame, and
        // offset = scrollX % width shifts the tiles left, repeating every tile width.
        int tiles;
        if ((tiles = screenWidth / width + 1) * width - screenWidth < width) {
            tiles++;
        }
        scrollX += 2;
        if (scrollX <= 0) {
            scrollX = 0;
        }
        int offset = scrollX % width;
        g.drawImage(menuImages[5], 0, 0, 20);
        // Transform 2 is Sprite.TRANS_MIRROR, so this copy of the tile is mirrored.
        g.drawRegion(menuImages[6], 0, 0, menuImages[6].getWidth(), menuImages[6].getHeight(), 2, 0, 30, 20);
        for (int i = tiles - 1; i >= 0; i--) {
            g.drawImage(menuImages[6], i * width - offset, screenHeight, 36);
        }
        g.setColor(16777215);
        g.drawString("游戏胜利", screenWidth >> 1, screenHeight >> 1, 17);
        // The ending text scrolls up from winY, two font heights per line. clearWinImage drops
        // the lines while the fade to the menu still paints this state.
        for (int i = 0; winLines != null && i < winLines.length; i++) {
            g.drawString(winLines[i], screenWidth >> 1, winY + i * (gameFont.getHeight() << 1), 17);
        }
        drawSoftKeys(g, null, "返回菜单", 16777215);
    }

    private static void clearWinImage() {
        winImage = null;
        winLines = null;
        System.gc();
    }

    private static void checkGameOver() {
        // Lives start at 0 and respawnPlayer subtracts one as the player returns. The run
        // therefore ends once lives has dropped to -1 and the player is inactive, and state 16
        // shows the rank page.
        if (!player.isActive() && lives < 0) {
            changeState(16);
        }
    }

    private void handleFinish() {
        // Fail screen: the right soft key leaves to the menu, and the left soft key reloads the
        // stage with lives reset to 0.
        if (wasPressed(8192)) {
            changeScreen(5);
            setSubScreen(0);
            return;
        }
        if (wasPressed(4096)) {
            changeScreen(6);
            changeState(0);
            lives = 0;
        }
    }

    private static void paintZoom(Graphics g) {
        drawOverlay(g, screenWidth, screenHeight, 0, 0);
        // Grows GameUtil's zoom size by a tenth of the screen each frame (24 x 32 px at 240 x 320)
        // until it is full screen, and draws the zoomed fail picture centred over the overlay. A
        // new Image is created each frame.
        int stepX = screenWidth / 10;
        int stepY = screenHeight / 10;
        if ((GameUtil.zoomWidth += stepX) >= screenWidth) {
            GameUtil.zoomWidth = screenWidth;
        }
        if ((GameUtil.zoomHeight += stepY) >= screenHeight) {
            GameUtil.zoomHeight = screenHeight;
        }
        int[] pixels = GameUtil.zoomImage(GameUtil.zoomWidth, GameUtil.zoomHeight);
        int width = GameUtil.zoomWidth;
        int height = GameUtil.zoomHeight;
        Image image = Image.createImage(width, height);
        Graphics imageGraphics = image.getGraphics();
        imageGraphics.drawRGB(pixels, 0, width, 0, 0, width, height, true);
        g.drawRegion(image, 0, 0, width, height, 0, screenWidth >> 1, screenHeight >> 1, 3);
    }

    private void handleStageClear() {
        // Input waits until the score has arrived and five more frames have passed. The left soft
        // key then goes to victory if the last mission is complete; otherwise it starts the next
        // mission with its briefing and stage load.
        if (stageClearStep >= 5) {
            if (wasPressed(4096)) {
                if (MissionManager.getCurrentIndex() == MissionManager.missionStates.length - 1 && MissionManager.missionStates[MissionManager.getCurrentIndex()] == 2) {
                    changeState(3);
                    return;
                }
                mission.resetMission(MissionManager.getNextIndex(), -1);
                MissionManager.setCurrentMission(MissionManager.getNextIndex());
                changeState(1);
                changeScreen(6);
                return;
            }
        } else if (wasPressed(4096) || wasPressed(16)) {
            // 跳过分数累加动画
            countedScore = stageScore;
        }
    }

    private void paintClear(Graphics g) {
        drawOverlay(g, screenWidth, screenHeight, 0, 0);
        g.setFont(gameFont);
        // Eases the zoom size toward the picture size by a fifth of the remaining gap per frame,
        // so the steps shrink as the gap closes. For example, from 150 toward 100 the widths run
        // 140, 132, 126, 121 and onward.
        int stepX = -(GameUtil.zoomWidth - GameUtil.imageWidth) / 5;
        int stepY = -(GameUtil.zoomHeight - GameUtil.imageHeight) / 5;
        if ((GameUtil.zoomWidth += stepX) <= GameUtil.imageWidth) {
            GameUtil.zoomWidth = GameUtil.imageWidth;
        }
        if ((GameUtil.zoomHeight += stepY) <= GameUtil.imageHeight) {
            GameUtil.zoomHeight = GameUtil.imageHeight;
        }
        // The first five frames leave the overlay over the last play frame; after that the screen
        // is filled black first.
        if (fadeTimer > 5) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        int[] pixels = GameUtil.zoomImage(GameUtil.zoomWidth, GameUtil.zoomHeight);
        int width = GameUtil.zoomWidth;
        int height = GameUtil.zoomHeight;
        g.drawRGB(pixels, 0, width, screenWidth - width >> 1, screenHeight - height >> 1, width, height, true);
        int numberX = (screenWidth >> 1) + 53;
        int numberY = (screenHeight >> 1) - 15;
        if (fadeTimer > 5) {
            GameUtil.drawNumber(g, finishImages[1], numberX, numberY, 16, 16, countedScore, 1);
        }
        // The score counts up 1 per frame to stageScore. After it arrives, stageClearStep counts
        // frames, and the rating and continue label appear from step 5.
        if (++countedScore >= stageScore) {
            countedScore = stageScore;
            GameUtil.drawTransformed(g, 0, finishFrame << 4, 52, 16, (screenWidth >> 1) + 47 - 26, (screenHeight >> 1) + 30, 0, finishImages[2]);
            if (stageClearStep >= 5) {
                stageClearStep = 5;
                GameUtil.drawTransformed(g, 0, finishFrame << 4, 128, 16, (screenWidth >> 1) + 47 - 64, (screenHeight >> 1) + 74, 0, finishImages[3]);
                drawSoftKeys(g, "继续游戏", null, 16777215);
            }
            stageClearStep++;
        }
        if (++fadeTimer > 10000) {
            fadeTimer = 10000;
        }
    }

    private static void paintMenuBackground(Graphics g) {
        // The overlay is drawn for the first five frames after a pause page opens. After that
        // stepCount is held at 10 and only the panel image is drawn.
        if (stepCount < 5) {
            drawOverlay(g, screenWidth, screenHeight, 0, 0);
        } else {
            stepCount = 10;
        }
        stepCount++;
        g.drawImage(gameMenuImages[0], screenWidth >> 1, screenHeight >> 1, 3);
    }

    private void drawPictures(Graphics g, int x, int y) {
        // Draws the figure for the current animStep. Each 4-short part picks a rect of
        // menuImages[2] (index minus 1, mirrored when negative) at (x + dx, y + dy). advanceAnim
        // is called once per frame to step it.
        int sequence = animIndices[animStep];
        short[] parts = animSequences[sequence];
        for (int i = 0; i < parts.length >> 2; i++) {
            short[] rect = frameRects[Math.abs(parts[(i << 2) + 1]) - 1];
            int flip = 0;
            if (parts[(i << 2) + 1] < 0) {
                flip = 1;
            }
            Image image;
            if ((image = menuImages[2]) != null) {
                GameUtil.drawFrame(g, rect, x + parts[(i << 2) + 2], y + parts[(i << 2) + 3], flip, image);
            } else {
                System.out.println(new StringBuffer().append("PIC NOT EXIST ERROR = ").append(parts[i << 2]).toString());
            }
        }
    }

    private void advanceAnim() {
        // Cycles animStep over animIndices, 0..3.
        animStep++;
        if (animStep >= animIndices.length) {
            animStep = 0;
        }
    }

    private void paintPauseMenu(Graphics g) {
        paintMenuBackground(g);
        g.setFont(gameFont);
        Image image = gameMenuImages[3];
        // gameMenuImages[3] holds two columns of four rows. The highlighted row shows the left
        // column; the other rows show the right column, drawn shifted left by half the image so it
        // lands in the same clip.
        for (int i = 0; i < GameUtil.pauseMenuItems.length; i++) {
            if (menuSelection == i) {
                g.setClip(screenWidth - image.getWidth() / 2 >> 1, 130 + i * 20, image.getWidth() / 2,
                        image.getHeight() / 4);
                g.drawImage(image, screenWidth - image.getWidth() / 2 >> 1, 130 + i * 20 - i * image.getHeight() / 4, 20);
            } else {
                g.setClip(screenWidth - image.getWidth() / 2 >> 1, 130 + i * 20, image.getWidth() / 2,
                        image.getHeight() / 4);
                g.drawImage(image, (screenWidth - image.getWidth() / 2 >> 1) - image.getWidth() / 2,
                        130 + i * 20 - i * image.getHeight() / 4, 20);
            }
        }
        advanceAnim();
        drawPictures(g, screenWidth >> 1, 123);
        // Two copies of gameMenuImages[2] flank the figure at y 123; the left one goes through
        // GameUtil.drawTransformed with flag 1.
        GameUtil.drawTransformed(g, 0, 0, gameMenuImages[2].getWidth(), gameMenuImages[2].getHeight(), (screenWidth >> 1) - 8 - gameMenuImages[2].getWidth(),
                123 - gameMenuImages[2].getHeight(), 1, gameMenuImages[2]);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(gameMenuImages[2], (screenWidth >> 1) + 8, 123, 36);
    }

    private void paintMenuPanel(Graphics g) {
        paintMenuBackground(g);
        g.setColor(0);
        g.fillRect(screenWidth - 130 >> 1, 34, 130, 12);
        g.setFont(gameFont);
        g.setColor(13943916);
    }

    private void paintPauseHelp(Graphics g) {
        g.drawImage(menuImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        g.setFont(gameFont);
        int blockHeight = linesPerPage * gameFont.getHeight();
        for (int i = 0; i < linesPerPage; i++) {
            if (i + pageIndex * linesPerPage <= helpLines.length - 1) {
                g.setColor(0);
                g.drawString(helpLines[i + pageIndex * linesPerPage], textX, (screenHeight - blockHeight) / 2 + i * gameFont.getHeight(), 20);
                g.setColor(16777215);
                g.drawString(helpLines[i + pageIndex * linesPerPage], textX + 1, (screenHeight - blockHeight) / 2 + 1 + i * gameFont.getHeight(), 20);
            }
        }
        if (isBlinkOn(3)) {
            if (pageIndex > 0) {
                drawArrow(g, screenWidth / 2, 5, 0, 13943916);
            }
            if (pageIndex != pageCount - 1) {
                drawArrow(g, screenWidth / 2, screenHeight - 10, 1, 13943916);
            }
        }
        blinkTick++;
        drawSoftKeyIcons(g, false, true);
    }

    private void paintSoundMenu(Graphics g) {
        g.drawImage(menuImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        g.setFont(gameFont);
        String leftMark = "";
        String rightMark = "";
        // The arrows around the selected value blink, and the selected line is drawn red (16711680
        // is 0xFF0000).
        if (isBlinkOn(3)) {
            leftMark = "<   ";
            rightMark = "   >";
        }
        blinkTick++;
        String onText = "开启";
        String offText = "关闭";
        g.setColor(0);
        g.drawString("菜单音乐", screenWidth >> 1, 42, 17);
        if (sound.playing[0]) {
            if (musicSelection == 0) {
                g.setColor(16711680);
                g.drawString(new StringBuffer().append(leftMark).append(onText).append(rightMark).toString(), screenWidth >> 1, 72, 17);
            } else {
                g.setColor(0);
                g.drawString(onText, screenWidth >> 1, 72, 17);
            }
        } else if (musicSelection == 0) {
            g.setColor(16711680);
            g.drawString(new StringBuffer().append(leftMark).append(offText).append(rightMark).toString(), screenWidth >> 1, 72, 17);
        } else {
            g.setColor(0);
            g.drawString(offText, screenWidth >> 1, 72, 17);
        }
        g.setColor(0);
        g.drawString("游戏音乐", screenWidth >> 1, 110, 17);
        if (sound.playing[1]) {
            if (musicSelection == 1) {
                g.setColor(16711680);
                g.drawString(new StringBuffer().append(leftMark).append(onText).append(rightMark).toString(), screenWidth >> 1, 140, 17);
            } else {
                g.setColor(0);
                g.drawString(onText, screenWidth >> 1, 140, 17);
            }
        } else if (musicSelection == 1) {
            g.setColor(16711680);
            g.drawString(new StringBuffer().append(leftMark).append(offText).append(rightMark).toString(), screenWidth >> 1, 140, 17);
        } else {
            g.setColor(0);
            g.drawString(offText, screenWidth >> 1, 140, 17);
        }
        drawSoftKeyIcons(g, false, true);
    }

    private void paintReturnDialog(Graphics g) {
        g.drawImage(menuImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        g.setFont(gameFont);
        g.setColor(0);
        String[] options = {"是", "否"};
        g.drawString("返回主菜单?", screenWidth >> 1, 70, 17);
        for (int i = 0; i < options.length; i++) {
            if (confirmSelection == i) {
                g.setColor(1044480);
            } else {
                g.setColor(0);
            }
            g.drawString(options[i], screenWidth >> 1, 104 + i * 20, 17);
        }
    }

    protected final void hideNotify() {
        // Interruption stops every playing track. Except in states 12, 13, 17 and 19, the game
        // then pauses: only the paused page is drawn and the stage stops updating until the left
        // soft key or 5 is pressed.
        for (int i = 0; i < sound.playing.length; i++) {
            if (sound.playing[i]) {
                sound.stopSound(i, false);
            }
        }
        if (gameState != 13 && gameState != 12 && gameState != 17 && gameState != 19) {
            System.out.println("来电暂停");
            notPaused = false;
        }
        System.out.println("<hideNotify>");
    }

    protected final void showNotify() {
        // Only the menu track restarts here; the game track stays stopped until a later load or
        // toggle. Play itself stays paused until run sets notPaused again.
        if (sound.playing[0]) {
            sound.playSound(0);
        }
        if (screenId == 6 && gameState == 5) {
            changeState(0);
        }
        System.out.println("<showNotify>");
    }

    private static void resetKeyState() {
        pressedKeys = 0;
        heldKeys = 0;
        pressedAccum = 0;
    }

    public static boolean wasPressed(int key) {
        // An exact match on the single stored flag. A true result consumes it, so of several
        // checks in one tick only the first matching one fires.
        if (pressedKeys == key) {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    public static boolean isKeyHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    public static boolean noKeyHeld() {
        if (heldKeys == 0) {
            return true;
        }
        return false;
    }

    private static boolean hasNewKey() {
        // Tests without consuming, so the same press can still satisfy a wasPressed check later in
        // the tick.
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    protected final void keyPressed(int keyCode) {
        // Touch controls see the raw code first. The mapped flag then becomes the new pressedKeys
        // and is added to the held set.
        try {
            touchControls.onKeyPressed(keyCode);
            int key;
            pressedKeys = key = mapKey(keyCode);
            pressedAccum |= key;
            heldKeys |= key;
        } catch (Exception error) {
            System.out.println(new StringBuffer().append("ex  = ").append(error).toString());
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            // Removes the key from the held set and drops any unconsumed press, whichever key that
            // press came from.
            int key = mapKey(keyCode);
            heldKeys &= ~key;
            pressedKeys = 0;
        } catch (Exception error) {
            System.out.println(new StringBuffer().append("ex  = ").append(error).toString());
        }
    }

    // 按键码映射为位标志：上1 下2 左4 右8 确认16 ... 左软键4096 右软键8192
    private int mapKey(int keyCode) {
        // Digit, * and # keys are tested first by character code (KEY_NUM5 is 53, KEY_POUND is
        // 35), then -6 and -7, then the Canvas game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
        // 8). Any other key gives 0.
        if (keyCode == 53) {
            return 16;
        }
        if (keyCode == 48) {
            return 32;
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 54) {
            return 8;
        }
        if (keyCode == 49) {
            return 64;
        }
        if (keyCode == 51) {
            return 128;
        }
        if (keyCode == 55) {
            return 256;
        }
        if (keyCode == 57) {
            return 512;
        }
        if (keyCode == 42) {
            return 1024;
        }
        if (keyCode == 35) {
            return 2048;
        }
        switch (getGameAction(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
            default:
                return 0;
        }
    }

    protected final void paint(Graphics g) {
        try {
            // The paused page replaces all drawing until it is dismissed in run.
            if (!notPaused) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-1);
                g.drawString("暂停中", screenWidth >> 1, screenHeight / 2, 17);
                g.drawString("确定", 2, screenHeight - 2, 36);
                return;
            }
            switch (screenId) {
                case 0: // 开场图片
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The logo stays for 4 s after loadScreen(0); then the title screen loads
                    // without a fade.
                    if (System.currentTimeMillis() - lastTickTime < 4000L) {
                        g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
                        break;
                    }
                    changeScreen(1);
                    break;

                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Title page: picture 10 is centred, and pictures 11 and 12 sit in the bottom
                    // corners over the two soft keys.
                    g.drawImage(mainMenuImages[10], screenWidth >> 1, screenHeight >> 1, 3);
                    g.drawImage(mainMenuImages[11], 0, screenHeight, 36);
                    g.drawImage(mainMenuImages[12], screenWidth, screenHeight, 40);
                    break;

                case 2:
                    paintIntro(g);
                    break;

                case 3: // 按任意键
                    g.drawImage(anykeyImages[0], screenWidth >> 1, screenHeight >> 1, 3);
                    // Once the picture stops, the frame strip cycles through five images and the
                    // prompt blinks. run accepts a key only from then on.
                    if (floatVel <= 0) {
                        floatVel = 0;
                        g.drawImage(anykeyImages[3 + spriteFrame], screenWidth >> 1, screenHeight, 33);
                        if (isBlinkOn(3)) {
                            g.drawImage(anykeyImages[1], screenWidth >> 1, screenHeight - 30, 17);
                        }
                        if (++spriteFrame >= 5) {
                            spriteFrame = 0;
                        }
                    }
                    blinkTick++;
                    floatY += floatVel;
                    g.drawImage(anykeyImages[2], screenWidth >> 1, floatY, 33);
                    floatVel -= gravity;
                    break;

                case 4: { // 开场文本
                    g.setFont(gameFont);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int width = menuImages[6].getWidth();
                    int tiles;
                    if ((tiles = screenWidth / width + 1) * width - screenWidth < width) {
                        tiles++;
                    }
                    scrollX += 2;
                    if (scrollX <= 0) {
                        scrollX = 0;
                    }
                    int offset = scrollX % width;
                    g.drawImage(menuImages[5], 0, 0, 20);
                    g.drawRegion(menuImages[6], 0, 0, menuImages[6].getWidth(), menuImages[6].getHeight(), 2, 0, 30, 20);
                    for (int i = tiles - 1; i >= 0; i--) {
                        g.drawImage(menuImages[6], i * width - offset, screenHeight, 36);
                    }
                    // The text colour blends toward white as loadProgress rises to 30 and back as
                    // it falls, fading each intro text in and out.
                    g.setColor(GameUtil.gradientColor(3881787, 16777215, loadProgress, 30));
                    if (loadProgress > 1) {
                        for (int i = 0; i < introLines.length; i++) {
                            g.drawString(introLines[i], screenWidth >> 1,
                                    (screenHeight >> 1) - introLines.length * gameFont.getHeight() / 2 + i * gameFont.getHeight(), 17);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.drawString("\u8df3\u8fc7", screenWidth, screenHeight, 40);
                    break;
                }

                case 5: // 主菜单
                    switch (subScreenId) {
                        case 0: {
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            // The selected row is drawn in colour 255. Rows are a font height plus
                            // 20 px apart, starting at y 35.
                            String[] options = {"开始游戏", "游戏设置", "游戏帮助", "游戏关于", "更多游戏", "退出游戏"};
                            for (int i = 0; i < options.length; i++) {
                                if (menuSelection == i) {
                                    g.setColor(255);
                                } else {
                                    g.setColor(16777215);
                                }
                                g.drawString(options[i], screenWidth >> 1, 35 + i * (gameFont.getHeight() + 20), 17);
                            }
                            drawSoftKeyIcons(g, true, false);
                            break;
                        }

                        case 3: { // 设置
                            // Same layout as the pause music page. Here only the menu track (0)
                            // starts or stops immediately when toggled in run.
                            g.drawImage(mainMenuImages[9], screenWidth >> 1, screenHeight >> 1, 3);
                            g.setFont(gameFont);
                            String leftMark = "";
                            String rightMark = "";
                            if (isBlinkOn(3)) {
                                leftMark = "<   ";
                                rightMark = "   >";
                            }
                            blinkTick++;
                            String onText = "开启";
                            String offText = "关闭";
                            g.setColor(0);
                            g.drawString("菜单音乐", screenWidth >> 1, 42, 17);
                            if (sound.playing[0]) {
                                if (musicSelection == 0) {
                                    g.setColor(16711680);
                                    g.drawString(new StringBuffer().append(leftMark).append(onText).append(rightMark)
                                            .toString(), screenWidth >> 1, 72, 17);
                                } else {
                                    g.setColor(0);
                                    g.drawString(onText, screenWidth >> 1, 72, 17);
                                }
                            } else if (musicSelection == 0) {
                                g.setColor(16711680);
                                g.drawString(new StringBuffer().append(leftMark).append(offText).append(rightMark)
                                        .toString(), screenWidth >> 1, 72, 17);
                            } else {
                                g.setColor(0);
                                g.drawString(offText, screenWidth >> 1, 72, 17);
                            }
                            g.setColor(0);
                            g.drawString("游戏音乐", screenWidth >> 1, 110, 17);
                            if (sound.playing[1]) {
                                if (musicSelection == 1) {
                                    g.setColor(16711680);
                                    g.drawString(new StringBuffer().append(leftMark).append(onText).append(rightMark)
                                            .toString(), screenWidth >> 1, 140, 17);
                                } else {
                                    g.setColor(0);
                                    g.drawString(onText, screenWidth >> 1, 140, 17);
                                }
                            } else if (musicSelection == 1) {
                                g.setColor(16711680);
                                g.drawString(new StringBuffer().append(leftMark).append(offText).append(rightMark)
                                        .toString(), screenWidth >> 1, 140, 17);
                            } else {
                                g.setColor(0);
                                g.drawString(offText, screenWidth >> 1, 140, 17);
                            }
                            drawSoftKeyIcons(g, false, true);
                            break;
                        }

                        case 4:
                            paintHelp(g);
                            break;

                        case 5:
                            paintAbout(g);
                            break;

                        case 7:
                            paintModeMenu(g);
                            break;

                        default:
                            break;
                    }
                    break;

                case 6:
                    paintState(g);
                    break;

                case 9:
                    paintBriefing(g);
                    break;

                default:
                    break;
            }
            if (++frame > 1000) {
                frame = 0;
            }
            touchControls.paint(g);
            // Fade-in: opacity drops by 20 per frame from 255 and clears in 13 frames. Fade-out
            // rises by 20 per frame; at 255 it loads pendingScreen, whose loadScreen case starts
            // the matching fade-in, so a switch takes about 26 frames.
            if (fadeIn) {
                if ((fadeAlpha -= 20) <= 0) {
                    fadeAlpha = 0;
                    fadeIn = false;
                    pendingScreen = -1;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // createFadePixels allocates a full-screen pixel array on each frame of a fade.
                g.drawRGB(createFadePixels(fadeAlpha), 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
                return;
            }
            if (fadeOut) {
                if ((fadeAlpha += 20) >= 255) {
                    fadeAlpha = 255;
                    fadeOut = false;
                    try {
                        System.out.println(new StringBuffer().append("saveState=").append(pendingScreen).toString());
                        loadScreen(pendingScreen);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                    pendingScreen = -1;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawRGB(createFadePixels(fadeAlpha), 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
            }
        } catch (Exception error) {
            System.out.println(new StringBuffer().append("paint==========================").append(error).toString());
        }
    }

    private void startCameraMove(int direction, int fromY) {
        cameraMoving = true;
        cameraTarget = fromY;
        cameraDirection = direction;
    }

    // 摄像机按视口高度的 3/4 为一档上下移动
    private int updateCamera() {
        // Stops lie every three quarters of the view height, (248 >> 2) * 3 = 186 px. Starting
        // between stops, an up glide goes to the stop at or above, and a down glide to the next
        // stop below; starting on a stop moves one stop. For example, from 200 up gives 192, then
        // 186 and stop; from 186 down gives 194, 202 and on to 372, or less if the map bottom
        // comes first.
        int band = (viewHeight >> 2) * 3;
        int[] stops = new int[GameMap.getMapHeight() / band + 1];
        for (int i = 0; i < stops.length; i++) {
            stops[i] = i * band;
        }
        int index = cameraTarget / band;
        if (cameraTarget % band == 0) {
            if (cameraDirection == 0) {
                index = cameraTarget / band - 1;
            } else if (cameraDirection == 1) {
                index = cameraTarget / band + 1;
            }
        } else if (cameraDirection == 1) {
            index = cameraTarget / band + 1;
        }
        if (index < 0) {
            index = 0;
        } else if (index > stops.length - 1) {
            index = stops.length - 1;
        }
        int stop = stops[index];
        switch (cameraDirection) {
            case 0:
                cameraTarget -= cameraSpeed;
                if (cameraTarget <= stop) {
                    cameraTarget = stop;
                    cameraMoving = false;
                    cameraDirection = -1;
                }
                break;

            case 1:
                cameraTarget += cameraSpeed;
                if (cameraTarget >= stop) {
                    cameraTarget = stop;
                    cameraMoving = false;
                    cameraDirection = -1;
                }
                if (cameraTarget + viewHeight >= GameMap.getMapHeight()) {
                    cameraTarget = GameMap.getMapHeight() - viewHeight;
                    cameraMoving = false;
                    cameraDirection = -1;
                }
                break;

            default:
                break;
        }
        return cameraTarget;
    }

    public static boolean canMove(int position, int delta) {
        // Limits movement on the x axis: moving right may not pass mapWidth, and moving left may
        // not go below 0. For example, with mapWidth 1200, position 1195 and delta 10 is refused.
        if (delta > 0) {
            if (position + delta > mapWidth) {
                return false;
            }
        } else if (delta < 0 && position + delta < 0) {
            return false;
        }
        return true;
    }

    private static int wrapDecrement(int value, int count) {
        // Steps down with wraparound. With count 6, 0 gives 5 and 3 gives 2; a count of 0 or less
        // returns the value unchanged.
        int previous = value;
        if (count <= 0) {
            return value;
        }
        int result;
        if (--previous < 0) {
            result = count - 1;
        } else {
            result = previous % count;
        }
        return result;
    }

    private static int wrapIncrement(int value, int count) {
        if (count <= 0) {
            return value;
        }
        // With count 6, value 5 wraps to 0.
        return (value + 1) % count;
    }

    public final void run() {
        // Game loop: input for the current screen, then one update step, then a synchronous
        // repaint, then a sleep so that each tick lasts at least 90 ms. An exception ends only the
        // current tick. When running is cleared, the loop ends and the MIDlet quits.
        while (running) {
            try {
                long startTime = System.currentTimeMillis();
                // Input is ignored while a fade runs, so a screen cannot be left halfway through
                // its transition. The paused page, which halts fades, still takes its key.
                if (!notPaused || !fadeIn && !fadeOut) {
                    if (notPaused) {
                        switch (screenId) {
                            case 1:
                                // The left soft key on the title enables every track and starts
                                // the menu track; the right soft key enters the intro with the
                                // flags as they are.
                                if (wasPressed(4096)) {
                                    sound.playSound(0);
                                    for (int i = 0; i < sound.playing.length; i++) {
                                        sound.playing[i] = true;
                                    }
                                    changeScreen(2);
                                    break;
                                }
                                if (wasPressed(8192)) {
                                    changeScreen(2);
                                }
                                break;

                            case 2:
                                if (wasPressed(8192)) {
                                    changeScreen(3);
                                }
                                break;

                            case 3:
                                // Keys are accepted only after the falling picture has stopped.
                                if (hasNewKey() && floatVel <= 0) {
                                    changeScreen(4);
                                }
                                break;

                            case 4:
                                if (wasPressed(8192)) {
                                    changeScreen(5);
                                }
                                break;

                            case 5:
                                switch (subScreenId) {
                                    case 0:
                                        if (wasPressed(1)) {
                                            menuSelection = wrapDecrement(menuSelection, 6);
                                            break;
                                        }
                                        if (wasPressed(2)) {
                                            menuSelection = wrapIncrement(menuSelection, 6);
                                            break;
                                        }
                                        // Both checks can run: a press of 5 fails the first and
                                        // matches the second.
                                        if (!wasPressed(4096) && !wasPressed(16)) {
                                            break;
                                        }
                                        switch (menuSelection) {
                                            case 0:
                                                setSubScreen(7);
                                                break;
                                            case 1:
                                                setSubScreen(3);
                                                break;
                                            case 2:
                                                setSubScreen(4);
                                                break;
                                            case 3:
                                                setSubScreen(5);
                                                break;
                                            case 4: // 更多游戏
                                                try {
                                                    MyMIDlet.instance.platformRequest("http://more.example");
                                                } catch (ConnectionNotFoundException error) {
                                                    error.printStackTrace();
                                                }
                                                break;
                                            case 5: // 退出游戏
                                                // Clearing running ends the loop after this tick,
                                                // and run then calls quit.
                                                running = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;

                                    case 3:
                                        if (wasPressed(1)) {
                                            musicSelection = wrapDecrement(musicSelection, 2);
                                            break;
                                        }
                                        if (wasPressed(2)) {
                                            musicSelection = wrapIncrement(musicSelection, 2);
                                            break;
                                        }
                                        if (wasPressed(4)) {
                                            sound.playing[musicSelection] = !sound.playing[musicSelection];
                                            if (musicSelection == 0) {
                                                if (sound.playing[musicSelection]) {
                                                    sound.playSound(musicSelection);
                                                } else {
                                                    sound.stopSound(musicSelection, false);
                                                }
                                            }
                                            break;
                                        }
                                        if (wasPressed(8)) {
                                            sound.playing[musicSelection] = !sound.playing[musicSelection];
                                            if (musicSelection == 0) {
                                                if (sound.playing[musicSelection]) {
                                                    sound.playSound(musicSelection);
                                                } else {
                                                    sound.stopSound(musicSelection, false);
                                                }
                                            }
                                            break;
                                        }
                                        if (wasPressed(8192)) {
                                            setSubScreen(0);
                                        }
                                        break;

                                    case 4:
                                        if (wasPressed(1)) {
                                            if (pageIndex != 0) {
                                                pageIndex--;
                                            } else {
                                                pageIndex = 0;
                                            }
                                            break;
                                        }
                                        if (wasPressed(2)) {
                                            if (pageIndex != pageCount - 1) {
                                                pageIndex++;
                                            } else {
                                                pageIndex = pageCount - 1;
                                            }
                                            break;
                                        }
                                        if (wasPressed(8192)) {
                                            setSubScreen(0);
                                        }
                                        break;

                                    case 5:
                                        if (wasPressed(8192)) {
                                            setSubScreen(0);
                                        }
                                        break;

                                    case 7:
                                        if (wasPressed(1)) {
                                            menuSelection = wrapDecrement(menuSelection, 4);
                                            break;
                                        }
                                        if (wasPressed(2)) {
                                            menuSelection = wrapIncrement(menuSelection, 4);
                                            break;
                                        }
                                        if (!wasPressed(4096) && !wasPressed(16)) {
                                            break;
                                        }
                                        switch (menuSelection) {
                                            case 0: // 新游戏
                                                // New game: progress resets to mission 0,
                                                // changeScreen(6) starts the Loader behind the
                                                // briefing screen, and state 1 makes the story show
                                                // once loading ends.
                                                newGame();
                                                mission.resetMission(0, -1);
                                                lives = 0;
                                                changeScreen(6);
                                                changeState(1);
                                                break;
                                            case 1: // 读取存档
                                                // After a successful load, playerDead is set so
                                                // spawnPlayer skips its resetStats call, and lives
                                                // are floored at 0.
                                                saveLoaded = TouchControls.load();
                                                if (saveLoaded) {
                                                    if (lives <= 0) {
                                                        lives = 0;
                                                    }
                                                    playerDead = true;
                                                    gameOver = false;
                                                    mission.resetGoods();
                                                    resetGame(0);
                                                    changeScreen(6);
                                                }
                                                break;
                                            case 2:
                                                // The tutorial plays stage 8 with no extra lives.
                                                tutorialMode = true;
                                                stage = 8;
                                                lives = 0;
                                                changeState(0);
                                                changeScreen(6);
                                                break;
                                            case 3:
                                                setSubScreen(0);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 6:
                                // Holding 1 and 3 and pressing 5 toggles frame stepping. While
                                // stepping is on, any new key requests one step.
                                if (isKeyHeld(64) && isKeyHeld(128) && wasPressed(16)) {
                                    pauseToggle = !pauseToggle;
                                } else if (pauseToggle && hasNewKey()) {
                                    pauseRequested = true;
                                }
                                updateState();
                                break;

                            default:
                                break;
                        }
                    } else if (wasPressed(4096) || wasPressed(16)) {
                        // The left soft key or 5 dismisses the paused page.
                        notPaused = true;
                    }
                }
                // Update and repaint happen unless frame stepping is on and no step has been
                // requested.
                if (!pauseToggle || pauseRequested) {
                    switch (screenId) {
                        case 2: // 开场动画推进
                            if (!fadeOut) {
                                // The intro advances every second tick and stops at the last lens
                                // position; then it fades to screen 3.
                                if (++scrollTick % 2 == 0) {
                                    introStep++;
                                    if (introStep >= introPositions.length / 2) {
                                        introStep = introPositions.length / 2 - 1;
                                        changeScreen(3);
                                    }
                                }
                            }
                            break;

                        case 4: // 开场文本淡入淡出
                            // Fades up to 30, holds at least 5 s, then fades down, wraps the next
                            // text and fades up again. After the last text the menu loads.
                            if (!textFading) {
                                if (++loadProgress >= 30) {
                                    loadProgress = 30;
                                }
                            } else if (--loadProgress <= 0) {
                                loadProgress = 0;
                                textFading = false;
                                introLines = wrapText(GameUtil.storyTexts[introTextIndex], gameFont, screenWidth - 40);
                            }
                            long now;
                            if (loadProgress == 30 && !textFading
                                    && (now = System.currentTimeMillis()) - lastTickTime >= 5000L) {
                                lastTickTime = now;
                                introTextIndex++;
                                textFading = true;
                                if (introTextIndex >= GameUtil.storyTexts.length) {
                                    introTextIndex = GameUtil.storyTexts.length - 1;
                                    changeScreen(5);
                                }
                            }
                            break;

                        case 6:
                            if (notPaused) {
                                updateGame();
                            }
                            break;

                        case 9: // 加载进度
                            System.gc();
                            // While the Loader runs, the bar only approaches full: at 200 the step
                            // is taken back, so the bar sits near the end. Once loading ends, the
                            // step grows by 2 each tick; from 100 with step 10 the value runs 110,
                            // 122, 136, 152, 170, 190, then 212 clamps to 200. A final repaint, a
                            // 0.5 s pause and loadScreen follow, and the bar is reset for the next
                            // load.
                            progressValue += progressStep;
                            if (!Loader.loading) {
                                progressStep += 2;
                            }
                            if (progressValue >= 200) {
                                progressValue = 200;
                                if (!Loader.loading) {
                                    repaint();
                                    serviceRepaints();
                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException error) {
                                        error.printStackTrace();
                                    }
                                    try {
                                        loadScreen(Loader.loadScreenId);
                                    } catch (Exception error) {
                                        error.printStackTrace();
                                    }
                                    progressValue = 0;
                                    progressStep = 10;
                                    break;
                                }
                                progressValue -= progressStep;
                            }
                            break;

                        default:
                            break;
                    }
                    repaint();
                    serviceRepaints();
                    pauseRequested = false;
                }
                Thread.yield();
                long elapsed;
                // Pads the tick to 90 ms; a longer tick moves straight on.
                if ((elapsed = System.currentTimeMillis() - startTime) < 90L) {
                    Thread.sleep(90L - elapsed);
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
        ((MyMIDlet) MyMIDlet.instance).quit();
    }

    private static void resetStageState() {
        // Clears the dialog and stage-end flags, resets the mission manager's state and sets
        // gameState to 0 without running enterState.
        dialogActive = false;
        endFlag = false;
        mission.reset();
        gameState = 0;
    }

    public static void newGame() {
        // Starts over at stage 0 with 0 lives and no stage score. playerDead false makes the next
        // spawn reset stats.
        playerDead = false;
        stage = 0;
        lives = 0;
        mission.reset();
        resetStageState();
        stageScore = 0;
    }

    public static final void shakeScreen(int offset, int unused) {
        // Remembers cameraY so that updateGame can restore it after 4 ticks. A new shake started
        // during a running one takes the already offset cameraY as its base.
        shakeOffset = offset;
        shakeTicks = 4;
        shaking = true;
        shakeBaseY = cameraY;
    }

    private static void clearSpawn(int slot) {
        activeSpawns[slot][0] = -1;
        activeSpawns[slot][1] = -1;
        activeSpawns[slot][2] = -1;
        activeSpawns[slot][3] = -1;
        activeSpawns[slot][4] = -1;
    }

    static void showEmptyAmmoHint(int ticks) {
        emptyNoticeTimer = ticks;
    }

    static void onConditionReached() {
        // Marks the end condition and stops every spawn row.
        endFlag = true;
        stopSpawns();
    }

    static void stopSpawns() {
        // Marks running rows idle but keeps their other fields. Their records stay flagged in
        // spawnedFlags, so they are not queued again this stage.
        for (int i = 0; i < activeSpawns.length; i++) {
            if (activeSpawns[i][0] >= 0) {
                activeSpawns[i][0] = -1;
            }
        }
    }

    static void alertEnemies(boolean resetMode) {
        stopSpawns();
        // Stops spawning and turns every active enemy that is neither dying nor hurt toward the
        // player. A 7-int box carries the player's position, direction and action state with flag
        // 1, followed by alerted mode and animation 4. resetMode first sets mode 0.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive() && !enemies[i].isDying() && !enemies[i].isHurt()) {
                if (resetMode) {
                    enemies[i].setMode(0);
                }
                int[] hit = {player.posX, player.posY, player.direction, player.actionState, 1, 0, 0};
                enemies[i].setCollisionBox(hit);
                enemies[i].setAlerted(true);
                enemies[i].setAnimation(4);
            }
        }
    }

    private static int countEnemies() {
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].isActive()) {
                count++;
            }
        }
        return count;
    }

    private static boolean hasPendingSpawn() {
        // True while any row is running, so the stage clear also waits for queued enemies.
        for (int i = 0; i < activeSpawns.length; i++) {
            if (activeSpawns[i][0] == 0) {
                return true;
            }
        }
        return false;
    }

    static int findFreeSlot(Sprite[] sprites) {
        for (int i = 0; i < sprites.length; i++) {
            // Slots are free when their stateIndex is -1. Callers treat the -1 return as "full" and skip
            // that spawn.
            if (sprites[i].stateIndex == -1) {
                return i;
            }
        }
        return -1;
    }

    private static void spawnEnemy(int slot, int record) {
        // Record layout: [0] type, [1] entry side, [2] row kind, [3] count, [4] x, [5] y, [6..11]
        // passed to spawn, [12] trigger x. Side 0 places the enemy one body width left of the
        // camera, side 1 one width past the view's right edge, and side 2 at y -200. For example,
        // cameraX 300 and width 20 give 280 or 544.
        int recordSize = Enemy.recordSize;
        enemies[slot].spawn(slot, Enemy.spawnData[record * recordSize], 0, Enemy.spawnData[record * recordSize + 4], Enemy.spawnData[record * recordSize + 5], Enemy.spawnData[record * recordSize + 6],
                Enemy.spawnData[record * recordSize + 7], Enemy.spawnData[record * recordSize + 8], Enemy.spawnData[record * recordSize + 9], Enemy.spawnData[record * recordSize + 10],
                Enemy.spawnData[record * recordSize + 11]);
        switch (Enemy.spawnData[record * recordSize + 1]) {
            case 0: // 从屏幕左侧进入
                enemies[slot].posX = cameraX - enemies[slot].width;
                break;
            case 1: // 从屏幕右侧进入
                enemies[slot].posX = cameraX + viewWidth + enemies[slot].width;
                break;
            case 2: // 从上方落下
                enemies[slot].posY = -200;
                break;
            default:
                break;
        }
        System.out.println(new StringBuffer().append("enemy:  x=").append(enemies[slot].posX).append(",y=").append(enemies[slot].posY)
                .append(",,,,screenX=").append(cameraX).toString());
    }

    private static void spawnDoors() {
        // Runs once the camera's right side plus the screen width reaches the map end. The
        // do-while then configures every remaining 5-int record (x, y, type and two parameters)
        // for this stage, and doorIndex advances even when all three door slots are taken.
        if (cameraX + screenWidth >= GameMap.getMapWidth()) {
            int count = Door.doorStatus[stage].length / 5;
            if (doorIndex < count) {
                do {
                    int slot;
                    if ((slot = findFreeSlot(doors)) != -1) {
                        int x = Door.doorStatus[stage][doorIndex * 5];
                        int y = Door.doorStatus[stage][doorIndex * 5 + 1];
                        int type = Door.doorStatus[stage][doorIndex * 5 + 2];
                        int param1 = Door.doorStatus[stage][doorIndex * 5 + 3];
                        int param2 = Door.doorStatus[stage][doorIndex * 5 + 4];
                        doors[slot].configure(x, y, type, param1, param2);
                    }
                    System.out.println(new StringBuffer().append("len=").append(count).append(",doorinfocount=").append(doorIndex)
                            .toString());
                } while (++doorIndex < count);
            }
        }
    }

    private void checkStageCompletion() {
        // Stage clear needs a finished mission (state 2), no active enemy and no running spawn
        // row. After 20 such ticks with no dialog open, the stage number advances and the clear
        // screen (state 6) starts.
        if (!tutorialMode && MissionManager.missionStates[MissionManager.getCurrentMission()] == 2 && enemyCount <= 0 && !hasPendingSpawn()) {
            if (stageTimer >= 20 && !dialogActive) {
                mission.resetGoods();
                stage++;
                onStageEvent(5);
            }
            stageTimer++;
        }
    }

    private static void spawnScatteredTraps() {
        // trapStats rows hold triples whose first value is a count and second an x. Each trap of
        // type 3 goes at x + randomInt(50) and y GameMap.getMapType() - 20 + randomInt(25).
        for (int i = 0; i < TrapSprite.trapStats[stage].length / 3; i++) {
            int count = TrapSprite.trapStats[stage][i * 3];
            int x = TrapSprite.trapStats[stage][i * 3 + 1];
            for (int j = 0; j < count; j++) {
                int slot;
                if ((slot = findFreeSlot(traps)) >= 0) {
                    traps[slot].configure(slot, 3, 0, x + GameUtil.randomInt(50), GameMap.getMapType() - 20 + GameUtil.randomInt(25), 10, 10, GameUtil.randomInt(2), 10);
                }
            }
        }
    }

    private static void spawnTraps() {
        // levelTrapInfo is read in records of trapInfoCount ints: type, x, y, width, height and
        // two parameters. A record finds no slot once all 20 trap slots are taken.
        int recordSize = TrapSprite.trapInfoCount;
        int count = TrapSprite.levelTrapInfo.length / recordSize;
        for (int i = 0; i < count; i++) {
            int slot;
            if ((slot = findFreeSlot(traps)) >= 0) {
                int type = TrapSprite.levelTrapInfo[i * recordSize];
                int x = TrapSprite.levelTrapInfo[i * recordSize + 1];
                int y = TrapSprite.levelTrapInfo[i * recordSize + 2];
                int width = TrapSprite.levelTrapInfo[i * recordSize + 3];
                int height = TrapSprite.levelTrapInfo[i * recordSize + 4];
                int param1 = TrapSprite.levelTrapInfo[i * recordSize + 5];
                int param2 = TrapSprite.levelTrapInfo[i * recordSize + 6];
                traps[slot].configure(slot, type, 0, x, y, width, height, param1, param2);
            }
        }
        System.out.println(new StringBuffer().append("created ").append(count).append(" traps!!").toString());
    }

    private static void spawnSlopes() {
        // Slope.slopeRow is read in records of slopeCount shorts: row, x, y, width, height and a
        // parameter. The record index i selects the slope object, and the free slot number is
        // passed to setBounds.
        int recordSize = Slope.slopeCount;
        int count = Slope.slopeRow.length / recordSize;
        for (int i = 0; i < count; i++) {
            int slot;
            if ((slot = findFreeSlot(slopes)) >= 0) {
                short row = Slope.slopeRow[i * recordSize];
                short x = Slope.slopeRow[i * recordSize + 1];
                short y = Slope.slopeRow[i * recordSize + 2];
                short width = Slope.slopeRow[i * recordSize + 3];
                short height = Slope.slopeRow[i * recordSize + 4];
                short param = Slope.slopeRow[i * recordSize + 5];
                slopes[i].setBounds(slot, row, x, y, width, height, param);
            }
        }
        System.out.println(new StringBuffer().append("created ").append(count).append(" slopes!!").toString());
    }

    private static void spawnBuildings() {
        // HitZone.offsets records hold x, y, width, height and type. Each is applied to
        // buildings[i] together with the free slot number.
        int recordSize = HitZone.counter;
        int count = HitZone.offsets.length / recordSize;
        for (int i = 0; i < count; i++) {
            int slot;
            if ((slot = findFreeSlot(buildings)) >= 0) {
                short x = HitZone.offsets[i * recordSize];
                short y = HitZone.offsets[i * recordSize + 1];
                short width = HitZone.offsets[i * recordSize + 2];
                short height = HitZone.offsets[i * recordSize + 3];
                short type = HitZone.offsets[i * recordSize + 4];
                buildings[i].setBounds(slot, type, x, y, width, height);
            }
        }
        System.out.println(new StringBuffer().append("created ").append(count).append(" buildings!!").toString());
    }

    /**
     * Stage transitions requested by play code: 0 the mission's next stage, 2 the camp stage 0, 3
     * a reload of the current stage, 4 the briefing and then a reload, 5 the stage-clear screen. 1
     * does nothing.
     */
    public final void onStageEvent(int event) {
        switch (event) {
            case 0: // 进入本任务的下一关
                // taskData[mission] lists the mission's stages in order; for {3, 4, 5}, stage 4
                // moves to 5. At the last stage, or at a stage not in the list, nothing happens.
                for (int i = 0; i < MissionManager.taskData[MissionManager.getCurrentMission()].length; i++) {
                    if (stage == MissionManager.taskData[MissionManager.getCurrentMission()][i] && i < MissionManager.taskData[MissionManager.getCurrentMission()].length - 1) {
                        stage = MissionManager.taskData[MissionManager.getCurrentMission()][i + 1];
                        System.out.println(new StringBuffer().append("Go to the next stage of this mission !")
                                .append(stage).toString());
                        changeState(0);
                        changeScreen(6);
                        return;
                    }
                }
                break;

            case 1:
                return;

            case 2: // 回到营地关卡
                stage = 0;
                System.out.println(new StringBuffer().append("Go back to camp stage  immediate!  ").append(stage)
                        .toString());
                changeScreen(6);
                changeState(0);
                return;

            case 3:
                changeState(0);
                changeScreen(6);
                return;

            case 4:
                changeState(1);
                changeScreen(6);
                return;

            case 5:
                changeState(6);
                break;

            default:
                break;
        }
    }

    private static void spawnPlayer(int x, int y) {
        // Stats are reset only on the first spawn after newGame. Stage 15 starts the player in
        // state 17 at y 0 with a death recovery pending. Elsewhere the player starts in state 0 at
        // (x, y) with a hit recovery pending, which updateState clears through endHitStun before
        // input is taken.
        if (!playerDead) {
            playerDead = true;
            player.resetStats();
        }
        if (stage == 15) {
            player.initialize(0, 0, 17, x, 0, 1);
            player.markDeathPending();
        } else {
            player.initialize(0, 0, 0, x, y, 1);
            player.markHit();
            if (stage == 9 || stage == 10) {
                player.setGrounded(true);
            }
        }
        // In sniper stages any firing burst is stopped and the player is spawned again in state 0.
        if (sniperStages[stage] == 1) {
            player.setFiring(false);
            player.initialize(0, 0, 0, x, y, 1);
            startFadeIn();
        }
    }

    public static void respawnPlayer(int x, int y) {
        // Full health, power 0, a fresh spawn, enemies alerted without a mode reset, and one life
        // used.
        player.setBlood(player.getMaxBlood());
        player.setPower(0);
        spawnPlayer(x, y);
        alertEnemies(false);
        lives--;
        System.out.println(new StringBuffer().append("relive role,remain life=").append(lives).toString());
    }

    private static void initStage() {
        // Resets spawning, sniper and camera state, places the player and centres the camera on
        // the player, recreates every pool, then places the stage's static objects.
        // Enemy.spawnData must already hold this stage's records, because spawnedFlags is sized
        // from it.
        doorIndex = 0;
        endFlag = false;
        stopSpawns();
        cameraX = 0;
        cameraY = 0;
        spawnedFlags = new int[Enemy.spawnData.length / Enemy.recordSize];
        for (int i = 0; i < activeSpawns.length; i++) {
            clearSpawn(i);
        }
        specialEnemyData = null;
        specialEnemySpawned = null;
        specialEnemyCount = 0;
        specialEnemyTimer = 0;
        snipeX = 0;
        snipeY = 0;
        snipeW = 0;
        snipeH = 0;
        snipeDx = 0;
        snipeDy = 0;
        snipeRedraw = false;
        snipeShake = 0;
        if (sniperStages[stage] == 1) {
            snipeX = viewWidth >> 1;
            snipeY = viewHeight >> 1;
            snipeW = menuImages[0].getWidth();
            snipeH = menuImages[0].getHeight();
            snipeDx = 0;
            snipeDy = 0;
            snipeShake = 0;
            snipeRedraw = false;
            System.out.println(new StringBuffer().append("snipeX=").append(snipeX).append(",snipeY=").append(snipeY)
                    .append(",snipeW=").append(snipeW).append(",snipeH=").append(snipeH).toString());
        }
        // The player is spawned before the pools are rebuilt, since the player is not part of
        // them.
        spawnPlayer(-28, GameMap.getMapType() - 50);
        int playerX = player.posX;
        int playerY = player.posY;
        // The camera centres on the player using the full screen size and is then clamped to the
        // map.
        cameraX = playerX - (screenWidth >> 1);
        cameraY = playerY - (screenHeight >> 1);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + screenWidth > GameMap.getMapWidth()) {
            cameraX = GameMap.getMapWidth() - screenWidth;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY + screenHeight > GameMap.getMapWidth()) {
            cameraY = GameMap.getMapHeight() - screenHeight;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        for (int i = 0; i < mines.length; i++) {
            mines[i] = new Hazard();
        }
        for (int i = 0; i < planes.length; i++) {
            planes[i] = new Npc();
        }
        for (int i = 0; i < traps.length; i++) {
            traps[i] = new TrapSprite();
        }
        for (int i = 0; i < slopes.length; i++) {
            slopes[i] = new Slope();
        }
        for (int i = 0; i < buildings.length; i++) {
            buildings[i] = new HitZone();
        }
        for (int i = 0; i < turrets.length; i++) {
            turrets[i] = new Trap();
        }
        for (int i = 0; i < planes.length; i++) {
            planes[i] = new Npc();
        }
        for (int i = 0; i < doors.length; i++) {
            doors[i] = new Door();
        }
        for (int i = 0; i < drops.length; i++) {
            drops[i] = new EffectPlayer();
        }
        spawnScatteredTraps();
        spawnSlopes();
        spawnBuildings();
        spawnTraps();
        // The mission's condition flag is set only on the last stage in its list.
        if (stage == MissionManager.taskData[MissionManager.getCurrentMission()][MissionManager.taskData[MissionManager.getCurrentMission()].length - 1]) {
            MissionManager.setConditionMet(true);
        } else {
            MissionManager.setConditionMet(false);
        }
        stageTimer = 0;
        System.gc();
    }

    private static void loadAnykeyImages() {
        for (int i = 0; i < anykeyImages.length; i++) {
            if (anykeyImages[i] == null) {
                anykeyImages[i] = GameUtil.loadImage(new StringBuffer().append("/anykey/").append(i).append(".png").toString());
            }
        }
    }

    private static void loadMainMenuImages() {
        // Loads indices 6..12 only. releaseMenuImages clears the whole array, so these are loaded
        // again on the next menu visit.
        for (int i = 6; i < mainMenuImages.length; i++) {
            if (mainMenuImages[i] == null) {
                mainMenuImages[i] = GameUtil.loadImage(new StringBuffer().append("/mainmenu/M").append(i).append(".png").toString());
            }
        }
    }

    public static void releaseMenuImages() {
        logoImage = null;
        for (int i = 0; i < mainMenuImages.length; i++) {
            mainMenuImages[i] = null;
        }
    }

    public static void loadHudImages() {
        // Loads the HUD, shop, dialog and pause images; slots that are already filled are kept.
        for (int i = 0; i < hudImages.length; i++) {
            if (hudImages[i] == null) {
                hudImages[i] = GameUtil.loadImage(new StringBuffer().append("/statebar/S").append(i).append(".png").toString());
            }
        }
        loadShopImages();
        loadDialogImages();
        loadGameMenuImages();
    }

    private static void loadDialogImages() {
        for (int i = 0; i < dialogImages.length; i++) {
            if (dialogImages[i] == null) {
                dialogImages[i] = GameUtil.loadImage(new StringBuffer().append("/dialog/D").append(i).append(".png").toString());
            }
        }
    }

    private static void loadShopImages() {
        for (int i = 0; i < shopImages.length; i++) {
            if (shopImages[i] == null) {
                shopImages[i] = GameUtil.loadImage(new StringBuffer().append("/shop/S").append(i).append(".png").toString());
            }
        }
    }

    private static void loadGameMenuImages() {
        for (int i = 0; i < gameMenuImages.length; i++) {
            if (gameMenuImages[i] == null) {
                gameMenuImages[i] = GameUtil.loadImage(new StringBuffer().append("/gamemenu/G").append(i).append(".png").toString());
            }
        }
    }

    private static void loadTaskIcon() {
        // Maps a mission index to an icon file; missions 3 and 8 share file 3.
        int[] iconIds = {0, 1, 2, 3, 4, 5, 6, 7, 3, 8};
        if (taskIcon != null) {
            taskIcon = null;
        }
        // In the camp stage the icon shows the next mission if its state is 1; elsewhere it shows
        // the current mission's icon, also only in state 1. Otherwise taskIcon stays null.
        if (stage == 0) {
            int unlockedMission = MissionManager.getNextIndex();
            if (MissionManager.missionStates[unlockedMission] != 0 && MissionManager.missionStates[unlockedMission] == 1) {
                try {
                    taskIcon = GameUtil.loadImage(new StringBuffer().append("/taskicons/").append(iconIds[unlockedMission]).append(".png").toString());
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        } else {
            int currentMission = MissionManager.getCurrentMission();
            if (MissionManager.missionStates[currentMission] == 1) {
                try {
                    taskIcon = GameUtil.loadImage(new StringBuffer().append("/taskicons/").append(iconIds[currentMission]).append(".png").toString());
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
    }

    // 对话文本以 '\f' 分段，每段首字符为说话者编号
    public static void initDialog(int dialogId, String text) {
        // Opens the box animation from step 0 and takes the first segment, whose leading digit
        // 0..4 becomes dialogSpeaker. The text must be non-empty and start with a digit, or
        // parseInt or substring throws to the caller. A digit above 4 is left in the text, and the
        // speaker keeps its previous value.
        System.out.println(new StringBuffer().append("initDialog:").append(dialogId).append("   ").append(text).toString());
        dialogActive = true;
        dialogAnimStep = 0;
        dialogText = text;
        if (Integer.parseInt((dialogSegment = nextDialogSegment()).substring(0, 1)) == 0) {
            dialogSpeaker = 0;
            dialogSegment = dialogSegment.substring(1);
            return;
        }
        if (Integer.parseInt(dialogSegment.substring(0, 1)) == 1) {
            dialogSpeaker = 1;
            dialogSegment = dialogSegment.substring(1);
            return;
        }
        if (Integer.parseInt(dialogSegment.substring(0, 1)) == 2) {
            dialogSpeaker = 2;
            dialogSegment = dialogSegment.substring(1);
            return;
        }
        if (Integer.parseInt(dialogSegment.substring(0, 1)) == 3) {
            dialogSpeaker = 3;
            dialogSegment = dialogSegment.substring(1);
            return;
        }
        if (Integer.parseInt(dialogSegment.substring(0, 1)) == 4) {
            dialogSpeaker = 4;
            dialogSegment = dialogSegment.substring(1);
        }
    }

    private static String nextDialogSegment() {
        // Cuts off the text before the first form feed and keeps the rest. Without a form feed it
        // returns everything and leaves dialogText empty. For example, "0Go\f1Yes" gives "0Go" and
        // then "1Yes". An empty dialogText is returned as it is.
        for (int i = 0; i < dialogText.length(); i++) {
            if (dialogText.charAt(i) == '\f') {
                String segment = dialogText.substring(0, i);
                dialogText = dialogText.substring(i + 1);
                return segment;
            }
            if (i == dialogText.length() - 1) {
                String segment = dialogText.substring(0);
                dialogText = "";
                return segment;
            }
        }
        return dialogText;
    }

    private static void drawDialogText(Graphics g, String text, int x, int y, int lineCount, int maxWidth, int offsetX, int offsetY, int color) {
        // Called once per frame while the panel is open. On the first call for a segment it wraps
        // the text into dialogLines by the same rules as wrapText; after that it types one more
        // character per frame. Lines above the current one on the page are drawn in full, each
        // with a 1 px black shadow up and to the left.
        linesPerDialog = 2;
        if (dialogLineCount == 0) {
            // 按宽度拆分对话文本
            Font font = gameFont;
            String rest = text;
            int lastLength = 1;
            try {
                while (!rest.equals("")) {
                    int end;
                    if ((end = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
                        end = -1;
                    }
                    if (end == -1) {
                        if (lastLength > rest.length()) {
                            end = rest.length();
                        } else {
                            end = lastLength;
                            int step = font.stringWidth(rest.substring(0, end)) > maxWidth ? -1 : 1;
                            if (end < rest.length()) {
                                while ((font.stringWidth(rest.substring(0, end)) > maxWidth
                                        || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
                                        && (end += step) != rest.length()) {
                                }
                            }
                        }
                    }
                    lastLength = end;
                    dialogLineCount++;
                    dialogLines[dialogLineCount - 1] = rest.substring(0, end);
                    if (end == rest.length()) {
                        rest = "";
                        continue;
                    }
                    if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
                        rest = rest.substring(1);
                    }
                }
            } catch (Exception error) {
                System.out.println(new StringBuffer().append("getSubsection:").append(error).toString());
            }
        }
        // 逐字显示
        if (dialogCharIndex >= dialogLines[dialogLineIndex].length()) {
            // At the end of a line it moves to the next line if that line is on this page, and
            // otherwise marks the page end. Running past the last line pins to its full text and
            // ends the page.
            if (dialogLineIndex < linesPerDialog - 1 + dialogPage * linesPerDialog) {
                dialogLineIndex++;
                dialogCharIndex = 0;
            } else {
                dialogPageEnd = true;
            }
            if (dialogLineIndex >= dialogLineCount) {
                dialogLineIndex = dialogLineCount - 1;
                dialogCharIndex = dialogLines[dialogLineIndex].length();
                dialogPageEnd = true;
            }
        } else {
            dialogCharIndex++;
        }
        String shown = dialogLines[dialogLineIndex].substring(0, dialogCharIndex);
        int row = dialogLineIndex % linesPerDialog;
        for (int i = 0; i < row; i++) {
            g.setColor(0);
            g.drawString(dialogLines[i + dialogPage * linesPerDialog], x - 1, y + i * gameFont.getHeight() - 1, 20);
            g.setColor(16711680);
            g.drawString(dialogLines[i + dialogPage * linesPerDialog], x, y + i * gameFont.getHeight(), 20);
        }
        g.setColor(0);
        g.drawString(shown, x - 1, y + row * gameFont.getHeight() - 1, 20);
        g.setColor(16711680);
        g.drawString(shown, x, y + row * gameFont.getHeight(), 20);
    }

    private static String[] wrapText(String text, Font font, int maxWidth) {
        // Greedy wrapping. A newline is used as the break when the text before it (less its last
        // character) is narrower than maxWidth, and a newline at index 0 yields an empty line.
        // Otherwise the break search starts at the previous line's length and steps by one toward
        // the longest prefix that fits. With 12 px characters and 160 px, lines are 13 characters:
        // the first search climbs from 1, and later searches start at 13. Errors are printed, and
        // the lines found so far are returned.
        Vector lines = new Vector();
        String rest = text;
        int lastLength = 1;
        try {
            while (!rest.equals("")) {
                int end;
                if ((end = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
                    end = -1;
                }
                if (end == -1) {
                    // When the remainder is shorter than the last line, it is taken whole as the
                    // final line.
                    if (lastLength > rest.length()) {
                        end = rest.length();
                    } else {
                        end = lastLength;
                        int step = font.stringWidth(rest.substring(0, end)) > maxWidth ? -1 : 1;
                        if (end < rest.length()) {
                            while ((font.stringWidth(rest.substring(0, end)) > maxWidth
                                    || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
                                    && (end += step) != rest.length()) {
                            }
                        }
                    }
                }
                lastLength = end;
                lines.addElement(rest.substring(0, end));
                if (end == rest.length()) {
                    rest = "";
                    continue;
                }
                // A newline right after a break is dropped so that the next line does not start
                // with it.
                if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void startFadeIn() {
        // Starts from full black, and paint then lowers the opacity by 20 per frame.
        fadeOut = false;
        fadeIn = true;
        fadeAlpha = 255;
    }

    private static int[] createFadePixels(int alpha) {
        // Black pixels with opacity alpha in the top byte; for example, 128 gives 0x80000000, a
        // half-covering black.
        int[] pixels = new int[screenWidth * screenHeight];
        for (int i = 0; i < screenWidth * screenHeight; i++) {
            pixels[i] = alpha << 24;
        }
        return pixels;
    }

    private static void createOverlay(int width, int height, int color) {
        // Fills an image black, reads back its pixels and masks the alpha byte with 0x33. The
        // result is black at 0x33 out of 0xFF opacity, about 20 percent.
        fadeBuffer = new int[width * height];
        Image image = Image.createImage(width, height);
        Graphics imageGraphics = image.getGraphics();
        imageGraphics.setColor(0);
        imageGraphics.fillRect(0, 0, width, height);
        image.getRGB(fadeBuffer, 0, width, 0, 0, width, height);
        for (int i = 0; i < fadeBuffer.length; i++) {
            fadeBuffer[i] = fadeBuffer[i] & 0x33ffffff;
        }
    }

    private static void drawOverlay(Graphics g, int width, int height, int x, int y) {
        g.drawRGB(fadeBuffer, 0, width, 0, 0, width, height, true);
    }

    private static void drawArrow(Graphics g, int x, int y, int direction, int color) {
        // Draws a three-row triangle: direction 0 widens downward from its tip at (x, y), 1 widens
        // upward, and 2 and 3 widen sideways. It is drawn only on blink-on frames.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(13943916);
        if (isBlinkOn(3)) {
            switch (direction) {
                case 0: // 上
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y + i, x + i, y + i);
                    }
                    break;
                case 1: // 下
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y - i, x + i, y - i);
                    }
                    break;
                case 2:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x + i, y - i, x + i, y + i);
                    }
                    break;
                case 3:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y - i, x - i, y + i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 狙击关卡：收集已进入视野的出生点，随机挑选一个生成敌人
    private static void prepareSniper() {
        try {
            // While no special enemies remain, every triggered and unflagged record is flagged and
            // copied, through strings in a Vector, into specialEnemyData.
            if (MissionManager.missionStates[MissionManager.getCurrentMission()] != 2) {
                if (specialEnemyCount <= 0) {
                    Vector records = new Vector();
                    for (int i = 0; i < Enemy.spawnData.length / Enemy.recordSize; i++) {
                        if (cameraX + viewWidth + Math.abs(cameraDelta) >= Enemy.spawnData[i * Enemy.recordSize + 12] && spawnedFlags[i] == 0) {
                            for (int j = 0; j < Enemy.recordSize; j++) {
                                records.addElement(new StringBuffer().append(Enemy.spawnData[i * Enemy.recordSize + j]).append("")
                                        .toString());
                            }
                            spawnedFlags[i] = 1;
                        }
                    }
                    if (records.size() > 0) {
                        specialEnemyData = new int[records.size()];
                        specialEnemySpawned = new int[specialEnemyData.length / Enemy.recordSize];
                        for (int i = 0; i < specialEnemyData.length; i++) {
                            specialEnemyData[i] = Integer.parseInt(records.elementAt(i).toString());
                        }
                        specialEnemyCount = specialEnemyData.length / Enemy.recordSize;
                    }
                }
                // Sniper enemies use slot 0 only. When that slot is empty and the timer has run
                // out, a random record is tried; a pick that was already used leaves the timer
                // expired, so another pick follows next tick. After a spawn, the next one waits 10
                // + randomInt(30) ticks.
                Enemy sniperTarget = enemies[0];
                if (specialEnemyCount > 0 && !sniperTarget.isActive() && --specialEnemyTimer <= 0) {
                    int pick = GameUtil.randomInt(specialEnemySpawned.length);
                    if (specialEnemySpawned[pick] == 0) {
                        int recordSize = Enemy.recordSize;
                        sniperTarget.spawn(0, specialEnemyData[pick * recordSize], 0, specialEnemyData[pick * recordSize + 4], specialEnemyData[pick * recordSize + 5], specialEnemyData[pick * recordSize + 6],
                                specialEnemyData[pick * recordSize + 7], specialEnemyData[pick * recordSize + 8], specialEnemyData[pick * recordSize + 9], specialEnemyData[pick * recordSize + 10],
                                specialEnemyData[pick * recordSize + 11]);
                        specialEnemySpawned[pick] = 1;
                        specialEnemyCount--;
                        specialEnemyTimer = 10 + GameUtil.randomInt(30);
                    }
                }
            }
        } catch (Exception error) {
            System.out.println(new StringBuffer().append("create special enemy err:").append(error).toString());
            error.printStackTrace();
        }
    }
}
