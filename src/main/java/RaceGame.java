/*
 * Runs one level of a pseudo-3D road race: it builds a track from a seed, advances a tick-driven
 * state machine, and paints road, sky, actors and HUD. loadLevel allocates buffers, loads the
 * engine tables, world art, cars and markers, then calls generateRandomLevel, which lays out parts
 * and strips and a spawn list sorted by distance. update runs the current state (1 intro zoom, 2
 * racing, 3 arrest, 4 past the finish, 6 credits; 5 and 7 are end states), then moves the camera,
 * rain and clouds. roadX and roadY read cameraSegment, currentPart and the next-part values that
 * updateCamera sets, so paint depends on update having run first. All state is static and shared
 * between these steps, and track positions carry 10 fractional bits, so >> 10 gives whole units.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceGame extends RaceBase
{
    /**
     * Bit flags copied from world field 17 by loadWorld: value 2 closes the left roadside, value 1
     * closes the right roadside, and value 4 forbids tunnel strips (type 2) during generation.
     */
    static int worldFlags;
    // 18 values per world
    private static final int[] WORLD_DATA;
    /**
     * Column numbers into curveWeights and the curve profile stored in level field 3; partWeight
     * reads curveWeights[part * 6 + profile].
     */
    private static byte curveProfile0;
    private static byte curveProfile1;
    private static byte curveProfile2;
    private static byte curveProfile3;
    private static byte curveProfile4;
    private static byte curveProfile5;
    /**
     * Eight rows of six weights, one row per road part and one column per curve profile; a zero
     * weight means that part is never drawn for that profile.
     */
    private static byte[] curveWeights;
    /**
     * Successor graph over the 10 strip types: nextStrip draws the next type among these entries
     * by weight, and findPath searches the same graph when generation is steered toward a target
     * type.
     */
    private static byte[][] stripSuccessors;
    /**
     * Pairs (minimum, maximum) of how many consecutive strips of one type are laid down. Type 0
     * reads 5 and 15, so a plain run lasts 5 + MathUtil.random(10) strips; type 9 reads 10 and 10,
     * so a checkpoint run is always 10 strips long.
     */
    private static byte[] stripRepeat;
    /**
     * Offsets inside one stripRepeat pair and the pair size; generation reads the minimum at strip
     * * repeatStride and the maximum one entry later.
     */
    private static byte repeatMinIndex;
    private static byte repeatMaxIndex;
    private static byte repeatStride;
    /**
     * Column numbers into stripWeights and the strip profile stored in level field 4; stripWeight
     * reads stripWeights[strip * 4 + profile].
     */
    private static byte stripProfile0;
    private static byte stripProfile1;
    private static byte stripProfile2;
    private static byte stripProfile3;
    /**
     * Ten rows of four weights, one row per strip type and one column per strip profile, stored as
     * bytes so no weight exceeds 127.
     */
    private static byte[] stripWeights;
    /**
     * Eight ints per level at level * 8 + field: 0 world, 1 track seed, 2 length in parts, 3 curve
     * profile, 4 strip profile, 5 world seed, 6 traffic amount, 7 the value setCustomLevel stores
     * as a track variant.
     */
    private static int[] levelTable;
    /**
     * Level record used for level -3, the credits run, in the same eight-field layout as
     * levelTable.
     */
    private static final int[] INTRO_LEVEL;
    /**
     * Built on first use by updateFinishCountdown; its number is rewritten each tick with the
     * seconds left after a custom level (-2) is finished.
     */
    private static TextRenderer countdownText;
    /**
     * GameScreen.frameTime at the moment the player crossed the finish of a custom level; the
     * countdown ends 3500 ms later.
     */
    private static long finishTime;
    /**
     * Eight-field record for level -2, filled by setCustomLevel and read by getLevelData.
     */
    private static int[] customLevel;
    /**
     * Per-difficulty factors passed with level field 6 to MathUtil.mul to get trafficTarget;
     * indexed directly by GameScreen2.difficulty, so only 0, 1 and 2 are valid.
     */
    private static final int[] TRAFFIC_SCALE;
    /**
     * Parallel to CURVE_PROFILE_ICONS: entry i names a curve profile and the icon number shown for
     * it.
     */
    static final byte[] CURVE_PROFILE_ORDER;
    static final int[] CURVE_PROFILE_ICONS;
    /**
     * The distinct field-0 values of WORLD_DATA; each name is shared by two consecutive worlds,
     * and WORLD_FIRST_INDEX gives the first world of each pair (0, 2, 4, 6).
     */
    static final int[] WORLD_NAMES;
    static final int[] WORLD_FIRST_INDEX;
    /**
     * Parallel to STRIP_PROFILE_ICONS: entry i names a strip profile and its icon number.
     */
    static final byte[] STRIP_PROFILE_ORDER;
    static final int[] STRIP_PROFILE_ICONS;
    /**
     * State before the last setState; the title slides out only when state 2 was entered from
     * state 1.
     */
    private static int previousState;
    /**
     * Race state driven by update: 1 intro zoom, 2 racing, 3 arrested, 4 past the finish, 5
     * results, 6 credits scroll, 7 credits done; isFinished reports 5 and 7.
     */
    public static int state;
    /**
     * Ticks since the last setState; update increments it before running the state, so the first
     * tick after a change sees 1.
     */
    private static int stateTicks;
    static SpriteSheet[] effectSprites;
    /**
     * Up to five sky sheets copied from the world archive: 0 the front skyline strip, 1 the back
     * strip, 2 clouds, 3 a single frame drawn centred over the horizon; any may be null.
     */
    private static SpriteSheet[] skySprites;
    /**
     * First int property of the front layer, used to place the back layer and sky frame 3 relative
     * to the front layer.
     */
    private static int skyLayerOffset;
    /**
     * Frame sequences passed to paintRow for the front and back sky layers, built by
     * randomSequence; null when the layer is missing or has one frame.
     */
    private static byte[] frontLayerSequence;
    private static byte[] backLayerSequence;
    private static int skyTopColor;
    private static int skyBottomColor;
    /**
     * Cloud band in screen pixels: x wraps between cloudMinX and cloudMaxX, and y is spread
     * between cloudTop and cloudBottom.
     */
    private static int cloudMinX;
    private static int cloudMaxX;
    private static int cloudTop;
    private static int cloudBottom;
    /**
     * Cloud x with 10 fractional bits; cloudY is in pixels and painted below topRow, cloudSpeed is
     * added to cloudX every tick.
     */
    private static int[] cloudX;
    private static int[] cloudY;
    private static byte[] cloudFrame;
    private static int[] cloudSpeed;
    /**
     * Index of the loaded world; -1 when none is loaded.
     */
    private static int currentWorld;
    /**
     * Level last loaded by loadLevel: -2 custom, -3 credits, -1 none; checked in states 2 and 4 to
     * pick the custom-level finish.
     */
    private static int levelId;
    /**
     * Top of the credits text, lowered each tick by creditsSpeed (1 to 4) while state 6 runs.
     */
    private static int creditsY;
    private static int creditsSpeed;
    static int paletteColor1;
    static int paletteColor2;
    static int tunnelColor;
    static int paletteColor3;
    static int paletteColor4;
    static int paletteColor5;
    /**
     * Fill color painted behind the title, world name and message labels.
     */
    private static int labelColor;
    // per entry: target tile, source tile, flip mode
    private static final byte[] TILE_FLIPS;
    private static final int TILE_FLIP_COUNT;
    /**
     * Depth table from /engine.dat: entries 1 to 99 are projected onto road rows by paint, and
     * entry 79 also sets how far ahead updateCamera samples the road; engineOffsets holds the
     * matching row divisors.
     */
    private static int[] engineTable;
    private static int[] engineOffsets;
    /**
     * Road tiles of 32 by 32 ints, tile n starting at n * 1024; 11264 ints hold 11 tiles.
     */
    private static int[] tileBuffer;
    /**
     * Pixels of the bottom 80 screen rows; paint writes road and ground into it and blits it with
     * drawRGB.
     */
    private static int[] frameBuffer;
    /**
     * Lateral camera position, set to 15/16 of the player's x so the player drifts slightly off
     * centre on wide moves.
     */
    public static int cameraX;
    private static int cameraOffset;
    /**
     * Track position of the camera: the player's position minus 43008 minus cameraBehind, frozen
     * in states 4 and 5.
     */
    public static int cameraZ;
    /**
     * cameraZ of the previous tick; updateRain uses the difference to push drops outward as the
     * camera moves forward.
     */
    private static int previousCameraZ;
    /**
     * Extra distance kept behind the player; the intro eases it from 655360 down to 3072 and the
     * arrest pulls it out to 56320.
     */
    private static int cameraDistance;
    /**
     * Track segment under the camera's sample point. roadX and roadY use exact part data for this
     * segment, a continuation for later ones, and return 0 for earlier ones.
     */
    public static int cameraSegment;
    public static int previousSegment;
    /**
     * partSequence entry of cameraSegment, cached so roadX and roadY index partX and partY without
     * a lookup.
     */
    private static int currentPart;
    /**
     * Continuation of the current part's end (position, per-point step and slope), recomputed when
     * cameraSegment changes so later segments join the current one.
     */
    private static int nextPartX;
    private static int nextPartXStep;
    private static int nextPartXSlope;
    private static int nextPartY;
    private static int nextPartYStep;
    private static int nextPartYSlope;
    /**
     * roadCurve << 2 from the last updateCamera; it shifts the sky layers sideways, and skyScroll
     * absorbs jumps so the sky does not snap.
     */
    private static int horizonShift;
    private static int horizonDrift;
    private static int skyScroll;
    /**
     * Highest screen row that received road this frame; 80 means no road row was projected.
     */
    public static int topRow;
    /**
     * Per-row results of paint's projection: rowScales is the texel step, rowDistances the
     * distance ahead of the camera, rowEnds the raw depth value; rowBuffer holds depth << 10.
     */
    private static int[] rowScales;
    static int[] rowDistances;
    private static int[] rowBuffer;
    /**
     * Left and right road pixel edges painted last frame, so ground is only refilled where the
     * road has moved away.
     */
    private static int[] rowEnds;
    private static int[] rowLeftEdges;
    private static int[] rowRightEdges;
    /**
     * Ground color cached per row: left side at row * 2, right side at row * 2 + 1; a mismatch
     * forces the whole side of that row to be refilled.
     */
    private static int[] rowGroundColors;
    /**
     * Road x at the camera's sample point; paint subtracts it so the road is drawn relative to
     * that point.
     */
    public static int roadCenterX;
    /**
     * Road x change over the next 32 units, used for the curve correction in paint and for sky
     * shifting.
     */
    public static int roadCurve;
    /**
     * Road y at the sample point plus a quarter of the player's y, subtracted from every row's
     * road height.
     */
    public static int roadHeight;
    /**
     * Road y change per unit just ahead of the sample point; paint tilts the projection by it.
     */
    public static int roadSlope;
    /**
     * Player's rowDistance from its last screen update; paint's curve correction is zero at this
     * depth. It keeps its last value in state 4.
     */
    public static int playerRowDistance;
    /**
     * Where the projection turns back downward behind a crest, paint records the distance and last
     * row here, at most 32 entries; columnCount is how many are set.
     */
    public static int[] columnSlices;
    public static int[] columnHeights;
    public static int columnCount;
    /**
     * Track length in parts; one part is 64 rows of 32 units, 2097152 in fixed point.
     */
    private static int partCount;
    /**
     * Start line at 682 units; finishZ sits 1200 units before the track end, so 20 parts give
     * 41943040 - 1228800 = 40714240.
     */
    private static int startZ;
    private static int finishZ;
    /**
     * Eight road parts of 64 points each from /parts.dat; the slope arrays hold each point's
     * change per unit, with 10 fractional bits.
     */
    private static int[] partX;
    private static int[] partXSlope;
    private static int[] partY;
    private static int[] partYSlope;
    /**
     * Which of the 8 parts each segment uses; segment 0 is always part 0.
     */
    private static int[] partSequence;
    /**
     * Strip type for each 128-unit stretch of track, 16 strips per part; paint reads it for tiles
     * and generation places objects from it.
     */
    private static byte[] stripMap;
    /**
     * Innermost tunnel-strip road edges found this frame, with the row and track z where each was
     * seen.
     */
    static int tunnelLeft;
    static int tunnelLeftRow;
    static int tunnelLeftZ;
    static int tunnelRight;
    static int tunnelRightRow;
    static int tunnelRightZ;
    /**
     * Per-driver arrays over all 5 drivers, including the player's index
     * GameScreen2.selectedChoice[0]: elapsed time in steps of 70 per tick, and the finishing place
     * or -1.
     */
    private static int[] opponentElapsed;
    private static int[] opponentPlace;
    /**
     * Drivers past the finish so far, player included; the first finisher gets place 0.
     */
    private static int finishedCount;
    /**
     * Time value shown in the HUD; updateTimeDisplay moves it toward the player's elapsed time by
     * at most 1087 per tick.
     */
    private static int displayedTime;
    /**
     * Largest value of each time digit, left to right; the 5 at index 2 makes that digit wrap at
     * 6, as in minutes and seconds.
     */
    private static final int[] TIME_DIGIT_LIMITS;
    private static int[] timeDigits;
    // per strip type: 4 quarters of 7 tile columns, -1 is ground
    public static final byte[] STRIP_TILES;
    /**
     * Near ground colors from world fields 2 and 4; when a far color differs, the gradient arrays
     * hold one blended color per road row instead.
     */
    static int leftGroundColor;
    static int rightGroundColor;
    private static int[] leftGroundGradient;
    private static int[] rightGroundGradient;
    /**
     * Live actors ordered far to near by sortActors, at most 64; the pools below own the reusable
     * objects each kind is drawn from.
     */
    private static TrackObject[] actors;
    static Car[] carPool;
    private static MarkerSprite[] markerPool;
    private static Skid[] skidPool;
    static Particle[] particlePool;
    private static Opponent[] opponentPool;
    /**
     * Number of live type 1 actors; while non-zero, tunnel strips paint their ground in
     * tunnelColor.
     */
    private static int activeSkids;
    /**
     * Live actors in actors; nextSpawn is the index of the first spawn-list entry not yet spawned
     * or skipped.
     */
    private static int actorCount;
    private static int nextSpawn;
    /**
     * Spawn list as parallel arrays (type, x, z, parameter), sorted by z after generation and
     * grown 50 at a time.
     */
    private static int[] objectTypes;
    private static int[] objectX;
    private static int[] objectDistances;
    private static int[] objectParams;
    private static int objectCount;
    /**
     * Player car from carPool; ghost is a second car kept at 0 except during an arrest, when it
     * trails just behind the player.
     */
    static Car player;
    private static Car ghost;
    /**
     * Pairs (low, high) of player speed per police band: during a chase, going faster than high
     * lowers the alert by 40 per tick, going slower than low raises it by 60.
     */
    private static final int[] POLICE_SPEED_BANDS;
    /**
     * Ticks without an offense before the alert starts to fall by 50 per tick; set per difficulty.
     */
    private static int policeCalmTicks;
    /**
     * Police alert, 0 to 10000: offenses add to it, 5400 starts a chase and 10000 is an arrest.
     */
    private static int policeAlert;
    private static int ticksSinceOffense;
    /**
     * Arrests this race; the third ends the race with the player last.
     */
    private static int arrestCount;
    /**
     * Police band counter: starts at the difficulty base, rises with each chase and resets on
     * arrest.
     */
    private static int policeLevel;
    /**
     * Ticks since the chase began, or -1 when no chase is running; speed bands only apply from
     * tick 30.
     */
    private static int chaseTicks;
    /**
     * Desired number of traffic cars; updateTraffic adds 2 because carCount also counts the player
     * and ghost.
     */
    private static int trafficTarget;
    private static int carCount;
    /**
     * Ticks to wait after a traffic car is spawned; set to 5 on success.
     */
    private static int spawnCooldown;
    /**
     * Track z of the next checkpoint strip run, or -1 when none is left.
     */
    private static int nextCheckpointZ;
    /**
     * One color per driver for the progress gauge marks and the leader line.
     */
    static final int[] OPPONENT_COLORS;
    private static int gaugeY;
    private static int gaugeHeight;
    private static int leftGaugeX;
    private static int rightGaugeX;
    private static int textWidth;
    /**
     * Triples (y, width, height) that clip the face drawn inside each HUD panel.
     */
    private static short[] portraitClips;
    private static int portraitX;
    private static int portraitY;
    private static int digitSpacing;
    /**
     * Bars shown in the speed and alert meters; each moves one bar per tick toward its target.
     */
    private static int speedBars;
    private static int alertBars;
    /**
     * Blink phase bounces between 0 and 256 by 64 per tick; blink uses it to mix colors and
     * several HUD items hide while it is 128 or more.
     */
    private static int blinkStep;
    private static int blinkPhase;
    /**
     * Title and world name slide positions and the distances they travel, from off-screen left to
     * the centre and on to the right.
     */
    private static int titleWidth;
    private static int titleX;
    private static int worldNameWidth;
    private static int worldNameX;
    private static TextRenderer titleText;
    /**
     * Strip where the next checkpoint search starts; -1 after the last checkpoint has been passed.
     */
    private static int checkpointStrip;
    /**
     * Scratch flags for findPath, one per strip type, cleared by stepToward before each search.
     */
    private static boolean[] visitedStrips;
    /**
     * Seven HUD sheets from /racegui: 0 speed bars, 1 alert bars, 2 gauge, 3 time digits, 4 side
     * panel, 5 leader icon, 6 overlay shown while no chase runs.
     */
    static SpriteSheet[] hudSprites;
    /**
     * Right-hand portrait: the driver shown (5 is the police face animation), the one waiting to
     * slide in, and the slide amount, 0 in place to 256 hidden.
     */
    private static int shownOpponent;
    private static int pendingOpponent;
    private static int portraitSlide;
    /**
     * Shared result buffer: stripAt fills 0 and 1, tileAt 2 and 3, roadBounds 4 and 5, so a caller
     * must read each result before calling the same helper again.
     */
    private static int[] scratch;
    // per message: sample, text, priority, flags
    private static final int[] MESSAGES;
    /**
     * One flag per message, 14 in all; a message with a sample plays it the first time only and
     * later calls show its text.
     */
    private static boolean[] messagePlayed;
    /**
     * Message being shown or -1; messageTicks counts down its life (-1 never expires) and
     * messageBlink counts down its blinking.
     */
    private static int currentMessage;
    private static int messageTicks;
    private static int messageBlink;
    /**
     * Simulated track position of each driver and their per-chunk advance per tick; the player's
     * own entries are not advanced.
     */
    private static int[] opponentDistance;
    private static int[][] opponentChunkSteps;
    /**
     * Number of equal track chunks the opponents' pacing is split into.
     */
    private static int chunkCount;
    /**
     * Opponent that last set the furthest distance; leaderDistance only grows during a race.
     */
    private static int leader;
    private static int previousLeader;
    private static int leaderDistance;
    /**
     * Whether the leading opponent is ahead of the player now and on the previous tick; a change
     * triggers the lead messages.
     */
    private static boolean opponentAhead;
    private static boolean opponentWasAhead;
    /**
     * First opponent to finish, or -1 while none has.
     */
    private static int winner;
    /**
     * Base advance per tick for each driver slot; initOpponentTimes shuffles this array in place
     * for every chunk.
     */
    private static int[] opponentBaseSpeeds;
    private static int speedVariance;
    private static int speedFactorEasy;
    private static int speedFactorNormal;
    private static int speedFactorHard;
    /**
     * Target drop counts; all are at most 100, the number of drop slots.
     */
    private static final int[] RAIN_AMOUNTS;
    /**
     * Per-layer factors applied to drop movement; layer 2 uses 1024, the others much less.
     */
    private static final int[] RAIN_LAYER_SPEEDS;
    private static final int RAIN_LAYER_COUNT;
    /**
     * Drop position and velocity with 10 fractional bits, whether the slot is live, and which
     * layer it falls in.
     */
    private static int[] rainX;
    private static int[] rainY;
    private static int[] rainVx;
    private static int[] rainVy;
    private static boolean[] rainActive;
    private static byte[] rainLayer;
    /**
     * Screen y at which drops of each layer disappear.
     */
    private static int[] rainLayerBottom;
    private static boolean windLeft;
    /**
     * Rain color from world field 12; a negative value disables rain entirely.
     */
    static int rainColor;
    /**
     * Live drops, the current wanted count (moving one per tick toward rainTarget), and ticks to
     * hold a reached target.
     */
    private static int rainDropCount;
    private static int rainAmount;
    private static int rainTarget;
    private static int rainTimer;
    /**
     * Up to 20 window cracks: ticks left and total duration per crack, and 5 points each in crackX
     * and crackY at crack * 5.
     */
    private static short[] crackTicks;
    private static short[] crackDuration;
    private static short[] crackX;
    private static short[] crackY;
    /**
     * Crack segment length scale, a tenth of the screen width.
     */
    private static int crackSegment;
    /**
     * Three bands of color pairs for the chase border; ALERT_BLEND says whether a band blends
     * between its pair or flips between them.
     */
    private static final int[] ALERT_COLORS;
    private static final boolean[] ALERT_BLEND;
    /**
     * Border pulse 0 to 1024, bouncing by alertPulseStep; alertBorder is the border thickness in
     * pixels.
     */
    private static int alertPulse;
    private static int alertPulseStep;
    private static int alertBorder;
    private static int alertColor;
    private static boolean alertActive;
    private static boolean alertFalling;

    /**
     * Tables are filled entry by entry; every slot not assigned stays 0.
     */
    static
    {
        // Eight world records of 18 ints: consecutive pairs share a name and archive set and
        // differ in colors, and worlds 4 and 5 set flags 6, closing the left side and forbidding
        // tunnels.
        int[] worlds = new int[144];
        worlds[0] = 65763;
        worlds[1] = 1;
        worlds[2] = -10590674;
        worlds[3] = -5460401;
        worlds[4] = -10590674;
        worlds[5] = -5460401;
        worlds[6] = 12249086;
        worlds[7] = 16051157;
        worlds[8] = 3750201;
        worlds[9] = -1;
        worlds[11] = 7489581;
        worlds[12] = -1;
        worlds[13] = 7969449;
        worlds[14] = 16777215;
        worlds[15] = 4413220;
        worlds[16] = 5994289;
        worlds[18] = 65763;
        worlds[19] = 1;
        worlds[20] = -11643358;
        worlds[21] = -9011665;
        worlds[22] = -11643360;
        worlds[23] = -9011665;
        worlds[24] = 15659755;
        worlds[25] = 15920320;
        worlds[26] = 3421236;
        worlds[27] = -1;
        worlds[29] = 6439719;
        worlds[30] = 14802362;
        worlds[31] = 10064484;
        worlds[32] = 16777215;
        worlds[33] = 5070871;
        worlds[34] = 6980895;
        worlds[36] = 65764;
        worlds[37] = 2;
        worlds[38] = -13547948;
        worlds[39] = -11567737;
        worlds[40] = -13547948;
        worlds[41] = -11567737;
        worlds[42] = 4088957;
        worlds[43] = 15060882;
        worlds[44] = 1842209;
        worlds[45] = 16777164;
        worlds[47] = 1846070;
        worlds[48] = -1;
        worlds[49] = 5335159;
        worlds[50] = 16777215;
        worlds[51] = 3554597;
        worlds[52] = 5266231;
        worlds[54] = 65764;
        worlds[55] = 2;
        worlds[56] = -13547948;
        worlds[57] = -13610139;
        worlds[58] = -13547948;
        worlds[59] = -13610139;
        worlds[60] = 7428674;
        worlds[61] = 14929554;
        worlds[62] = 1842209;
        worlds[63] = 16777164;
        worlds[65] = 1846070;
        worlds[66] = -1;
        worlds[67] = 6839373;
        worlds[68] = 16777215;
        worlds[69] = 3816996;
        worlds[70] = 5659958;
        worlds[72] = 65765;
        worlds[73] = 3;
        worlds[74] = 2137039040;
        worlds[75] = -1;
        worlds[76] = -1319048;
        worlds[77] = -136026;
        worlds[78] = 15651300;
        worlds[79] = 16116692;
        worlds[80] = 3750201;
        worlds[81] = -1;
        worlds[84] = -1;
        worlds[85] = 11831968;
        worlds[86] = 16777215;
        worlds[87] = 6388780;
        worlds[88] = 7969335;
        worlds[89] = 6;
        worlds[90] = 65765;
        worlds[91] = 3;
        worlds[92] = 2137039040;
        worlds[93] = -1;
        worlds[94] = -1319048;
        worlds[95] = -136026;
        worlds[96] = 12249087;
        worlds[97] = 15003600;
        worlds[98] = 3750201;
        worlds[99] = -1;
        worlds[102] = -1;
        worlds[103] = 7312034;
        worlds[104] = 16777215;
        worlds[105] = 5734443;
        worlds[106] = 7052853;
        worlds[107] = 6;
        worlds[108] = 65766;
        worlds[109] = 4;
        worlds[110] = -12297686;
        worlds[111] = -9398715;
        worlds[112] = -12297686;
        worlds[113] = -9398715;
        worlds[114] = 13820355;
        worlds[115] = 8435366;
        worlds[116] = 2105376;
        worlds[117] = -1;
        worlds[119] = 9131838;
        worlds[120] = 14017226;
        worlds[121] = 7181443;
        worlds[122] = 16777215;
        worlds[123] = 4611876;
        worlds[124] = 6127407;
        worlds[126] = 65766;
        worlds[127] = 4;
        worlds[128] = -12297686;
        worlds[129] = -9398715;
        worlds[130] = -12297686;
        worlds[131] = -9398715;
        worlds[132] = 3314564;
        worlds[133] = 13030835;
        worlds[134] = 2105376;
        worlds[135] = -1;
        worlds[137] = 9131838;
        worlds[138] = -1;
        worlds[139] = 5534309;
        worlds[140] = 16777215;
        worlds[141] = 5138473;
        worlds[142] = 6587956;
        WORLD_DATA = worlds;
        int[] plainWorlds = new int[144];
        plainWorlds[0] = 65763;
        plainWorlds[1] = 1;
        plainWorlds[2] = -10590674;
        plainWorlds[3] = -5460401;
        plainWorlds[4] = -10590674;
        plainWorlds[5] = -5460401;
        plainWorlds[6] = 12249086;
        plainWorlds[7] = 16051157;
        plainWorlds[8] = 3750201;
        plainWorlds[9] = -1;
        plainWorlds[11] = 7489581;
        plainWorlds[12] = -1;
        plainWorlds[13] = 7969449;
        plainWorlds[14] = 16777215;
        plainWorlds[15] = 16711680;
        plainWorlds[16] = 255;
        plainWorlds[18] = 65763;
        plainWorlds[19] = 1;
        plainWorlds[20] = -10590674;
        plainWorlds[21] = -5460401;
        plainWorlds[22] = -10590674;
        plainWorlds[23] = -5460401;
        plainWorlds[24] = 12249086;
        plainWorlds[25] = 16051157;
        plainWorlds[26] = 3750201;
        plainWorlds[27] = -1;
        plainWorlds[29] = 7489581;
        plainWorlds[30] = -1;
        plainWorlds[31] = 7969449;
        plainWorlds[32] = 16777215;
        plainWorlds[33] = 16711680;
        plainWorlds[34] = 255;
        plainWorlds[36] = 65764;
        plainWorlds[37] = 1;
        plainWorlds[38] = -10590674;
        plainWorlds[39] = -5460401;
        plainWorlds[40] = -10590674;
        plainWorlds[41] = -5460401;
        plainWorlds[42] = 12249086;
        plainWorlds[43] = 16051157;
        plainWorlds[44] = 3750201;
        plainWorlds[45] = -1;
        plainWorlds[47] = 7489581;
        plainWorlds[48] = -1;
        plainWorlds[49] = 7969449;
        plainWorlds[50] = 16777215;
        plainWorlds[51] = 16711680;
        plainWorlds[52] = 255;
        plainWorlds[54] = 65764;
        plainWorlds[55] = 1;
        plainWorlds[56] = -10590674;
        plainWorlds[57] = -5460401;
        plainWorlds[58] = -10590674;
        plainWorlds[59] = -5460401;
        plainWorlds[60] = 12249086;
        plainWorlds[61] = 16051157;
        plainWorlds[62] = 3750201;
        plainWorlds[63] = -1;
        plainWorlds[65] = 7489581;
        plainWorlds[66] = -1;
        plainWorlds[67] = 7969449;
        plainWorlds[68] = 16777215;
        plainWorlds[69] = 16711680;
        plainWorlds[70] = 255;
        plainWorlds[72] = 65765;
        plainWorlds[73] = 1;
        plainWorlds[74] = -10590674;
        plainWorlds[75] = -5460401;
        plainWorlds[76] = -10590674;
        plainWorlds[77] = -5460401;
        plainWorlds[78] = 12249086;
        plainWorlds[79] = 16051157;
        plainWorlds[80] = 3750201;
        plainWorlds[81] = -1;
        plainWorlds[83] = 7489581;
        plainWorlds[84] = -1;
        plainWorlds[85] = 7969449;
        plainWorlds[86] = 16777215;
        plainWorlds[87] = 16711680;
        plainWorlds[88] = 255;
        plainWorlds[90] = 65765;
        plainWorlds[91] = 1;
        plainWorlds[92] = -10590674;
        plainWorlds[93] = -5460401;
        plainWorlds[94] = -10590674;
        plainWorlds[95] = -5460401;
        plainWorlds[96] = 12249086;
        plainWorlds[97] = 16051157;
        plainWorlds[98] = 3750201;
        plainWorlds[99] = -1;
        plainWorlds[101] = 7489581;
        plainWorlds[102] = -1;
        plainWorlds[103] = 7969449;
        plainWorlds[104] = 16777215;
        plainWorlds[105] = 16711680;
        plainWorlds[106] = 255;
        plainWorlds[108] = 65766;
        plainWorlds[109] = 1;
        plainWorlds[110] = -10590674;
        plainWorlds[111] = -5460401;
        plainWorlds[112] = -10590674;
        plainWorlds[113] = -5460401;
        plainWorlds[114] = 12249086;
        plainWorlds[115] = 16051157;
        plainWorlds[116] = 3750201;
        plainWorlds[117] = -1;
        plainWorlds[119] = 7489581;
        plainWorlds[120] = -1;
        plainWorlds[121] = 7969449;
        plainWorlds[122] = 16777215;
        plainWorlds[123] = 16711680;
        plainWorlds[124] = 255;
        plainWorlds[126] = 65766;
        plainWorlds[127] = 1;
        plainWorlds[128] = -10590674;
        plainWorlds[129] = -5460401;
        plainWorlds[130] = -10590674;
        plainWorlds[131] = -5460401;
        plainWorlds[132] = 12249086;
        plainWorlds[133] = 16051157;
        plainWorlds[134] = 3750201;
        plainWorlds[135] = -1;
        plainWorlds[137] = 7489581;
        plainWorlds[138] = -1;
        plainWorlds[139] = 7969449;
        plainWorlds[140] = 16777215;
        plainWorlds[141] = 16711680;
        plainWorlds[142] = 255;
        int[] stripColors = {6973018, 15259943, 6973018, 15259943, 3422267, 10984737, 3422267, 10984737, 6973018, 15259943,
                6973018, 15259943, 6973018, 15259943, 6973018, 15259943};
        // Curve profiles are columns 0 to 5 of curveWeights.
        curveProfile0 = 0;
        curveProfile1 = 1;
        curveProfile2 = 2;
        curveProfile3 = 3;
        curveProfile4 = 4;
        curveProfile5 = 5;
        // Row per part, column per curve profile: with profile 0 the parts weigh 2, 1, 2, 2, 1, 2,
        // 2, 1, a total of 13.
        byte[] weights = new byte[48];
        weights[0] = 2;
        weights[1] = 10;
        weights[5] = 40;
        weights[6] = 1;
        weights[7] = 10;
        weights[9] = 10;
        weights[12] = 2;
        weights[13] = 10;
        weights[14] = 5;
        weights[15] = 30;
        weights[16] = 10;
        weights[18] = 2;
        weights[20] = 3;
        weights[23] = 20;
        weights[24] = 1;
        weights[26] = 3;
        weights[27] = 10;
        weights[28] = 5;
        weights[30] = 2;
        weights[32] = 5;
        weights[33] = 30;
        weights[34] = 20;
        weights[36] = 2;
        weights[38] = 30;
        weights[40] = 5;
        weights[41] = 10;
        weights[42] = 1;
        weights[44] = 40;
        weights[45] = 10;
        weights[46] = 30;
        curveWeights = weights;
        // new byte[1] holds {0}, so types 1 and 2 can only return to type 0, and pair {0, 2} lets
        // type 4 lead back to plain road or into a tunnel. Type 9 is reached only through 0, 3, 5.
        byte[][] successors = new byte[10][];
        successors[0] = new byte[]{2, 3, 1};
        successors[1] = new byte[1];
        successors[2] = new byte[1];
        successors[3] = new byte[]{5};
        byte[] pair = new byte[2];
        pair[1] = 2;
        successors[4] = pair;
        successors[5] = new byte[]{9, 4, 6};
        successors[6] = new byte[]{8};
        successors[7] = new byte[]{5};
        successors[8] = new byte[]{7};
        successors[9] = new byte[]{5};
        stripSuccessors = successors;
        // Example: type 2 (tunnel) reads 1 and 30, type 3 reads 1 and 1, so it always fills
        // exactly one strip.
        stripRepeat = new byte[]{5, 15, 15, 30, 1, 30, 1, 1, 1, 1, 4, 15, 1, 1, 1, 1, 3, 10, 10, 10};
        repeatMinIndex = 0;
        repeatMaxIndex = 1;
        repeatStride = 2;
        stripProfile0 = 0;
        stripProfile1 = 1;
        stripProfile2 = 2;
        stripProfile3 = 3;
        // Example: after type 0 with strip profile 2, the successors 2, 3 and 1 weigh 100, 20 and
        // 10, so a tunnel is drawn 100 times in 130 when allowed.
        stripWeights = new byte[]{127, 100, 10, 10, 10, 100, 10, 30, 40, 40, 100, 10, 10, 30, 20, 100, 100, 100, 100, 25, 100,
                100, 20, 100, 1, 15, 15, 70, 1, 100, 100, 100, 1, 1, 1, 30, 1, 1, 1, 1};
        // Eight levels of eight fields; level 2 is world 2, seed 47, 24 parts, curve profile 1,
        // strip profile 2, world seed 3, traffic 5.
        int[] levels = new int[64];
        levels[1] = 196;
        levels[2] = 20;
        levels[3] = curveProfile3;
        levels[4] = 0;
        levels[5] = 2;
        levels[6] = 2;
        levels[7] = 3;
        levels[8] = 1;
        levels[9] = 20;
        levels[10] = 24;
        levels[11] = curveProfile2;
        levels[12] = 0;
        levels[13] = 2;
        levels[14] = 4;
        levels[15] = 1;
        levels[16] = 2;
        levels[17] = 47;
        levels[18] = 24;
        levels[19] = curveProfile1;
        levels[20] = stripProfile2;
        levels[21] = 3;
        levels[22] = 5;
        levels[23] = 2;
        levels[24] = 3;
        levels[25] = 514;
        levels[26] = 20;
        levels[27] = curveProfile4;
        levels[28] = stripProfile1;
        levels[29] = 5;
        levels[30] = 5;
        levels[32] = 4;
        levels[33] = 12;
        levels[34] = 31;
        levels[35] = curveProfile3;
        levels[36] = 0;
        levels[37] = 5;
        levels[38] = 4;
        levels[39] = 4;
        levels[40] = 5;
        levels[41] = 25;
        levels[42] = 19;
        levels[43] = curveProfile5;
        levels[44] = 0;
        levels[45] = 6;
        levels[46] = 10;
        levels[47] = 3;
        levels[48] = 6;
        levels[49] = 8;
        levels[50] = 29;
        levels[51] = curveProfile1;
        levels[52] = stripProfile1;
        levels[53] = 7;
        levels[54] = 6;
        levels[55] = 2;
        levels[56] = 7;
        levels[57] = 625;
        levels[58] = 36;
        levels[59] = curveProfile4;
        levels[60] = stripProfile2;
        levels[61] = 8;
        levels[62] = 6;
        levelTable = levels;
        // Credits run: world 2, seed 1337, 20 parts, curve profile 1, strip profile 2, world seed
        // 4, no traffic.
        int[] intro = new int[8];
        intro[0] = 2;
        intro[1] = 1337;
        intro[2] = 20;
        intro[3] = curveProfile1;
        intro[4] = stripProfile2;
        intro[5] = 4;
        intro[7] = 2;
        INTRO_LEVEL = intro;
        TRAFFIC_SCALE = new int[]{686, 1024, 1433};
        CURVE_PROFILE_ORDER = new byte[]{0, curveProfile1, curveProfile5, curveProfile2, curveProfile3, curveProfile4};
        CURVE_PROFILE_ICONS = new int[]{46, 47, 51, 48, 49, 50};
        WORLD_NAMES = new int[]{65763, 65764, 65765, 65766};
        int[] firstIndex = new int[4];
        firstIndex[1] = 2;
        firstIndex[2] = 4;
        firstIndex[3] = 6;
        WORLD_FIRST_INDEX = firstIndex;
        STRIP_PROFILE_ORDER = new byte[]{stripProfile3, stripProfile1, 0};
        STRIP_PROFILE_ICONS = new int[]{53, 46, 54};
        currentWorld = -1;
        levelId = -1;
        TILE_FLIPS = new byte[]{6, 1, 2, 7, 3, 2, 9, 4, 1, 10, 4, 3, 8, 4, 2};
        // Five flip entries of three bytes.
        TILE_FLIP_COUNT = TILE_FLIPS.length / 3;
        TIME_DIGIT_LIMITS = new int[]{9, 9, 5, 9, 9, 9, 9};
        // Ten strip types of four quarters; strip 8 quarter 0 is {-1, -1, 1, 0, 6, -1, -1}, a road
        // three tiles wide between ground columns.
        byte[] tiles = new byte[280];
        tiles[0] = 3;
        tiles[1] = 1;
        tiles[2] = 1;
        tiles[4] = 6;
        tiles[5] = 6;
        tiles[6] = 7;
        tiles[7] = 3;
        tiles[8] = 1;
        tiles[9] = 1;
        tiles[11] = 6;
        tiles[12] = 6;
        tiles[13] = 7;
        tiles[14] = 3;
        tiles[15] = 2;
        tiles[16] = 2;
        tiles[18] = 2;
        tiles[19] = 2;
        tiles[20] = 7;
        tiles[21] = 3;
        tiles[22] = 2;
        tiles[23] = 2;
        tiles[25] = 2;
        tiles[26] = 2;
        tiles[27] = 7;
        tiles[28] = 3;
        tiles[29] = 1;
        tiles[30] = 1;
        tiles[31] = -1;
        tiles[32] = 6;
        tiles[33] = 6;
        tiles[34] = 7;
        tiles[35] = 3;
        tiles[36] = 1;
        tiles[37] = 1;
        tiles[38] = -1;
        tiles[39] = 6;
        tiles[40] = 6;
        tiles[41] = 7;
        tiles[42] = 3;
        tiles[43] = 2;
        tiles[44] = 2;
        tiles[45] = -1;
        tiles[46] = 2;
        tiles[47] = 2;
        tiles[48] = 7;
        tiles[49] = 3;
        tiles[50] = 2;
        tiles[51] = 2;
        tiles[52] = -1;
        tiles[53] = 2;
        tiles[54] = 2;
        tiles[55] = 7;
        tiles[56] = 3;
        tiles[57] = 1;
        tiles[58] = 1;
        tiles[60] = 6;
        tiles[61] = 6;
        tiles[62] = 7;
        tiles[63] = 3;
        tiles[64] = 1;
        tiles[65] = 1;
        tiles[67] = 6;
        tiles[68] = 6;
        tiles[69] = 7;
        tiles[70] = 3;
        tiles[71] = 1;
        tiles[72] = 1;
        tiles[74] = 6;
        tiles[75] = 6;
        tiles[76] = 7;
        tiles[77] = 3;
        tiles[78] = 1;
        tiles[79] = 1;
        tiles[81] = 6;
        tiles[82] = 6;
        tiles[83] = 7;
        tiles[84] = 3;
        tiles[85] = 1;
        tiles[86] = 1;
        tiles[88] = 6;
        tiles[89] = 6;
        tiles[90] = 7;
        tiles[91] = 3;
        tiles[92] = 1;
        tiles[93] = 1;
        tiles[95] = 6;
        tiles[96] = 6;
        tiles[97] = 7;
        tiles[98] = 3;
        tiles[99] = 1;
        tiles[100] = 2;
        tiles[102] = 2;
        tiles[103] = 6;
        tiles[104] = 7;
        tiles[105] = 9;
        tiles[106] = 1;
        tiles[107] = 2;
        tiles[109] = 2;
        tiles[110] = 6;
        tiles[111] = 10;
        tiles[112] = 4;
        tiles[113] = 1;
        tiles[114] = 1;
        tiles[116] = 6;
        tiles[117] = 6;
        tiles[118] = 8;
        tiles[119] = 3;
        tiles[120] = 1;
        tiles[121] = 1;
        tiles[123] = 6;
        tiles[124] = 6;
        tiles[125] = 7;
        tiles[126] = 3;
        tiles[127] = 2;
        tiles[128] = 2;
        tiles[130] = 2;
        tiles[131] = 2;
        tiles[132] = 7;
        tiles[133] = 3;
        tiles[134] = 2;
        tiles[135] = 2;
        tiles[137] = 2;
        tiles[138] = 2;
        tiles[139] = 7;
        tiles[140] = -1;
        tiles[141] = 1;
        tiles[142] = 1;
        tiles[144] = 6;
        tiles[145] = 6;
        tiles[146] = -1;
        tiles[147] = -1;
        tiles[148] = 1;
        tiles[149] = 1;
        tiles[151] = 6;
        tiles[152] = 6;
        tiles[153] = -1;
        tiles[154] = -1;
        tiles[155] = 1;
        tiles[156] = 2;
        tiles[158] = 2;
        tiles[159] = 6;
        tiles[160] = -1;
        tiles[161] = -1;
        tiles[162] = 1;
        tiles[163] = 2;
        tiles[165] = 2;
        tiles[166] = 6;
        tiles[167] = -1;
        tiles[168] = -1;
        tiles[169] = 1;
        tiles[170] = 1;
        tiles[172] = 6;
        tiles[173] = 6;
        tiles[174] = -1;
        tiles[175] = -1;
        tiles[176] = 1;
        tiles[177] = 1;
        tiles[179] = 6;
        tiles[180] = 6;
        tiles[181] = -1;
        tiles[182] = -1;
        tiles[183] = 1;
        tiles[184] = 1;
        tiles[186] = 6;
        tiles[187] = 6;
        tiles[188] = -1;
        tiles[189] = -1;
        tiles[190] = 9;
        tiles[191] = 1;
        tiles[193] = 6;
        tiles[194] = 10;
        tiles[195] = -1;
        tiles[196] = -1;
        tiles[197] = 4;
        tiles[198] = 1;
        tiles[200] = 6;
        tiles[201] = 8;
        tiles[202] = -1;
        tiles[203] = -1;
        tiles[204] = 1;
        tiles[205] = 1;
        tiles[207] = 6;
        tiles[208] = 6;
        tiles[209] = -1;
        tiles[210] = -1;
        tiles[211] = 1;
        tiles[212] = 2;
        tiles[214] = 2;
        tiles[215] = 6;
        tiles[216] = -1;
        tiles[217] = -1;
        tiles[218] = 1;
        tiles[219] = 2;
        tiles[221] = 2;
        tiles[222] = 6;
        tiles[223] = -1;
        tiles[224] = -1;
        tiles[225] = -1;
        tiles[226] = 1;
        tiles[228] = 6;
        tiles[229] = -1;
        tiles[230] = -1;
        tiles[231] = -1;
        tiles[232] = -1;
        tiles[233] = 1;
        tiles[235] = 6;
        tiles[236] = -1;
        tiles[237] = -1;
        tiles[238] = -1;
        tiles[239] = -1;
        tiles[240] = 1;
        tiles[242] = 6;
        tiles[243] = -1;
        tiles[244] = -1;
        tiles[245] = -1;
        tiles[246] = -1;
        tiles[247] = 1;
        tiles[249] = 6;
        tiles[250] = -1;
        tiles[251] = -1;
        tiles[252] = -1;
        tiles[253] = 1;
        tiles[254] = 1;
        tiles[256] = 6;
        tiles[257] = 6;
        tiles[258] = 5;
        tiles[259] = -1;
        tiles[260] = 1;
        tiles[261] = 1;
        tiles[263] = 6;
        tiles[264] = 6;
        tiles[265] = 5;
        tiles[266] = -1;
        tiles[267] = 1;
        tiles[268] = 2;
        tiles[270] = 2;
        tiles[271] = 6;
        tiles[272] = 5;
        tiles[273] = -1;
        tiles[274] = 1;
        tiles[275] = 2;
        tiles[277] = 2;
        tiles[278] = 6;
        tiles[279] = 5;
        STRIP_TILES = tiles;
        // Three bands of (low, high); band 1, used at policeLevel 2, keeps the alert steady
        // between 23654 and 30412.
        POLICE_SPEED_BANDS = new int[]{16896, 20275, 23654, 30412, 25344, 33454};
        OPPONENT_COLORS = new int[]{16747008, 11526400, 14233431, 15654849, 16770048};
        // Blink phase starts rising by 64 per tick.
        blinkStep = 64;
        scratch = new int[6];
        // Fourteen messages of (sample, text, priority, flags): flag 1 keeps the text until
        // replaced, 2 blinks it throughout, 4 never blinks, 8 picks one of five driver variants,
        // 16 hands the text to the menu animation.
        int[] messages = new int[56];
        messages[0] = -1;
        messages[1] = 65748;
        messages[2] = 40;
        messages[3] = 1;
        messages[4] = -1;
        messages[5] = 65757;
        messages[6] = 40;
        messages[7] = 1;
        messages[8] = 65759;
        messages[9] = 65758;
        messages[10] = 10;
        messages[11] = 2;
        messages[12] = 65760;
        messages[13] = -1;
        messages[16] = 65761;
        messages[17] = 65751;
        messages[18] = 15;
        messages[19] = 2;
        messages[20] = -1;
        messages[21] = 65752;
        messages[22] = 15;
        messages[24] = -1;
        messages[25] = 65753;
        messages[26] = 35;
        messages[27] = 4;
        messages[28] = -1;
        messages[29] = 65754;
        messages[30] = 35;
        messages[31] = 4;
        messages[32] = -1;
        messages[33] = 65755;
        messages[34] = 35;
        messages[35] = 4;
        messages[36] = -1;
        messages[37] = 65756;
        messages[38] = 20;
        messages[39] = 16;
        messages[40] = -1;
        messages[41] = 65750;
        messages[42] = 12;
        messages[44] = -1;
        messages[45] = 65742;
        messages[46] = 30;
        messages[48] = -1;
        messages[49] = 65743;
        messages[50] = 30;
        messages[51] = 8;
        messages[52] = 65762;
        messages[53] = -1;
        MESSAGES = messages;
        messagePlayed = new boolean[messages.length / 4];
        // Opponent pacing: base speeds per driver slot, random factor range of 102 either side,
        // and the centre factor per difficulty.
        opponentBaseSpeeds = new int[]{18923, 21964, 28047, 29399, 30750};
        speedVariance = 102;
        speedFactorEasy = 1024;
        speedFactorNormal = 1024;
        speedFactorHard = 1126;
        // Rain starts at one of these drop counts and later drifts between them.
        RAIN_AMOUNTS = new int[]{10, 30, 60, 100};
        RAIN_LAYER_SPEEDS = new int[]{102, 204, 1024};
        RAIN_LAYER_COUNT = RAIN_LAYER_SPEEDS.length;
        // Chase border colors as three pairs, low alert to high alert.
        ALERT_COLORS = new int[]{3704831, 1653875, 13369344, 6291456, 13369344, 26367};
        ALERT_BLEND = new boolean[]{true, true, true};
    }

    /**
     * Progress is split into quarters for engine data, world, cars and markers; with 100 and
     * engine data already loaded, step is 25, the engine share is not spent, and 50 is left after
     * the three loaders.
     */
    static void loadLevel(int level, int progress) throws IOException
    {
        int step = progress / 4;
        new StringBuffer("RaceGame.loadLevel() Loading level ").append(level).toString();

        // Engine tables, part data and HUD sheets load once and survive until unloadLevel clears
        // engineTable.
        if (engineTable == null)
        {
            loadEngineData(step);
            progress -= step;
        }

        // Each pool and buffer is allocated only when null, so releaseLevel can drop some of them
        // and a later loadLevel recreates just those.
        if (actors == null)
        {
            actors = new TrackObject[64];
        }

        if (carPool == null)
        {
            carPool = new Car[32];
        }

        if (markerPool == null)
        {
            markerPool = new MarkerSprite[32];
        }

        if (skidPool == null)
        {
            skidPool = new Skid[32];
        }

        if (particlePool == null)
        {
            particlePool = new Particle[10];
        }

        if (opponentPool == null)
        {
            opponentPool = new Opponent[4];
        }

        if (frameBuffer == null)
        {
            frameBuffer = new int[GameScreen.width * 80];
        }

        if (columnSlices == null)
        {
            columnSlices = new int[32];
        }

        if (columnHeights == null)
        {
            columnHeights = new int[32];
        }

        if (rowBuffer == null)
        {
            rowBuffer = new int[100];
        }

        if (rowScales == null)
        {
            rowScales = new int[100];
        }

        if (rowDistances == null)
        {
            rowDistances = new int[100];
        }

        if (rowEnds == null)
        {
            rowEnds = new int[100];
        }

        if (rowLeftEdges == null)
        {
            rowLeftEdges = new int[100];
        }

        if (rowRightEdges == null)
        {
            rowRightEdges = new int[100];
        }

        if (rowGroundColors == null)
        {
            rowGroundColors = new int[160];
        }

        // Spawn arrays are always recreated at 350 because addSpawn may have grown them during the
        // previous generation.
        objectTypes = new int[350];
        objectX = new int[350];
        objectDistances = new int[350];
        objectParams = new int[350];

        if (opponentElapsed == null)
        {
            opponentElapsed = new int[5];
        }

        if (opponentPlace == null)
        {
            opponentPlace = new int[5];
        }

        if (opponentDistance == null)
        {
            opponentDistance = new int[5];
        }

        if (opponentChunkSteps == null)
        {
            opponentChunkSteps = new int[5][];
        }

        // Field 0 picks the world and field 5 seeds its cloud and sky layout.
        loadWorld(getLevelData(level, 0), getLevelData(level, 5), step);
        int remaining = progress - step;
        Car.loadCars(step);
        remaining -= step;
        MarkerSprite.loadResources(step);
        remaining -= step;
        // Generation needs the world colors, flags and tiles set by loadWorld and the part tables
        // from loadEngineData.
        generateRandomLevel(level);
        levelId = level;
        // Whatever share of the progress the skipped loaders did not use is reported here.
        GameScreen.advanceProgress(remaining);
    }

    /**
     * Drops everything that loadLevel and loadWorld allocated, so the next loadLevel starts from
     * scratch. currentWorld and levelId return to -1.
     */
    static void unloadLevel()
    {
        cloudX = null;
        cloudY = null;
        cloudFrame = null;
        cloudSpeed = null;
        customLevel = null;
        engineTable = null;
        engineOffsets = null;
        frameBuffer = null;
        actors = null;
        carPool = null;
        markerPool = null;
        skidPool = null;
        particlePool = null;
        opponentPool = null;
        columnSlices = null;
        columnHeights = null;
        partX = null;
        partY = null;
        partXSlope = null;
        partYSlope = null;
        partSequence = null;
        rowBuffer = null;
        rowScales = null;
        rowDistances = null;
        rowEnds = null;
        rowLeftEdges = null;
        rowRightEdges = null;
        rowGroundColors = null;
        objectTypes = null;
        objectX = null;
        objectDistances = null;
        objectParams = null;
        effectSprites = null;
        opponentElapsed = null;
        opponentPlace = null;
        opponentDistance = null;
        opponentChunkSteps = null;
        crackX = null;
        crackY = null;
        crackTicks = null;
        crackDuration = null;
        System.out.println("\u56de\u65365");
        hudSprites = null;
        portraitClips = null;
        titleText = null;
        countdownText = null;
        player = null;
        ghost = null;
        releaseWorld();
        rainX = null;
        rainY = null;
        rainVx = null;
        rainVy = null;
        rainActive = null;
        rainLayer = null;
        rainLayerBottom = null;
        leftGroundGradient = null;
        rightGroundGradient = null;
        tileBuffer = null;
        frontLayerSequence = null;
        backLayerSequence = null;
        currentWorld = -1;
        Car.reset();
        MarkerSprite.unloadResources();
        levelId = -1;
        System.out.println("\u56de\u65363");
    }

    /**
     * Drops only the per-race objects (frame buffer, player, ghost, actors, car pool); world art,
     * engine tables and the other pools stay, and loadLevel refills the dropped ones.
     */
    static void releaseLevel()
    {
        Car.reset();
        frameBuffer = null;
        player = null;
        ghost = null;
        actors = null;
        carPool = null;
    }

    /**
     * Builds the whole track for a level from its seed: the part sequence, the strip map, the
     * sorted spawn list, fresh actor pools, player, ghost and opponents. It then resets camera,
     * police, HUD and messages. The world (loadWorld) and the engine data must already be loaded.
     * The same seed always gives the same parts and strips.
     */
    private static void generateRandomLevel(int level)
    {
        int seed = getLevelData(level, 1);
        int length = getLevelData(level, 2);
        byte stripProfile = (byte) getLevelData(level, 4);
        byte curveProfile = (byte) getLevelData(level, 3);

        // Difficulty sets police patience and car handling; a value other than 0, 1 or 2 keeps the
        // previous settings.
        if (GameScreen2.difficulty == 0)
        {
            policeCalmTicks = 15;
            Car.fuelBurn = 3;
            Car.maxSwerveFrames = 6;
            Car.maxSteerDelay = 24;
        }
        else if (GameScreen2.difficulty == 1)
        {
            policeCalmTicks = 25;
            Car.fuelBurn = 5;
            Car.maxSwerveFrames = 6;
            Car.maxSteerDelay = 14;
        }
        else if (GameScreen2.difficulty == 2)
        {
            policeCalmTicks = 25;
            Car.fuelBurn = 6;
            Car.maxSwerveFrames = 6;
            Car.maxSteerDelay = 10;
        }

        // TRAFFIC_SCALE is indexed by difficulty, so a value outside 0 to 2 throws here.
        trafficTarget = MathUtil.mul(getLevelData(level, 6), TRAFFIC_SCALE[GameScreen2.difficulty]);
        boolean intro = level == -3;
        new StringBuffer("RaceGame.generate_random_level() seed ").append(seed).append(" length ").append(length).toString();

        for (int index = 0; index < objectTypes.length; index++)
        {
            objectTypes[index] = 0;
            objectX[index] = 0;
            objectDistances[index] = 0;
            objectParams[index] = 0;
        }

        objectCount = 0;
        actorCount = 0;
        nextSpawn = 0;
        // Seeding here makes the part sequence depend only on the level seed.
        MathUtil.random.setSeed(seed);
        partCount = length;
        startZ = 698368;
        finishZ = partCount * 2097152 - 1228800;

        if (partSequence == null || partSequence.length != partCount)
        {
            partSequence = new int[partCount];
        }

        // 64 rows per part, 4 rows per strip: 16 strips per part.
        int stripCount = (partCount << 6) / 4;

        if (stripMap == null || stripMap.length != stripCount)
        {
            stripMap = new byte[stripCount];
        }

        for (int part = 0; part < partCount; part++)
        {
            partSequence[part] = part != 0 ? randomPart(curveProfile) : 0;
        }

        // Drawn after the parts, so the sky's starting offset also follows the seed.
        skyScroll = MathUtil.randomRange(-GameScreen.width >> 1, GameScreen.width >> 1) << 10;
        // Reseeding makes the strip draws start from the same random sequence as the part draws.
        MathUtil.random.setSeed(seed);
        byte previous = -1;
        int target = -1;
        boolean leftOpen = (worldFlags & 2) == 0;
        boolean rightOpen = (worldFlags & 1) == 0;
        boolean tunnelsAllowed = (worldFlags & 4) == 0;
        // Steering toward a checkpoint strip begins once the index passes 100, then every further
        // 100 strips.
        int nextForced = 100;
        int stripIndex = 0;

        // every 100 strips the map is steered toward a strip of type 9
        while (stripIndex < stripMap.length)
        {
            // A new target is only set when no steering is in progress.
            if (target == -1 && stripIndex > nextForced)
            {
                target = 9;
                nextForced += 100;
            }

            byte strip;

            if (target >= 0)
            {
                // stepToward returns the next type on a path to the target; steering ends once the
                // target itself is laid down.
                if ((strip = stepToward(previous, (byte) target)) == target)
                {
                    target = -1;
                }
            }
            else
            {
                // Tunnels are only allowed after the first 10 strips and more than 12 strips
                // before the end.
                strip = nextStrip(previous, stripProfile, tunnelsAllowed && stripIndex > 10 && stripIndex < stripMap.length - 12);
            }

            // The minimum is read at the pair start because repeatMinIndex is 0.
            byte repeatMin = stripRepeat[strip * repeatStride];
            int repeatMax = stripRepeat[strip * repeatStride + repeatMaxIndex];

            // A tunnel run is cut so it ends 12 strips before the map end; with 320 strips, index
            // 300 and a maximum of 30, it becomes 8.
            if (strip == 2 && stripIndex + repeatMax > stripMap.length - 12)
            {
                repeatMax = stripMap.length - 12 - stripIndex;
                new StringBuffer("RaceGame.generate_random_level() ***************** ADJUSTED STUFF! :x    strip_map.length ")
                        .append(stripMap.length).append(" stripIndex ").append(stripIndex).append(" repeatMax ").append(repeatMax)
                        .toString();
            }

            int repeat = repeatMin;

            // Equal bounds give exactly the minimum, as for types 3, 4, 6, 7 and 9.
            if (repeatMin < repeatMax)
            {
                repeat += MathUtil.random(repeatMax - repeatMin);
            }

            // The last run is cut short at the end of the map.
            for (; repeat > 0 && stripIndex < stripMap.length; repeat--)
            {
                stripMap[stripIndex++] = strip;
            }

            previous = strip;
        }

        if (!intro)
        {
            // Start and finish markers (type 6, variants 2 and 3), 32 units past each line; the
            // credits run gets neither.
            addSpawn(6, 0, startZ + 32768, 2);
            addSpawn(6, 0, finishZ + 32768, 3);
        }

        int tunnelStart = -1;
        byte current = -1;

        // One pass over the strips: tunnel runs become one tunnel spawn each, tunnel strips get
        // posts on both sides, and signs and centre objects are placed by type.
        for (int strip = 0; strip < stripMap.length; strip++)
        {
            // before holds the previous strip's type so a type-9 sign is placed only where a run
            // starts.
            byte before = current;

            if ((current = stripMap[strip]) == 2)
            {
                if (tunnelStart == -1)
                {
                    tunnelStart = strip;
                }

                // A tunnel that reaches the last strip is closed here because no later strip takes
                // the else branch.
                if (strip == stripMap.length - 1)
                {
                    addTunnel(tunnelStart, strip);
                }

                // Posts stand at the middle of the strip, 112 units either side of the centre.
                int z = strip * 131072 + 65536;

                for (int post = 0; post < 1; post++)
                {
                    addSpawn(5, -114688, z, 0);
                    addSpawn(5, 114688, z, 0);
                    z += 65536;
                }
            }
            else if (tunnelStart >= 0)
            {
                addTunnel(tunnelStart, strip);
                tunnelStart = -1;
            }

            if (current == 6 || current == 3)
            {
                // Signs go 4 strips before the strip; an early strip gives a negative z, which
                // updateSpawns skips as already behind the camera.
                addSign(strip - 4, 0);
            }

            if (current == 9 && before != 9)
            {
                addSign(strip - 4, 1);
            }

            // Odd-numbered strips of type 1 get a type 8 object on the centre line, so a run
            // alternates strips with and without one.
            if (current == 1 && (strip & 1) == 1)
            {
                addSpawn(8, 0, strip * 131072, 0);
            }
        }

        // signs on the outer side of sharp curves
        if (leftOpen || rightOpen)
        {
            int lastX = 0;
            int lastDelta = 0;
            int z;

            for (int row = 0; row < partCount << 6 && (z = row << 5 << 10) <= finishZ; row += 8)
            {
                int x = roadX(z + 204800);
                int delta = x - lastX;
                int curve = delta - lastDelta;
                lastX = x;
                lastDelta = delta;

                if ((curve >= 0 || leftOpen) && (curve <= 0 || rightOpen) && MathUtil.abs(x) > 35840 && MathUtil.abs(curve) > 35840)
                {
                    int stripNo = row / 4;
                    byte strip;

                    if ((strip = stripMap[stripNo]) != 2)
                    {
                        int[] bounds = roadBounds(strip, row % 4);
                        int signX;

                        // A curve below zero puts the sign 32 units outside the left road edge,
                        // otherwise 32 units outside the right.
                        if (curve < 0)
                        {
                            signX = bounds[4] - 32768;
                        }
                        else
                        {
                            signX = bounds[5] + 32768;
                        }

                        addSpawn(3, signX, z, 0);
                    }
                }
            }
        }

        // Closed sides get type 7 markers on the road edge every 6 rows, except in tunnels, and
        // only when side sprites are loaded.
        if (MarkerSprite.sideSprites != null && (!leftOpen || !rightOpen))
        {
            for (int row = 0; row < partCount << 6; row += 6)
            {
                int z = row << 5 << 10;
                int stripNo = row / 4;
                byte strip;

                if ((strip = stripMap[stripNo]) != 2)
                {
                    int[] bounds = roadBounds(strip, row % 4);

                    if (!leftOpen)
                    {
                        addSpawn(7, bounds[4], z, 0);
                    }

                    if (!rightOpen)
                    {
                        addSpawn(7, bounds[5], z, 0);
                    }
                }
            }
        }

        // Fourteen scenery objects per part, each jittered by up to half the spacing and placed 16
        // to 64 units outside a road edge on an open side.
        if (MarkerSprite.hasScenery() && (leftOpen || rightOpen))
        {
            int sceneryCount = 14 * partCount;
            int trackLength = partCount * 2097152;
            int spacing = trackLength / sceneryCount;

            for (int base = 0; base < trackLength; base += spacing)
            {
                // spacing << 7 >> 8 is half the spacing, so with 2097152 / 14 = 149796 the jitter
                // is 74898.
                int jitter = spacing << 7 >> 8;
                int z = base - jitter + MathUtil.random(jitter * 2);
                int[] info = stripAt(z);
                int strip;

                if ((strip = info[0]) != 2)
                {
                    int quarter = info[1];
                    int offset = 16384 + MathUtil.random(49152);
                    int[] bounds = roadBounds(strip, quarter);
                    int sceneryX;

                    // With only the left side open scenery always goes left, with only the right
                    // open always right, and with both open a random side.
                    if (leftOpen && (!rightOpen || MathUtil.randBool()))
                    {
                        sceneryX = bounds[4] - offset;
                    }
                    else
                    {
                        sceneryX = bounds[5] + offset;
                    }

                    addSpawn(4, sceneryX, z, 0);
                }
            }
        }

        new StringBuffer("RaceGame.generate_random_level()   - Done! ").append(objectCount).append(" objects added to level.")
                .toString();
        // Sorts the spawn list by z, nearest first, moving all four arrays together: an
        // out-of-order pair is swapped and the check steps back toward the end.
        int index = objectCount - 1;

        // sort the spawn list by distance
        while (index > 0)
        {
            if (objectDistances[index] < objectDistances[index - 1])
            {
                int swap = objectTypes[index];
                objectTypes[index] = objectTypes[index - 1];
                objectTypes[index - 1] = swap;
                swap = objectX[index];
                objectX[index] = objectX[index - 1];
                objectX[index - 1] = swap;
                swap = objectDistances[index];
                objectDistances[index] = objectDistances[index - 1];
                objectDistances[index - 1] = swap;
                swap = objectParams[index];
                objectParams[index] = objectParams[index - 1];
                objectParams[index - 1] = swap;

                if (index < objectCount - 1)
                {
                    index++;
                }

                continue;
            }

            index--;
        }

        // Pools are refilled with new objects on every generation, so nothing from the previous
        // race survives.
        actorCount = 0;

        for (int slot = 0; slot < 64; slot++)
        {
            actors[slot] = null;
        }

        for (int slot = 0; slot < 32; slot++)
        {
            carPool[slot] = new Car();
            markerPool[slot] = new MarkerSprite();
            skidPool[slot] = new Skid();
        }

        for (int slot = 0; slot < particlePool.length; slot++)
        {
            particlePool[slot] = new Particle();
        }

        for (int slot = 0; slot < opponentPool.length; slot++)
        {
            opponentPool[slot] = new Opponent();
        }

        carCount = 0;
        activeSkids = 0;
        Car.resetParticles();

        // Every row's edges return to the full width so the first frame repaints the ground.
        for (int row = 0; row < 100; row++)
        {
            rowLeftEdges[row] = 0;
            rowRightEdges[row] = (short) GameScreen.width;
            rowGroundColors[row] = 0;
        }

        roadCurve = 0;
        roadSlope = -128;
        roadHeight = 0;
        roadCenterX = 0;
        cameraX = 0;
        cameraOffset = 0;
        cameraZ = 0;
        previousCameraZ = 0;

        // The credits run starts with the camera close; races start far back and zoom in during
        // state 1.
        if (level == -3)
        {
            cameraDistance = 3072;
        }
        else
        {
            cameraDistance = 655360;
        }

        horizonShift = 0;
        horizonDrift = 0;
        topRow = 80;
        // The player's car model comes from the first menu choice and starts in lane 3 at the
        // start line.
        int model = GameScreen2.getCost(GameScreen2.selectedChoice[0], 0);
        int playerSlot = spawn(0, Car.laneOffsets[3], 0, startZ, model);
        (player = carPool[playerSlot]).activate();
        player.solid = true;
        // The ghost is a plain car parked at 0 until an arrest places it behind the player.
        int ghostSlot = spawn(0, 0, 0, 0, 0);
        ghost = carPool[ghostSlot];

        // One opponent actor for each driver the player did not pick, four in all;
        // updateOpponentTimes fills them in this order.
        for (int driver = 0; driver < 5; driver++)
        {
            if (driver != GameScreen2.selectedChoice[0])
            {
                spawn(10, 0, 0, 0, driver);
            }
        }

        GameScreen2.resetMoods();

        if (level == -3)
        {
            setState(6);
        }
        else
        {
            setState(1);
        }

        // A first spawn pass so objects near the start exist before the first paint.
        updateSpawns();
        updateActors();
        sortActors();
        Car.fuelLevel = 5000;
        policeAlert = 0;
        ticksSinceOffense = 0;
        arrestCount = 0;
        // Police start at the difficulty's base band with no chase running.
        policeLevel = basePoliceLevel();
        chaseTicks = -1;
        spawnCooldown = 0;
        resetTimeDisplay();
        findNextCheckpoint(true);
        speedBars = 1;
        alertBars = 1;
        blinkPhase = 0;
        shownOpponent = -1;
        pendingOpponent = -1;
        currentMessage = -1;
        GameScreen2.setSoftKey(0, -1);
        alertActive = false;

        // Custom levels show a fixed title, credits show none, and numbered levels show the level
        // number, one more than the index.
        if (level == -2)
        {
            titleText = TextRenderer.obtain(38);
        }
        else if (level == -3)
        {
            titleText = null;
            creditsY = GameScreen.areaBottom;
            creditsSpeed = 1;
            TextRenderer.cacheSlot(65571, GameScreen.width);
        }
        else
        {
            (titleText = new TextRenderer()).appendRef(65749, 0, false);
            titleText.appendNumber(level + 1, 0, titleText.length() - 1, false);
        }

        if (titleText != null)
        {
            // The slide distance is the screen width plus half the text width, so the text starts
            // and ends fully off-screen.
            titleWidth = GameScreen.width + titleText.measure() / 2;
            worldNameWidth = GameScreen.width + TextRenderer.widthOf(worldData(currentWorld, 0)) / 2;
        }

        // The credits run has no opponents, cracks or race times.
        if (level != -3)
        {
            resetCracks();
            initOpponentTimes();
        }

        // One update so the camera, road rows and HUD are valid before the first paint.
        update();
    }

    /**
     * Colors, gradients and rain are set for every new world; the archive, tiles, sky and clouds
     * reload only when the archive set (field 1) changes. Worlds 0 and 1 share set 1, so switching
     * between them keeps the tiles.
     */
    private static void loadWorld(int world, int seed, int progress)
    {
        if (currentWorld == world)
        {
            return;
        }

        int worldSet = worldData(world, 1);
        worldFlags = worldData(world, 17);
        paletteColor1 = worldData(world, 8);
        paletteColor2 = worldData(world, 9);
        tunnelColor = worldData(world, 10);
        paletteColor3 = worldData(world, 11);
        skyBottomColor = worldData(world, 7);
        skyTopColor = worldData(world, 6);
        labelColor = worldData(world, 13);
        paletteColor4 = worldData(world, 15);
        paletteColor5 = worldData(world, 16);

        // A different world whose archive set differs drops the old archive first.
        if (currentWorld == -1 || currentWorld != world && worldData(currentWorld, 1) != worldSet)
        {
            if (currentWorld != -1)
            {
                releaseWorld();
            }

            String name = new StringBuffer("/world").append(worldSet).toString();
            Storage archive = null;

            // A failed package load is swallowed and leaves archive null.
            try
            {
                archive = Storage.loadPackage(name, null, false, progress);
            }
            catch (Exception e)
            {
            }

            if (archive != null)
            {
                MarkerSprite.setArchive(archive);
            }

            if (tileBuffer == null)
            {
                tileBuffer = new int[11264];
            }

            // Archive frame n + 1 is stored in tile slot n.
            SpriteSheet tiles = archive.getObject(0);

            for (int tile = 0; tile < tiles.frameCount; tile++)
            {
                tiles.readTile(tile + 1, 0, 0, 32, 32, tileBuffer, tile * 1024, 32);
            }

            // Mirrored tiles are built after loading because they are copies of loaded tiles.
            for (int flip = 0; flip < TILE_FLIP_COUNT; flip++)
            {
                byte target = TILE_FLIPS[flip * 3];
                byte source = TILE_FLIPS[flip * 3 + 1];
                byte mode = TILE_FLIPS[flip * 3 + 2];
                flipTile(tileBuffer, source * 1024, 32, 32, 32, tileBuffer, target * 1024, 32, mode);
            }

            // The world seed decides the sky sequences, cloud places and wind direction.
            MathUtil.random.setSeed(seed);

            // Sky sheets load only when skySprites is null, which releaseWorld guarantees whenever
            // the archive set changes.
            if (skySprites == null)
            {
                skySprites = new SpriteSheet[5];
                archive.copyInto(1, -10, skySprites);

                if (skySprites[0] != null)
                {
                    skyLayerOffset = ((int[]) skySprites[0].getProperty(SpriteSheet.PROPERTY_INTS))[0];
                }
                else
                {
                    skyLayerOffset = 0;
                }

                frontLayerSequence = randomSequence(skySprites[0]);
                backLayerSequence = randomSequence(skySprites[1]);

                if (skySprites[2] != null)
                {
                    if (cloudX == null)
                    {
                        cloudX = new int[5];
                        cloudY = new int[5];
                        cloudFrame = new byte[5];
                        cloudSpeed = new int[5];
                    }

                    cloudMinX = GameScreen.areaX - skySprites[2].frameRect[2];
                    cloudMaxX = GameScreen.areaRight;
                    cloudTop = GameScreen.areaY;
                    cloudBottom = GameScreen.centerY;
                    boolean leftward = MathUtil.randBool();

                    for (int cloud = 0; cloud < 5; cloud++)
                    {
                        // Random x within the cloud band, shifted as a whole into
                        // 10-fractional-bit form.
                        cloudX[cloud] = cloudMinX + MathUtil.random(cloudMaxX - cloudMinX) << 10;
                        // Clouds are evenly spaced upward: with a band from 0 to 120 they sit at
                        // 100, 80, 60, 40 and 20.
                        cloudY[cloud] = cloudBottom - (cloudBottom - cloudTop) * (cloud + 1) / 6;
                        cloudFrame[cloud] = (byte) (1 + MathUtil.random(skySprites[2].frameCount));
                        // Higher clouds move faster: at the top 1024 per tick, near the bottom
                        // 512; at y 60 of 0 to 120 it is 1024 - 511 * 60 / 120 = 769.
                        cloudSpeed[cloud] = interpolate(1024, 512, cloudY[cloud], cloudTop, cloudBottom, false);

                        if (leftward)
                        {
                            cloudSpeed[cloud] = -cloudSpeed[cloud];
                        }
                    }
                }
            }
        }

        // Each side gets an 80-row gradient only when its far color differs from its near color;
        // otherwise the gradient is dropped and the flat color is used.
        leftGroundColor = worldData(world, 2);
        rightGroundColor = worldData(world, 4);
        int leftFarColor;

        if ((leftFarColor = worldData(world, 3)) != leftGroundColor)
        {
            if (leftGroundGradient == null)
            {
                leftGroundGradient = new int[80];
            }

            for (int row = 0; row < leftGroundGradient.length; row++)
            {
                // amount runs from 0 at row 0 to 256 at row 79.
                int amount = (row << 8) / 79;
                leftGroundGradient[row] = MathUtil.mixColor(leftGroundColor, leftFarColor, amount);
            }
        }
        else
        {
            leftGroundGradient = null;
        }

        int rightFarColor;

        if ((rightFarColor = worldData(world, 5)) != rightGroundColor)
        {
            if (rightGroundGradient == null)
            {
                rightGroundGradient = new int[80];
            }

            for (int row = 0; row < rightGroundGradient.length; row++)
            {
                int amount = (row << 8) / 79;
                rightGroundGradient[row] = MathUtil.mixColor(rightGroundColor, rightFarColor, amount);
            }
        }
        else
        {
            rightGroundGradient = null;
        }

        // A negative rain color keeps rain off for this world; otherwise the drops restart.
        if ((rainColor = worldData(world, 12)) >= 0)
        {
            initRain();
        }

        currentWorld = world;
    }

    /**
     * Resetting currentWorld forces the next loadWorld to reload the archive.
     */
    private static void releaseWorld()
    {
        MarkerSprite.releaseWorld();
        skySprites = null;
        currentWorld = -1;
    }

    private static void loadEngineData(int progress) throws IOException
    {
        // The depth file holds two counts followed by that many depth values and row divisors.
        InputStream engineStream = "/engine.dat".getClass().getResourceAsStream("/engine.dat");
        engineTable = new int[Storage.readInt(engineStream)];
        engineOffsets = new int[Storage.readInt(engineStream)];

        for (int index = 0; index < engineTable.length; index++)
        {
            engineTable[index] = Storage.readInt(engineStream);
        }

        for (int index = 0; index < engineOffsets.length; index++)
        {
            engineOffsets[index] = Storage.readInt(engineStream);
        }

        engineStream.close();

        if (partX == null)
        {
            partX = new int[512];
        }

        if (partY == null)
        {
            partY = new int[512];
        }

        if (partXSlope == null)
        {
            partXSlope = new int[512];
        }

        if (partYSlope == null)
        {
            partYSlope = new int[512];
        }

        // Eight parts of 64 (x, y) points.
        InputStream partStream = "/parts.dat".getClass().getResourceAsStream("/parts.dat");
        int point = 0;

        for (int part = 0; part < 8; part++)
        {
            for (int index = 0; index < 64; index++)
            {
                partX[point] = Storage.readInt(partStream);
                partY[point] = Storage.readInt(partStream);
                point++;
            }
        }

        partStream.close();

        for (int part = 0; part < 8; part++)
        {
            int base = part << 6;

            for (int index = 0; index < 63; index++)
            {
                // Slope per unit within a 32-unit step, with 10 fractional bits: x going from 100
                // to 132 gives (32 << 10) / 32 = 1024.
                partXSlope[base + index] = (partX[base + index + 1] - partX[base + index] << 10) / 32;
                partYSlope[base + index] = (partY[base + index + 1] - partY[base + index] << 10) / 32;
            }

            // The last point has no successor, so it reuses the slope of the point before it.
            partXSlope[base + 64 - 1] = partXSlope[base + 64 - 2];
            partYSlope[base + 64 - 1] = partYSlope[base + 64 - 2];
        }

        // Effect and HUD sheets load only once per engine load.
        if (effectSprites == null)
        {
            Storage archive = Storage.loadPackage("/effects", null, false, progress);
            effectSprites = new SpriteSheet[1];
            archive.copyInto(1, 0, effectSprites);
        }

        if (hudSprites == null)
        {
            Storage archive = Storage.loadPackage("/racegui", null, false, 0);
            hudSprites = new SpriteSheet[7];
            archive.copyInto(1, 0, hudSprites);
        }

        // Both gauges are half the screen tall and end a sixth of the screen height above the
        // bottom.
        gaugeHeight = GameScreen.height / 2;
        leftGaugeX = GameScreen.areaX + 5;
        rightGaugeX = GameScreen.areaRight - 5 - hudSprites[2].frameRect[2];
        gaugeY = GameScreen.areaBottom - GameScreen.height / 6 - gaugeHeight;
        portraitClips = ((short[][]) hudSprites[4].getProperty(SpriteSheet.PROPERTY_SHORTS))[0];
        portraitX = ((int[]) hudSprites[4].getProperty(SpriteSheet.PROPERTY_INTS))[0];
        portraitY = ((int[]) hudSprites[4].getProperty(SpriteSheet.PROPERTY_INTS))[1];
        // Message width left between the two gauges and their 5-pixel margins.
        textWidth = GameScreen.width - (5 + hudSprites[2].frameRect[2] << 1);
        int messageCount = MESSAGES.length / 4;

        for (int message = 0; message < messageCount; message++)
        {
            int text = messageData(message, 1);

            // Flag 8 messages have five texts, one per driver, chosen by the leader when drawn, so
            // all five are cached.
            if ((messageData(message, 3) & 8) != 0)
            {
                for (int variant = 0; variant < 5; variant++)
                {
                    TextRenderer.cacheSlot(TextRenderer.offsetRef(text, variant), textWidth);
                }
            }
            else
            {
                TextRenderer.cacheSlot(text, textWidth);
            }
        }

        int[] spacing;

        if ((spacing = (int[]) hudSprites[3].getProperty(SpriteSheet.PROPERTY_INTS)) != null && spacing.length >= 1)
        {
            digitSpacing = spacing[0];
            return;
        }

        digitSpacing = 0;
    }

    /**
     * One game tick: runs the state, then HUD animation (not during credits), camera, rain and
     * clouds.
     */
    static void update()
    {
        stateTicks++;

        if (state == 1)
        {
            updateSpawns();
            sortActors();

            // The start message appears halfway through the zoom.
            if (stateTicks == 30)
            {
                showMessage(0);
            }

            // Eases the camera from 640 units behind the player to 3 over 60 ticks, then racing
            // starts.
            cameraDistance = interpolate(655360, 3072, stateTicks, 0, 60, true);

            if (stateTicks >= 60)
            {
                cameraDistance = 3072;
                currentMessage = -1;
                setState(2);
            }
        }
        else if (state == 2)
        {
            updateTraffic();
            updateSpawns();
            updateActors();
            updateTimes();
            sortActors();
            // Collisions may remove actors, and only then is a second sort needed.
            int countBefore = actorCount;
            checkCollisions();

            if (actorCount != countBefore)
            {
                sortActors();
            }

            if (chaseTicks >= 0)
            {
                if (chaseTicks >= 30)
                {
                    // policeLevel 1 uses band 0, higher levels use bands 1 and 2; the pair is read
                    // at band * 2.
                    int band = MathUtil.clamp(policeLevel - 1, 0, (POLICE_SPEED_BANDS.length >> 1) - 1);

                    if (player.forwardSpeed > POLICE_SPEED_BANDS[(band << 1) + 1])
                    {
                        policeAlert -= 40;
                    }
                    else if (player.forwardSpeed < POLICE_SPEED_BANDS[band << 1])
                    {
                        policeAlert += 60;
                    }
                }

                // The chase ends when the alert drops to 0, with a message.
                if (policeAlert <= 0)
                {
                    policeAlert = 0;
                    chaseTicks = -1;
                    showMessage(5);
                }
                else
                {
                    chaseTicks++;
                }
            }
            else if (ticksSinceOffense >= policeCalmTicks && (policeAlert -= 50) < 0)
            {
                policeAlert = 0;
            }

            // Full alert is an arrest: cars behind are cleared, the player stops colliding and
            // state 3 plays.
            if (policeAlert >= 10000)
            {
                policeAlert = 10000;
                arrestCount++;
                policeLevel = basePoliceLevel();
                new StringBuffer("RaceGame.updatePolice() POLICE Caught the player! (").append(arrestCount).append(". time)")
                        .toString();
                GameScreen2.setMood(0, 0);
                SoundPlayer.playTrack(655368, 0);
                clearCarsBehind();
                player.solid = false;
                setState(3);
            }

            ticksSinceOffense++;

            // The checkpoint message shows 1024 units before the checkpoint, and the search then
            // moves to the next one.
            if (nextCheckpointZ > 0 && player.trackPos > nextCheckpointZ - 1048576)
            {
                findNextCheckpoint(false);
                showMessage(10);
            }

            // Message 13 has a sample and no text, so past 4096 units it plays the sample once and
            // later calls do nothing.
            if (player.trackPos > 4194304)
            {
                showMessage(13);
            }

            if (player.trackPos >= finishZ)
            {
                player.solid = false;

                // updateTimes already ran this tick and counted the player, so a count of 1 means
                // the player finished first.
                if (finishedCount == 1)
                {
                    GameScreen2.setMood(0, 1000);
                    GameScreen2.setMood(1, 0);
                }

                // A custom level starts a 3.5-second countdown instead of the finish message.
                if (levelId == -2)
                {
                    finishTime = GameScreen.frameTime;
                    updateFinishCountdown();
                    GameScreen2.setSoftKey(0, -24);
                }
                else
                {
                    showMessage(1);
                }

                setState(4);
            }
        }
        else if (state == 3)
        {
            updateTimes();
            updateSpawns();
            updateActors();
            sortActors();
            checkCollisions();

            // The camera pulls out to 55 units over 20 ticks and, unless this is the third arrest,
            // back in between ticks 80 and 100.
            if (stateTicks < 20)
            {
                cameraDistance = interpolate(3072, 56320, stateTicks, 0, 20, true);
            }
            else if (arrestCount != 3)
            {
                if (stateTicks < 100)
                {
                    cameraDistance = interpolate(56320, 3072, stateTicks, 80, 100, true);
                }
                else
                {
                    cameraDistance = 3072;
                }
            }

            // The ghost closes from 110 units behind the player to about 37 over 30 ticks.
            ghost.startX = player.startX;
            ghost.trackPos = player.trackPos - interpolate(112640, 37546, stateTicks, 0, 30, true);

            if (stateTicks == 30)
            {
                // Arrests 1 to 3 show messages 6 to 8.
                showMessage(6 + arrestCount - 1);
            }

            if (stateTicks >= 100)
            {
                ghost.trackPos = 0;
                policeAlert = 0;
                chaseTicks = -1;
                player.solid = true;

                // A third arrest ends the race with the player 10000 behind the slowest opponent.
                if (arrestCount == 3)
                {
                    showMessage(9);
                    updateOpponentTimes(true);
                    int self = GameScreen2.selectedChoice[0];
                    int worst = 0;

                    for (int driver = 0; driver < opponentElapsed.length; driver++)
                    {
                        if (driver != self && opponentElapsed[driver] > worst)
                        {
                            worst = opponentElapsed[driver];
                        }
                    }

                    opponentElapsed[self] = worst + 10000;
                    setState(5);
                }
                else
                {
                    setState(2);
                }
            }
        }
        else if (state == 4)
        {
            updateTimes();
            updateTraffic();
            updateSpawns();
            updateActors();
            sortActors();
            checkCollisions();
            boolean done;

            // During the countdown the listed keys regenerate the custom level; the countdown
            // reaching 0 ends it.
            if (levelId == -2)
            {
                if (!(done = updateFinishCountdown()) && (GameScreen.pressedKeys() & 0x2000300) != 0)
                {
                    generateRandomLevel(levelId);
                }
            }
            else
            {
                done = stateTicks >= 60;
            }

            if (done)
            {
                updateOpponentTimes(true);
                setState(5);
            }
        }
        else if (state == 6)
        {
            updateSpawns();
            updateActors();
            sortActors();
            checkCollisions();

            // Holding the keys speeds the credits up to 4 pixels per tick; releasing them slows
            // back to 1.
            if (creditsSpeed < 4 && (GameScreen.heldKeys() & 0x2000100) != 0)
            {
                creditsSpeed++;
            }
            else if (creditsSpeed > 1)
            {
                creditsSpeed--;
            }

            // Credits end once the text's bottom plus 20 pixels has passed the top of the area.
            if ((creditsY -= creditsSpeed) + TextRenderer.heightOf(65571) + 20 < GameScreen.areaY)
            {
                setState(7);
            }
        }

        if (state != 6 && state != 7)
        {
            // The phase is clamped and reversed at both ends, so it keeps bouncing between 0 and
            // 256.
            if ((blinkPhase += blinkStep) < 0 || blinkPhase > 256)
            {
                blinkPhase = MathUtil.clamp(blinkPhase, 0, 256);
                blinkStep = -blinkStep;
            }

            // Target bar count from speed: 1 bar at standstill up to the sheet's frame count near
            // top speed.
            int speedTarget = interpolate(1, hudSprites[0].frameCount, player.forwardSpeed, 0, player.maxSpeed, false);

            if (speedBars < speedTarget)
            {
                speedBars++;
            }
            else if (speedBars > speedTarget)
            {
                speedBars--;
            }

            int alertTarget = interpolate(0, hudSprites[1].frameCount, policeAlert, 0, 10000, false);

            if (alertBars < alertTarget)
            {
                alertBars++;
            }
            else if (alertBars > alertTarget)
            {
                alertBars--;
            }

            // The right portrait shows the police during a chase, else the winner once someone has
            // finished, else the leader.
            if (chaseTicks >= 0)
            {
                showOpponent(5, false);
            }
            else if (finishedCount > 0)
            {
                showOpponent(winner, false);
            }
            else if (leader >= 0)
            {
                showOpponent(leader, false);
            }

            // An outgoing face slides out by 42 per tick (7 ticks to 256), then the pending one is
            // selected and slides back in.
            if (pendingOpponent != -1)
            {
                if (shownOpponent >= 0)
                {
                    if ((portraitSlide += 42) >= 256)
                    {
                        shownOpponent = -1;
                        portraitSlide = 256;
                        GameScreen2.selectedChoice[1] = pendingOpponent;
                        GameScreen2.setMood(1, 800);
                    }
                }
                else if ((portraitSlide -= 42) <= 0)
                {
                    shownOpponent = pendingOpponent;
                    pendingOpponent = -1;
                    portraitSlide = 0;
                }
            }

            if (shownOpponent == 5 || pendingOpponent == 5)
            {
                GameScreen2.updateFaceAnimator();
            }

            // Mood updates feed the face animations.
            if (player.forwardSpeed >= 22528 && !opponentAhead)
            {
                GameScreen2.addMood(0, 3);
            }

            if (shownOpponent >= 0 && shownOpponent != 5)
            {
                if (opponentDistance[leader] > player.trackPos)
                {
                    GameScreen2.addMood(1, 2);
                }
                else if (opponentDistance[leader] < player.trackPos - 512000)
                {
                    GameScreen2.addMood(1, -2);
                }
            }

            // Lead messages start 128 units past the start line and stop once anyone has finished.
            if (finishedCount == 0 && player.trackPos > startZ + 131072)
            {
                if (opponentAhead && leader != previousLeader)
                {
                    showMessage(12);
                }
                else if (opponentAhead && !opponentWasAhead)
                {
                    showMessage(12);
                    GameScreen2.setMood(0, 200);
                    GameScreen2.setMood(1, 800);
                }
                else if (!opponentAhead && opponentWasAhead)
                {
                    showMessage(11);
                    GameScreen2.setMood(0, 800);
                    GameScreen2.setMood(1, 200);
                }
            }

            updateTimeDisplay();

            // Title slides in over ticks 0 to 10 of the intro and out over ticks 10 to 30 of
            // racing, the world name 3 ticks behind.
            if (state == 1)
            {
                titleX = interpolate(GameScreen.centerX - titleWidth, GameScreen.centerX, stateTicks, 0, 10, true);
                worldNameX = interpolate(GameScreen.centerX - worldNameWidth, GameScreen.centerX, stateTicks - 3, 0, 10, true);
            }
            else if (state == 2 && previousState == 1 && stateTicks < 33)
            {
                titleX = interpolate(GameScreen.centerX, GameScreen.centerX + titleWidth, stateTicks, 10, 30, true);
                worldNameX = interpolate(GameScreen.centerX, GameScreen.centerX + worldNameWidth, stateTicks - 3, 10, 30, true);
            }

            // A messageTicks of -1 never reaches 0 here, so sticky messages stay until replaced.
            if (messageTicks > 0 && --messageTicks == 0)
            {
                currentMessage = -1;
            }

            if (messageBlink > 0)
            {
                messageBlink--;
            }

            GameScreen2.decayMoods();
            int alertLevel = -1;

            // The border only shows during a chase with a partial alert.
            if (chaseTicks >= 0 && policeAlert > 0 && policeAlert < 10000)
            {
                alertLevel = interpolate(0, 1024, policeAlert, 0, 10000, false);
            }

            if (alertLevel == -1)
            {
                alertActive = false;
            }
            else
            {
                if (!alertActive)
                {
                    alertActive = true;
                    alertPulse = 0;
                    alertFalling = false;
                }

                // The alert level picks one of three bands; at level 600 the band is 3 * 600 /
                // 1024 = 1.
                int band = interpolate(0, (ALERT_COLORS.length >> 1) - 1, alertLevel, 0, 1024, false);
                int firstColor = ALERT_COLORS[band << 1];
                int secondColor = ALERT_COLORS[(band << 1) + 1];
                // Blending bands mix the pair by the pulse; other bands flip colors at the pulse's
                // midpoint.
                alertColor = ALERT_BLEND[band]
                        ? MathUtil.mixColor(firstColor, secondColor, MathUtil.mul(interpolate(192, 256, alertLevel, 0, 1024, false), alertPulse))
                        : alertPulse < 512 ? firstColor : secondColor;
                alertBorder = interpolate(1, 3, alertLevel, 0, 1024, false);
                alertPulseStep = interpolate(204, 409, alertLevel, 0, 1024, false);

                // The pulse bounces between 0 and 1024, faster as the alert rises.
                if ((alertPulse += alertFalling ? -alertPulseStep : alertPulseStep) >= 1024)
                {
                    alertPulse = 1024;
                    alertFalling = !alertFalling;
                }
                else if (alertPulse <= 0)
                {
                    alertPulse = 0;
                    alertFalling = !alertFalling;
                }
            }

            updateCracks();
        }

        // In states 4 and 5 the camera stops following, so the player drives away from it.
        if (state != 4 && state != 5)
        {
            cameraX = player.startX * 15 / 16;
            previousCameraZ = cameraZ;
            cameraZ = player.trackPos - (43008 + cameraBehind());
        }

        updateCamera();

        if (rainColor >= 0)
        {
            updateRain();
        }

        updateClouds();
    }

    /**
     * Returns true when the countdown is over; with 1200 ms left the text shows 1.
     */
    private static boolean updateFinishCountdown()
    {
        if (countdownText == null)
        {
            (countdownText = new TextRenderer()).appendRef(65767, 0, false);
        }

        int remaining;

        if ((remaining = (int) (finishTime + 3500L - GameScreen.frameTime)) < 0)
        {
            remaining = 0;
        }

        countdownText.appendNumber(remaining / 1000, 0, countdownText.length() - 2, false);
        return remaining == 0;
    }

    /**
     * Samples the road a fixed look-ahead past the player, updates the segment continuation, then
     * puts every actor on screen.
     */
    private static void updateCamera()
    {
        // The sample point is derived from depth entry 79 plus the player's position minus 43008,
        // plus 4096.
        int z = 128 * (engineTable[79] / 80) + cameraZ + cameraBehind() + 4096;
        previousSegment = cameraSegment;
        cameraSegment = segmentAt(z - 4096);
        currentPart = partSequence[cameraSegment];

        // The continuation for later segments is rebuilt only when the camera enters a new
        // segment.
        if (cameraSegment != previousSegment)
        {
            // Last point of the current part, extrapolated 32 units for the join.
            int last = (currentPart + 1 << 6) - 1;
            nextPartX = partX[last] + MathUtil.mul(partXSlope[last], 32);
            nextPartXStep = partX[last - 1] - partX[last];
            nextPartXSlope = partXSlope[last];
            nextPartY = partY[last] + MathUtil.mul(partYSlope[last], 32);
            nextPartYStep = (partY[last - 1] - partY[last]) / 8;
            nextPartYSlope = partYSlope[last];
        }

        roadCenterX = roadX(z);
        roadCurve = roadX(z + 32768) - roadCenterX;
        roadSlope = (roadY(z + 8192) - roadY(z)) / 8;
        int shift;

        // Jumps of more than 10 pixels in the horizon shift are cancelled in skyScroll so the sky
        // does not snap.
        if (MathUtil.abs((shift = roadCurve << 2) - horizonShift) >> 10 > 10)
        {
            skyScroll -= shift - horizonShift;
        }

        horizonShift = shift;
        roadHeight = roadY(z) + (player.startY >> 2);

        // In state 4 playerRowDistance is no longer updated and keeps its last value.
        if (state == 4)
        {
            player.updateScreen(false);
        }
        else
        {
            player.updateScreen(true);
            playerRowDistance = player.rowDistance;
        }

        // The player was updated above; every other actor is put on screen relative to it.
        for (int slot = 0; slot < actorCount; slot++)
        {
            if (actors[slot] != player)
            {
                actors[slot].updateScreen(false);
            }
        }
    }

    /**
     * Clouds that pass the right edge wrap back by the band width.
     */
    private static void updateClouds()
    {
        if (skySprites[2] != null)
        {
            for (int cloud = 0; cloud < 5; cloud++)
            {
                cloudX[cloud] += cloudSpeed[cloud];

                if (cloudX[cloud] >> 10 > cloudMaxX)
                {
                    cloudX[cloud] -= cloudMaxX - cloudMinX << 10;
                }
            }
        }
    }

    /**
     * Finds the start of the next strip-9 run; a search that starts inside a run first skips to
     * its end. Sets -1 when none is left.
     */
    private static void findNextCheckpoint(boolean restart)
    {
        if (restart)
        {
            checkpointStrip = 0;
        }

        if (checkpointStrip == -1)
        {
            return;
        }

        boolean inside = stripMap[checkpointStrip] == 9;

        for (int strip = checkpointStrip; strip < stripMap.length; strip++)
        {
            if (stripMap[strip] == 9)
            {
                if (!inside)
                {
                    checkpointStrip = strip;
                    nextCheckpointZ = strip * 131072;
                    return;
                }
            }
            else if (inside)
            {
                inside = false;
            }
        }

        checkpointStrip = -1;
        nextCheckpointZ = -1;
    }

    /**
     * Resets stateTicks and remembers the old state for the title slide.
     */
    private static void setState(int newState)
    {
        new StringBuffer("RaceGame.set_state() to ").append(newState).toString();
        stateTicks = 0;
        previousState = state;
        state = newState;
    }

    /**
     * Projects the depth table into road rows and writes them into frameBuffer, then draws sky,
     * clouds, skyline layers, road, actors, rain and HUD; states 6 and 7 draw the credits text
     * instead of the HUD.
     */
    static void paint(Graphics graphics)
    {
        int screenWidth = GameScreen.width;
        int screenHeight = GameScreen.height;
        // frameBuffer covers the last 80 screen rows.
        int roadTop = screenHeight - 80;
        int rowWidth = GameScreen.width;
        int widthFixed = rowWidth << 10;
        rowBuffer[99] = 99;
        // Marks that no depth has been projected yet.
        int lastRow = -9999;
        topRow = 80;
        int lastSource = 0;
        int lastScale = 0;
        int lastOffset = 0;
        int lastZ = 0;
        columnCount = 0;
        tunnelLeft = 0;
        tunnelRight = GameScreen.areaRight;
        // Highest row reached so far; rows below it at a farther depth are hidden behind a crest.
        int horizonRow = 79;

        // project the depth table onto screen rows, filling skipped rows
        for (int depth = 99; depth > 0; depth--)
        {
            int z;

            if ((z = engineTable[depth]) > 0)
            {
                // Distance ahead of the camera for this depth, and the texel step derived from it.
                int offset = (z << 7) / depth;
                int scale = offset / 128;
                // Screen row of the road at this distance, after height, player height and slope
                // are taken into account.
                int row = 128 * MathUtil.div(z - (roadY(offset + cameraZ) - roadHeight - (MathUtil.mul(scale, roadSlope) << 5)), engineOffsets[depth]) >> 10;

                if (row <= horizonRow || lastRow <= horizonRow)
                {
                    // A row lower than the previous one means a crest hides road; the distance and
                    // last row are recorded for the actors, the last of 32 entries being
                    // overwritten when full.
                    if (row > lastRow && lastRow != -9999)
                    {
                        columnSlices[columnCount] = offset;
                        columnHeights[columnCount] = lastRow;

                        if (columnCount < 31)
                        {
                            columnCount++;
                        }
                    }
                    else if (row >= 0 && row <= horizonRow && lastRow >= 0 && lastRow < 100)
                    {
                        rowBuffer[row] = depth << 10;
                        rowScales[row] = scale;
                        rowDistances[row] = offset;
                        rowEnds[row] = z;

                        if (topRow > row)
                        {
                            topRow = row;
                        }

                        // Example: last row 50, this row 48: row 49 gets the averages of both.
                        if (row == lastRow - 2)
                        {
                            if (row + 1 <= horizonRow)
                            {
                                rowBuffer[row + 1] = (lastSource + rowBuffer[row]) / 2;
                                rowScales[row + 1] = (lastScale + scale) / 2;
                                rowDistances[row + 1] = (lastOffset + offset) / 2;
                                rowEnds[row + 1] = (lastZ + z) / 2;
                            }
                        }
                        else if (row == lastRow - 3)
                        {
                            int sourceStep = (lastSource - rowBuffer[row]) / 3;
                            int scaleStep = (lastScale - scale) / 3;
                            int zStep = (lastZ - z) / 3;
                            int offsetStep = (lastOffset - offset) / 3;

                            if (row + 1 <= horizonRow)
                            {
                                rowBuffer[row + 1] = sourceStep + rowBuffer[row];
                                rowScales[row + 1] = scaleStep + scale;
                                rowDistances[row + 1] = offsetStep + offset;
                                rowEnds[row + 1] = zStep + z;
                            }

                            if (row + 2 <= horizonRow)
                            {
                                rowBuffer[row + 2] = lastSource - sourceStep;
                                rowScales[row + 2] = lastScale - scaleStep;
                                rowDistances[row + 2] = lastOffset - offsetStep;
                                rowEnds[row + 2] = lastZ - zStep;
                            }
                        }
                        else if (row <= lastRow - 4 && row > lastRow - 20)
                        {
                            int gap = lastRow - row;
                            int sourceStep = (lastSource - rowBuffer[row]) / gap;
                            int scaleStep = (lastScale - scale) / gap;
                            int zStep = (lastZ - z) / gap;
                            int offsetStep = (lastOffset - offset) / gap;
                            int source = rowBuffer[row] + sourceStep;
                            int stepScale = rowScales[row] + scaleStep;
                            int stepOffset = rowDistances[row] + offsetStep;
                            int stepZ = rowEnds[row] + zStep;

                            for (int fill = 1; fill < gap; fill++)
                            {
                                int target;

                                if ((target = row + fill) <= horizonRow)
                                {
                                    rowBuffer[target] = source;
                                    rowScales[target] = stepScale;
                                    rowDistances[target] = stepOffset;
                                    rowEnds[target] = stepZ;
                                }

                                source += sourceStep;
                                stepScale += scaleStep;
                                stepZ += zStep;
                                stepOffset += offsetStep;
                            }
                        }
                    }
                }

                // Only rows on screen can raise the horizon.
                if (row < horizonRow && row >= 0)
                {
                    horizonRow = row;
                }

                lastRow = row;
                lastScale = scale;
                lastOffset = offset;
                lastZ = z;
                lastSource = depth << 10;
            }
        }

        // Paints each road row from the top of the road to the bottom of the buffer.
        for (int row = topRow; row < 80; row++)
        {
            // Rows above the crest are skipped; their buffer content is left unchanged.
            if (row >= horizonRow)
            {
                int source = rowBuffer[row];
                int z;

                if ((z = rowEnds[row]) > 0)
                {
                    int scale = rowScales[row];
                    int offset = rowDistances[row];
                    int trackZ = offset + cameraZ;
                    // 229376 is 224 units, seven tile columns of 32, so the road is exactly the
                    // width of one STRIP_TILES row.
                    int roadWidth = MathUtil.div(229376, scale);
                    // Lateral road position for this row relative to the camera's sample point. It
                    // includes a curve correction proportional to how far the row's distance is
                    // from playerRowDistance.
                    int center = roadX(trackZ) - MathUtil.mul(offset - playerRowDistance, roadCurve) / 32 - roadCenterX;
                    // Left road edge, centred and shifted by camera x and road x at this row's
                    // depth.
                    int left = (widthFixed - roadWidth) / 2 - MathUtil.div(MathUtil.mul(cameraX + center, source), z);
                    int texel = 0;

                    // A road starting left of the screen skips the hidden texels and starts at
                    // pixel 0.
                    if (left < 0)
                    {
                        texel = 0 - MathUtil.mul(left, scale);
                        roadWidth -= -left;
                        left = 0;
                    }

                    int leftPixel = left >> 10;
                    int widthPixels = roadWidth >> 10;

                    // The road is cut at the right screen edge.
                    if (leftPixel + widthPixels >= rowWidth)
                    {
                        widthPixels = rowWidth - leftPixel;
                    }

                    int rightPixel = leftPixel + widthPixels;
                    // Strip number wraps modulo the map length so rows past the end reuse the
                    // start.
                    int stripNo = (trackZ >> 10) / 128 % ((partCount << 6) / 4);
                    byte strip = stripMap[stripNo];
                    // Position within the strip, 0 to 127: its quarter picks the tile row and its
                    // remainder the line inside the tile.
                    int withinStrip = (trackZ >> 10) % 128;

                    // Innermost tunnel edges seen this frame.
                    if (leftPixel > tunnelLeft && strip == 2)
                    {
                        tunnelLeft = leftPixel;
                        tunnelLeftRow = row;
                    }

                    if (rightPixel < tunnelRight && strip == 2)
                    {
                        tunnelRight = rightPixel;
                        tunnelRightRow = row;
                    }

                    // Ground pixels are fully rewritten only when the ground color differs from the
                    // one cached in rowGroundColors. Otherwise only the pixels the road uncovered
                    // since last frame are filled.
                    int previousLeft = rowLeftEdges[row];
                    rowLeftEdges[row] = leftPixel;
                    int leftColor;

                    // the ground left of the road is only redrawn where it changed
                    if ((leftColor = groundColor(strip, true, row)) != rowGroundColors[row << 1])
                    {
                        int fillIndex = row * rowWidth;

                        for (int count = leftPixel; count > 0; count--)
                        {
                            frameBuffer[fillIndex++] = leftColor;
                        }

                        rowGroundColors[row << 1] = leftColor;
                    }
                    else if (previousLeft < leftPixel)
                    {
                        int fillIndex = row * rowWidth + previousLeft;

                        for (int count = leftPixel - previousLeft; count > 0; count--)
                        {
                            frameBuffer[fillIndex++] = leftColor;
                        }
                    }

                    int remaining = widthPixels;
                    // Start of this strip and quarter in STRIP_TILES.
                    int tileBase = ((strip << 2) + withinStrip / 32) * 7;
                    // Line inside the tile times 32, the offset of that line in a tile.
                    int tileRow = 32 * (withinStrip % 32) / 32 << 5;
                    int pixel = row * rowWidth + leftPixel;

                    // Each tile column spans 32 units (32768 in fixed point); pixels advance by
                    // the row's scale and the leftover texel carries into the next column.
                    for (int column = 0; column < 7; column++)
                    {
                        byte tile;

                        // Ground columns use the left ground color for columns 0 to 2 and the
                        // right for the rest.
                        if ((tile = STRIP_TILES[tileBase + column]) == -1)
                        {
                            int fill = groundColor(strip, column < 3, row);

                            for (; texel < 32768 && remaining-- > 0; texel += scale)
                            {
                                frameBuffer[pixel++] = fill;
                            }
                        }
                        else
                        {
                            // Tile start plus line offset, in fixed point; adding texel steps
                            // through the line's 32 pixels.
                            int tileOffset = tileRow + (tile << 10) << 10;

                            for (; texel < 32768 && remaining-- > 0; texel += scale)
                            {
                                frameBuffer[pixel++] = tileBuffer[tileOffset + texel >> 10];
                            }
                        }

                        texel -= 32768;
                    }

                    // Right ground follows on from the last road pixel written.
                    int previousRight = rowRightEdges[row];
                    rowRightEdges[row] = rightPixel;
                    int rightColor;

                    if ((rightColor = groundColor(strip, false, row)) != rowGroundColors[(row << 1) + 1])
                    {
                        for (int count = rowWidth - rightPixel; count > 0; count--)
                        {
                            frameBuffer[pixel++] = rightColor;
                        }

                        rowGroundColors[(row << 1) + 1] = rightColor;
                    }
                    else if (previousRight > rightPixel)
                    {
                        for (int count = previousRight - rightPixel; count > 0; count--)
                        {
                            frameBuffer[pixel++] = rightColor;
                        }
                    }
                }
            }
        }

        // Track z of the innermost tunnel edges.
        tunnelLeftZ = cameraZ + rowDistances[tunnelLeftRow];
        tunnelRightZ = cameraZ + rowDistances[tunnelRightRow];
        // The front skyline sits just above the road's top row and the back layer above it, offset
        // by skyLayerOffset.
        short frontHeight = skySprites[0] != null ? skySprites[0].frameRect[3] : 0;
        short backHeight = skySprites[1] != null ? skySprites[1].frameRect[3] : 0;
        int frontY = GameScreen.areaBottom - 80 + topRow - frontHeight;
        int backY = frontY + skyLayerOffset - backHeight;
        // Horizontal scroll from curve and random start; layers move with different shares of the
        // camera's x for parallax.
        int scroll = horizonShift + skyScroll >> 10;
        int parallax = -cameraX / 5 >> 10;
        // Sky gradient from the area top down to the back layer.
        MathUtil.fillGradient(graphics, GameScreen.areaX, GameScreen.areaY, GameScreen.width, backY - GameScreen.areaY, 1, skyTopColor, skyBottomColor);

        if (skySprites[2] != null)
        {
            for (int cloud = 0; cloud < 5; cloud++)
            {
                int cloudScreenX;

                // wrap into the cloud band
                for (cloudScreenX = (cloudX[cloud] >> 10) + scroll + parallax / 4; cloudScreenX < cloudMinX; cloudScreenX += cloudMaxX - cloudMinX)
                {
                }

                for (; cloudScreenX > cloudMaxX; cloudScreenX -= cloudMaxX - cloudMinX)
                {
                }

                skySprites[2].drawFrame(graphics, cloudScreenX, cloudY[cloud] + topRow, cloudFrame[cloud], (byte) 0);
            }
        }

        if (skySprites[1] != null)
        {
            // Sky bottom color fills behind the back layer.
            graphics.setColor(skyBottomColor);
            graphics.fillRect(GameScreen.areaX, backY, GameScreen.width, backHeight);
            int backScroll = scroll + parallax / 3;
            skySprites[1].paintRow(graphics, backY, backScroll, 0, backLayerSequence, (byte) 0);
        }

        if (skySprites[3] != null)
        {
            int sunY = frontY + skyLayerOffset - skySprites[3].frameRect[3];
            int sunX = scroll + parallax / 2 - (skySprites[3].frameRect[2] >> 1);
            skySprites[3].drawFrame(graphics, GameScreen.centerX + sunX, sunY, 1, (byte) 0);
        }

        if (skySprites[0] != null)
        {
            skySprites[0].paintRow(graphics, frontY, scroll + parallax, 0, frontLayerSequence, (byte) 0);
        }

        // The clip hides buffer rows above topRow, where no road was written this frame.
        GameScreen.setClip(graphics, 0, roadTop + topRow, screenWidth, 80 - topRow);
        graphics.drawRGB(frameBuffer, 0, screenWidth, 0, roadTop, screenWidth, screenHeight - roadTop, false);
        GameScreen.resetClip(graphics, true);

        // All actor backs are painted before any overlay, both far to near.
        for (int slot = 0; slot < actorCount; slot++)
        {
            actors[slot].paintBack(graphics);
        }

        for (int slot = 0; slot < actorCount; slot++)
        {
            actors[slot].paintOverlay(graphics);
        }

        if (rainColor >= 0)
        {
            // Rain is hidden while the player's kind is 2.
            if (player.kind != 2)
            {
                graphics.setColor(rainColor);

                for (int drop = 0; drop < 100; drop++)
                {
                    if (rainActive[drop])
                    {
                        int speed = RAIN_LAYER_SPEEDS[rainLayer[drop]];
                        // Each drop is a line from its position along its velocity, scaled by its
                        // layer.
                        graphics.drawLine(rainX[drop] >> 10, rainY[drop] >> 10, rainX[drop] + MathUtil.mul(rainVx[drop], speed) >> 10,
                                rainY[drop] + MathUtil.mul(rainVy[drop], speed) >> 10);
                    }
                }
            }
        }

        if (state != 6 && state != 7)
        {
            // The border is drawn as nested rectangles, one pixel inward each.
            if (alertActive && alertBorder > 0)
            {
                graphics.setColor(alertColor);

                for (int border = 0; border < alertBorder; border++)
                {
                    graphics.drawRect(GameScreen.areaX + border, GameScreen.areaY + border, GameScreen.width - (border << 1) - 1, GameScreen.height - (border << 1) - 1);
                }
            }

            // Left panel: background frame, the player's face clipped by portraitClips, then the
            // frame on top.
            hudSprites[4].drawFrame(graphics, GameScreen.areaX, GameScreen.areaY, 2, (byte) 0);

            for (int clip = 0; clip < portraitClips.length; clip += 3)
            {
                GameScreen.setClip(graphics, GameScreen.areaX, GameScreen.areaY + portraitClips[clip], portraitClips[clip + 1], portraitClips[clip + 2]);
                GameScreen2.drawFace(graphics, 0, GameScreen.areaX + portraitX, GameScreen.areaY + portraitY, (byte) 0);
                GameScreen.resetClip(graphics, true);
            }

            hudSprites[4].drawFrame(graphics, GameScreen.areaX, GameScreen.areaY, 1, (byte) 0);

            // Speed bars hide when stopped and blink when out of fuel.
            if (player.forwardSpeed > 0 && (Car.fuelLevel > 0 || blinkPhase < 128))
            {
                for (int bar = 1; bar <= speedBars; bar++)
                {
                    hudSprites[0].drawFrame(graphics, GameScreen.areaX, GameScreen.areaY, bar, (byte) 0);
                }
            }

            int rightPanelX = GameScreen.areaRight - hudSprites[4].frameRect[2];
            // Right panel is the left panel mirrored.
            hudSprites[4].drawFrame(graphics, rightPanelX, GameScreen.areaY, 2, (byte) 2);
            int portrait;

            if ((portrait = shownOpponent >= 0 ? shownOpponent : pendingOpponent) >= 0)
            {
                int slide;

                // The face slides only while another driver is waiting to replace it.
                if (pendingOpponent >= 0)
                {
                    slide = GameScreen2.faceWidth * MathUtil.ease(portraitSlide) >> 8;
                }
                else
                {
                    slide = 0;
                }

                // Driver faces are clipped like the left panel; index 5 draws the police animation
                // instead.
                if (portrait != 5)
                {
                    int portraitLeft = rightPanelX - portraitX;
                    int portraitTop = GameScreen.areaY + portraitY;

                    for (int clip = 0; clip < portraitClips.length; clip += 3)
                    {
                        GameScreen.setClip(graphics, GameScreen.areaRight - portraitClips[clip + 1], GameScreen.areaY + portraitClips[clip], portraitClips[clip + 1], portraitClips[clip + 2]);
                        GameScreen2.drawFace(graphics, 1, portraitLeft + slide, portraitTop, (byte) 2);
                        GameScreen.resetClip(graphics, true);
                    }
                }
                else
                {
                    GameScreen2.drawFaceAnimation(graphics, rightPanelX + slide, GameScreen.areaY);
                }
            }

            hudSprites[4].drawFrame(graphics, rightPanelX, GameScreen.areaY, 1, (byte) 2);

            // Alert bars blink during a chase; overlay frame 1 of sheet 6 shows only outside one.
            if (chaseTicks == -1 || blinkPhase < 128)
            {
                for (int bar = 1; bar <= alertBars; bar++)
                {
                    hudSprites[1].drawFrame(graphics, rightPanelX, GameScreen.areaY, bar, (byte) 0);
                }
            }

            if (chaseTicks == -1)
            {
                hudSprites[6].drawFrame(graphics, rightPanelX, GameScreen.areaY, 1, (byte) 0);
            }

            boolean showIcon = true;
            int energyColor;

            // Fuel gauge: blinks green and white with nitro, blinks red and black with its icon
            // below 1250 (a quarter of 5000), otherwise orange.
            if (Car.nitroActive)
            {
                energyColor = blink(65280, 16777215);
            }
            else if (Car.fuelLevel < 1250)
            {
                energyColor = blink(16711680, 0);
                showIcon = blinkPhase < 128;
            }
            else
            {
                energyColor = 16750848;
            }

            drawGauge(graphics, leftGaugeX, gaugeY, gaugeHeight, Car.fuelLevel, 0, 5000, energyColor, -1, 2, showIcon, (byte) 0, false);
            // The right gauge shows progress from start to finish, with opponents marked.
            drawGauge(graphics, rightGaugeX, gaugeY, gaugeHeight, player.trackPos, startZ, finishZ, 6737151, 1483169, 1, true, (byte) 2, true);
            short digitHeight = hudSprites[3].frameRect[3];
            int margin = digitHeight / 5;
            int timeY = GameScreen.areaY + margin;
            SpriteSheet digits = hudSprites[3];
            int digitStep = digits.frameRect[2] + digitSpacing;
            short colonWidth = digits.getFrameRect(12)[2];
            short dotWidth = digits.getFrameRect(11)[2];
            // The time is centred on four digit widths plus colon and dot, since the leading digit
            // is hidden while zero.
            int digitX = GameScreen.centerX - (digitStep * 4 + colonWidth + dotWidth) / 2;
            int halfSpacing = digitSpacing / 2;

            for (int digit = 0; digit < 5; digit++)
            {
                if (digit != 0 || timeDigits[digit] != 0)
                {
                    if (digit == 2)
                    {
                        digits.drawFrame(graphics, digitX, timeY, 12, (byte) 0);
                        digitX += colonWidth;
                    }
                    else if (digit == 4)
                    {
                        digits.drawFrame(graphics, digitX, timeY, 11, (byte) 0);
                        digitX += dotWidth;
                    }

                    // Digit frames start at 1 for 0; frame 12 is the colon and 11 the dot.
                    digits.drawFrame(graphics, halfSpacing + digitX, timeY, MathUtil.clamp(timeDigits[digit] + 1, 1, 10), (byte) 0);
                    digitX += digitStep;
                }
            }

            // Places show once the player has left the start line, counted from 0 and passed to
            // offsetRef.
            if (player.trackPos > startZ)
            {
                int placeY = timeY + digitHeight + margin;
                int placeX = hudSprites[4].frameRect[2] + margin;
                TextRenderer.drawMessage(graphics, TextRenderer.offsetRef(201, placeOf(GameScreen2.selectedChoice[0])), GameScreen.areaX + placeX + 10, placeY + 10, false);

                if (shownOpponent >= 0 && shownOpponent != 5)
                {
                    int placeText = TextRenderer.offsetRef(201, placeOf(shownOpponent));
                    TextRenderer.drawMessage(graphics, placeText, GameScreen.areaRight - placeX - TextRenderer.widthOf(placeText) - 10, placeY + 10, false);
                }
            }

            if (titleText != null && (state == 1 || state == 2 && stateTicks < 33))
            {
                int titleY = GameScreen.areaY + (GameScreen.height << 1) / 5;
                int worldName = worldData(currentWorld, 0);
                int nameY = titleY + TextRenderer.fontHeight(0) + 3;
                drawLabelBackground(graphics, titleText, -1, titleX, titleY);
                drawLabelBackground(graphics, null, worldName, worldNameX, nameY);
                titleText.drawLine(graphics, titleX, titleY, true, textWidth);
                TextRenderer.drawMessage(graphics, worldName, worldNameX, nameY, true);
            }

            // After a custom finish the countdown replaces messages.
            if (state == 4 && levelId == -2)
            {
                countdownText.drawLine(graphics, GameScreen.centerX, GameScreen.areaY + GameScreen.height * 3 / 5, true, GameScreen.width);
            }
            else
            {
                int messageY = GameScreen.areaY + GameScreen.height * 3 / 5;

                if (currentMessage != -1)
                {
                    int text = messageData(currentMessage, 1);

                    if ((messageData(currentMessage, 3) & 8) != 0)
                    {
                        text = TextRenderer.offsetRef(text, leader);
                    }

                    drawLabelBackground(graphics, null, text, GameScreen.centerX, messageY);

                    // Blinking shows the text two ticks and hides it two: at 12 shown, 11 and 10
                    // hidden, 9 and 8 shown.
                    if (messageBlink == 0 || (1 + messageBlink / 2 & 1) != 0)
                    {
                        TextRenderer.drawMessage(graphics, text, GameScreen.centerX, messageY, true);
                    }
                }
            }

            // Cracks grow as their ticks count down: with a duration of 200, one segment at 200,
            // three at 199, all four from 198.
            for (int crack = 0; crack < crackTicks.length; crack++)
            {
                if (crackTicks[crack] > 0)
                {
                    int segments = interpolate(4, 1, crackTicks[crack], crackDuration[crack] - 3, crackDuration[crack], false);
                    short first = (short) (crack * 5);

                    for (int point = first; point < first + segments; point++)
                    {
                        // A dark line one pixel lower under each light segment.
                        graphics.setColor(2769746);
                        graphics.drawLine(crackX[point], crackY[point] + 1, crackX[point + 1], crackY[point + 1] + 1);
                        graphics.setColor(14217211);
                        graphics.drawLine(crackX[point], crackY[point], crackX[point + 1], crackY[point + 1]);
                    }
                }
            }

            return;
        }

        TextRenderer.drawMessage(graphics, 65571, GameScreen.centerX - 70, creditsY, true);
    }

    /**
     * Tunnel strips use tunnelColor while type 1 actors exist; otherwise a gradient by row, or the
     * side's flat color.
     */
    private static int groundColor(int strip, boolean left, int row)
    {
        if (strip == 2 && activeSkids > 0)
        {
            return 0xff000000 | tunnelColor;
        }

        if ((left ? leftGroundGradient : rightGroundGradient) != null)
        {
            return (left ? leftGroundGradient : rightGroundGradient)[row];
        }

        if (left)
        {
            return leftGroundColor;
        }

        return rightGroundColor;
    }

    /**
     * Units per row 32, rows per part 64, wrapped to the track: z 5000000 is 4882 units, row 152,
     * segment 2.
     */
    private static int segmentAt(int z)
    {
        return (z >> 10) / 32 / 64 % partCount;
    }

    /**
     * Road x at track z: linear between part points within the camera's segment, the part
     * continued from nextPartX for later segments, and 0 for negative z or earlier segments.
     */
    static final int roadX(int z)
    {
        if (z < 0)
        {
            return 0;
        }

        int position = z >> 10;
        int point = position / 32;
        int fraction = position % 32;
        int segment;

        if ((segment = segmentAt(z)) == cameraSegment)
        {
            int within = point % 64;
            int index = (currentPart << 6) + within;
            return partX[index] + MathUtil.mul(partXSlope[index], fraction);
        }

        if (segment > cameraSegment)
        {
            int part = partSequence[segment];
            int within = point % 64;
            int index = (part << 6) + within;
            return partX[index] + nextPartX - nextPartXStep * within + ((partXSlope[index] + nextPartXSlope) * fraction >> 10);
        }

        return 0;
    }

    /**
     * Road y at track z, built like roadX but with the continuation step applied one point
     * further.
     */
    static final int roadY(int z)
    {
        if (z < 0)
        {
            return 0;
        }

        int position = z >> 10;
        int point = position / 32;
        int fraction = position % 32;
        int segment;

        if ((segment = segmentAt(z)) == cameraSegment)
        {
            int within = point % 64;
            int index = (currentPart << 6) + within;
            return partY[index] + MathUtil.mul(partYSlope[index], fraction);
        }

        if (segment > cameraSegment)
        {
            int part = partSequence[segment];
            int within = point % 64;
            int index = (part << 6) + within;
            return partY[index] + nextPartY - nextPartYStep * (within + 1) + ((partYSlope[index] + nextPartYSlope) * fraction >> 10);
        }

        return 0;
    }

    /**
     * First pool slot whose ready flag is clear, or -1 when all are busy.
     */
    private static int findFree(TrackObject[] pool)
    {
        for (int slot = 0; slot < pool.length; slot++)
        {
            if (!pool[slot].ready)
            {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Takes an object from the pool matching the type, sets it up, places it and appends it to
     * actors. Returns the pool slot, not the actor index, or -1 when the actor list or pool is
     * full or the type is unknown.
     */
    static int spawn(int type, int x, int y, int z, int param)
    {
        if (actorCount >= actors.length)
        {
            return -1;
        }

        int slot = -1;

        // Type 0 cars also count toward carCount, which drives traffic spawning.
        if (type == 0)
        {
            if ((slot = findFree(carPool)) >= 0)
            {
                carPool[slot].setType(type);
                carPool[slot].setModel(param);
                actors[actorCount] = carPool[slot];
                carCount++;
            }
        }
        else if (type != 4 && type != 6 && type != 5 && type != 7 && type != 8)
        {
            if (type == 3)
            {
                if ((slot = findFree(markerPool)) >= 0)
                {
                    markerPool[slot].setType(type);
                    // Type 3 signs face right when placed right of centre.
                    markerPool[slot].setRightSide(x > 0);
                    actors[actorCount] = markerPool[slot];
                }
            }
            else if (type == 1)
            {
                if ((slot = findFree(skidPool)) >= 0)
                {
                    skidPool[slot].setLength(param);
                    skidPool[slot].setType(type);
                    actors[actorCount] = skidPool[slot];
                    activeSkids++;
                }
            }
            else if (type == 2)
            {
                // Type 2 spawns a type 1 entrance at z and its linked partner param further on;
                // the nested call already advanced actorCount.
                int entrance = spawn(1, x, y, z, param);
                z += param;

                if (entrance >= 0 && actorCount < actors.length && (slot = findFree(skidPool)) >= 0)
                {
                    skidPool[slot].setLength(param);
                    skidPool[slot].setType(type);
                    skidPool[slot].link(skidPool[entrance]);
                    actors[actorCount] = skidPool[slot];
                }
                else if (entrance >= 0)
                {
                    // Without room for the second half the partner is taken back, so the entry
                    // is retried whole.
                    removeActor(actorCount - 1);
                }
            }
            else if (type == 9)
            {
                if ((slot = findFree(particlePool)) >= 0)
                {
                    particlePool[slot].setType(type);
                    actors[actorCount] = particlePool[slot];
                }
            }
            else if (type == 10 && (slot = findFree(opponentPool)) >= 0)
            {
                opponentPool[slot].setType(type);
                opponentPool[slot].setDriver(param);
                actors[actorCount] = opponentPool[slot];
            }
        }
        else if ((slot = findFree(markerPool)) >= 0)
        {
            markerPool[slot].setType(type);

            if (type == 6)
            {
                markerPool[slot].setVariant(param);
            }

            actors[actorCount] = markerPool[slot];
        }

        if (slot >= 0)
        {
            actors[actorCount].initPosition(x, y, z);
            actorCount++;
        }

        return slot;
    }

    /**
     * Shifts later actors down one place; clearing ready returns the object to its pool.
     */
    private static void removeActor(int index)
    {
        if (actors[index].type == 0)
        {
            carCount--;
        }
        else if (actors[index].type == 1)
        {
            activeSkids--;
        }

        actors[index].ready = false;

        for (int next = index + 1; next < actorCount; next++)
        {
            actors[next - 1] = actors[next];
        }

        actors[actorCount - 1] = null;
        actorCount--;
    }

    /**
     * Removes expired actors from the near end, then spawns list entries up to 1200 units ahead.
     */
    private static void updateSpawns()
    {
        // Stops at the first expired actor lying more than 42 units ahead of the camera.
        for (int slot = actorCount - 1; slot >= 0 && (actors[slot].trackPos <= cameraZ + 43008 || !actors[slot].expired); slot--)
        {
            if (actors[slot].expired)
            {
                removeActor(slot);
            }
        }

        while (nextSpawn < objectCount)
        {
            // Entries already behind the camera are skipped rather than spawned.
            if (objectDistances[nextSpawn] <= cameraZ)
            {
                nextSpawn++;
                continue;
            }

            // A failed spawn stops the pass so the same entry is retried next tick.
            if (objectDistances[nextSpawn] >= cameraZ + 1228800
                    || spawn(objectTypes[nextSpawn], objectX[nextSpawn], 0, objectDistances[nextSpawn], objectParams[nextSpawn]) < 0)
            {
                break;
            }

            nextSpawn++;
        }
    }

    /**
     * Expires traffic outside a window from 200 units behind to 2200 ahead or hidden for 100
     * frames, then may add one car.
     */
    private static void updateTraffic()
    {
        int minZ;

        if ((minZ = cameraZ - 204800) < 0)
        {
            minZ = 0;
        }

        int maxZ = cameraZ + 1228800 + 1024000;

        for (int slot = 0; slot < carPool.length; slot++)
        {
            if (carPool[slot] != player && carPool[slot] != ghost && carPool[slot].ready
                    && (carPool[slot].trackPos < minZ || carPool[slot].trackPos > maxZ || carPool[slot].hiddenFrames >= 100))
            {
                carPool[slot].expired = true;
                carPool[slot].trackPos = 0;
            }
        }

        if (spawnCooldown > 0)
        {
            spawnCooldown--;
            return;
        }

        int chance = 0;

        // Chance grows with the square of the missing cars: target 5 and 4 cars give 60 * 9 / 16 =
        // 33 percent.
        if (carCount < trafficTarget + 2)
        {
            int missing = trafficTarget - carCount + 2;
            int rate = player.kind == 8 ? 15 : 60;
            chance = rate * (missing * missing) / 16;
        }

        if (chance > 0 && (chance >= 100 || chance > MathUtil.random(100)))
        {
            // The loop only checks that some car slot is free; spawn picks its own slot.
            for (int slot = 0; slot < carPool.length; slot++)
            {
                if (!carPool[slot].ready)
                {
                    boolean oncoming;
                    int spawnZ;

                    // Same-direction cars appear at the camera while the player is below half
                    // speed, otherwise 1200 units ahead like oncoming ones.
                    if (!(oncoming = MathUtil.randBool()) && player.forwardSpeed < player.maxSpeed / 2)
                    {
                        spawnZ = cameraZ;
                    }
                    else
                    {
                        spawnZ = cameraZ + 1228800;
                    }

                    int lane;

                    // Oncoming cars use lanes 0 to 2, the others 3 to 5; a blocked lane falls back
                    // to 2 or 3.
                    if (!Car.isLanePassable(lane = MathUtil.random(3) + (oncoming ? 0 : 3), spawnZ, false))
                    {
                        lane = 3 - (oncoming ? 1 : 0);
                    }

                    if (spawn(0, Car.laneOffsets[lane], 0, spawnZ, Car.pickTrafficType(oncoming)) >= 0)
                    {
                        spawnCooldown = 5;
                        return;
                    }

                    return;
                }
            }
        }
    }

    /**
     * On arrest, expires same-direction traffic behind the player.
     */
    private static void clearCarsBehind()
    {
        for (int slot = 0; slot < carPool.length; slot++)
        {
            if (carPool[slot] != player && carPool[slot] != ghost && carPool[slot].ready && !carPool[slot].facingLeft
                    && carPool[slot].trackPos < player.trackPos)
            {
                carPool[slot].expired = true;
            }
        }
    }

    /**
     * Updates every actor, near to far.
     */
    private static void updateActors()
    {
        for (int slot = actorCount - 1; slot >= 0; slot--)
        {
            actors[slot].updateFrame();
        }
    }

    // keeps actors ordered from far to near
    private static void sortActors()
    {
        // Descending by track z; since the order barely changes between ticks each pass is almost
        // linear.
        int slot = actorCount - 1;

        while (slot > 0)
        {
            if (actors[slot].trackPos > actors[slot - 1].trackPos)
            {
                TrackObject swap = actors[slot];
                actors[slot] = actors[slot - 1];
                actors[slot - 1] = swap;

                if (slot < actorCount - 1)
                {
                    slot++;
                }

                continue;
            }

            slot--;
        }
    }

    /**
     * For each solid actor from near to far, tests farther solid actors until one lies past its
     * reach, with x within its half width.
     */
    private static void checkCollisions()
    {
        for (int first = actorCount - 1; first >= 1; first--)
        {
            TrackObject actor;

            if ((actor = actors[first]).solid)
            {
                int reach = actor.trackPos + actor.sizeH;
                int minX = actor.startX - actor.sizeW;
                int maxX = actor.startX + actor.sizeW;

                for (int second = first - 1; second >= 0; second--)
                {
                    TrackObject other;

                    if ((other = actors[second]).solid)
                    {
                        if (other.trackPos > reach)
                        {
                            break;
                        }

                        if (other.startX >= minX && other.startX <= maxX)
                        {
                            // Both actors react to a hit.
                            boolean hit = actor.collidesWith(other);

                            if (hit)
                            {
                                other.collidesWith(actor);
                            }

                            if (hit && other.active)
                            {
                                removeActor(second);
                                // The removal shifts the actors after second down by one.
                                first--;
                            }

                            // An actor whose active flag is set after the test is removed and its
                            // inner loop ends.
                            if (actor.active)
                            {
                                removeActor(first);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one entry, growing all four arrays together when full.
     */
    private static void addSpawn(int type, int x, int z, int param)
    {
        if (objectCount >= objectTypes.length)
        {
            objectTypes = grow(objectTypes, 50);
            objectX = grow(objectX, 50);
            objectDistances = grow(objectDistances, 50);
            objectParams = grow(objectParams, 50);
        }

        objectTypes[objectCount] = type;
        objectX[objectCount] = x;
        objectDistances[objectCount] = z;
        objectParams[objectCount] = param;
        objectCount++;
    }

    private static int[] grow(int[] array, int extra)
    {
        int[] grown = new int[array.length + 50];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * A tunnel covering strips 10 to 14 starts at 1280 units and is 510 units long: 4 strips of
     * 128 minus 2.
     */
    private static void addTunnel(int firstStrip, int lastStrip)
    {
        addSpawn(2, 0, firstStrip << 5 << 2 << 10, (lastStrip - firstStrip << 5 << 2) - 2 << 10);
    }

    /**
     * Signs at or past the finish are dropped.
     */
    private static void addSign(int strip, int kind)
    {
        int z;

        if ((z = strip * 131072) < finishZ)
        {
            addSpawn(6, 0, z, kind);
        }
    }

    /**
     * Weighted draw over the 8 parts for the profile; with profile 0 and total 13, a pick below 2
     * gives part 0.
     */
    private static int randomPart(byte profile)
    {
        int total = 0;

        for (byte part = 0; part < 8; part++)
        {
            total += partWeight(part, profile);
        }

        int pick = MathUtil.random(total);
        int sum = 0;

        for (byte part = 0; part < 8; part++)
        {
            sum += partWeight(part, profile);

            if (pick < sum)
            {
                return part;
            }
        }

        return 0;
    }

    /**
     * The first strip is always type 0; later ones draw a successor by weight, redrawing while a
     * tunnel is not allowed.
     */
    private static byte nextStrip(byte previous, byte profile, boolean allowTunnel)
    {
        if (previous == -1)
        {
            return 0;
        }

        int total = 0;

        for (int index = 0; index < stripSuccessors[previous].length; index++)
        {
            total += stripWeight(stripSuccessors[previous][index], profile);
        }

        byte next = -1;

        do
        {
            int pick = MathUtil.random(total);
            int sum = 0;

            for (int index = 0; index < stripSuccessors[previous].length; index++)
            {
                sum += stripWeight(stripSuccessors[previous][index], profile);

                if (pick < sum)
                {
                    next = stripSuccessors[previous][index];
                    break;
                }
            }
        }
        while (next < 0 || !allowTunnel && next == 2);

        return next;
    }

    /**
     * Four profile columns per type, as 40 weights over 10 types.
     */
    private static byte stripWeight(byte strip, byte profile)
    {
        return stripWeights[strip * (stripWeights.length / 10) + profile];
    }

    /**
     * Six profile columns per part, as 48 weights over 8 parts.
     */
    private static byte partWeight(byte part, byte profile)
    {
        return curveWeights[part * (curveWeights.length / 8) + profile];
    }

    /**
     * From 0 toward 9: 0's successors 2, 3, 1 do not include 9, the search through 2 dead-ends at
     * 0, through 3 it reaches 5 then 9, so 3 is returned.
     */
    private static byte stepToward(byte from, byte target)
    {
        if (visitedStrips == null)
        {
            visitedStrips = new boolean[stripSuccessors.length];
        }

        for (int index = 0; index < visitedStrips.length; index++)
        {
            visitedStrips[index] = false;
        }

        return findPath(from, target, visitedStrips);
    }

    // returns the successor of from that leads to target, or -1
    private static byte findPath(byte from, byte target, boolean[] visited)
    {
        visited[from] = true;

        for (int index = 0; index < stripSuccessors[from].length; index++)
        {
            if (stripSuccessors[from][index] == target)
            {
                return stripSuccessors[from][index];
            }
        }

        for (int index = 0; index < stripSuccessors[from].length; index++)
        {
            byte next = stripSuccessors[from][index];

            if (!visited[next] && findPath(next, target, visited) >= 0)
            {
                return next;
            }
        }

        return -1;
    }

    /**
     * Level -2 reads customLevel, -3 the credits record, others levelTable at level * 8 + field.
     */
    static int getLevelData(int level, int index)
    {
        new StringBuffer("RaceGame.getLevelData() level ").append(level).toString();

        if (level == -2)
        {
            return customLevel[index];
        }

        if (level == -3)
        {
            return INTRO_LEVEL[index];
        }

        return levelTable[(level << 3) + index];
    }

    private static int worldData(int world, int index)
    {
        return WORLD_DATA[world * 18 + index];
    }

    /**
     * Copies one 32 by 32 tile mirrored: mode 1 top to bottom, 2 left to right, 3 both; any other
     * mode throws.
     */
    private static void flipTile(int[] source, int sourceOffset, int sourceScan, int width, int height, int[] target, int targetOffset,
            int targetScan, int mode)
    {
        boolean mirrorX = false;
        boolean mirrorY = false;

        if (mode == 2)
        {
            mirrorX = true;
        }
        else if (mode == 1)
        {
            mirrorY = true;
        }
        else
        {
            if (mode != 3)
            {
                throw new IllegalArgumentException();
            }

            mirrorX = true;
            mirrorY = true;
        }

        for (int y = 0; y < 32; y++)
        {
            for (int x = 0; x < 32; x++)
            {
                int sourceX;

                if (mirrorX)
                {
                    sourceX = 31 - x;
                }
                else
                {
                    sourceX = x;
                }

                int sourceY;

                if (mirrorY)
                {
                    sourceY = 31 - y;
                }
                else
                {
                    sourceY = y;
                }

                target[targetOffset + (y << 5) + x] = source[sourceOffset + (sourceY << 5) + sourceX];
            }
        }
    }

    /**
     * Offenses are ignored during a chase; an amount of 50 with the alert at 3000 or more only
     * resets the calm timer. Otherwise the alert rises, and reaching 5400 caps it, raises
     * policeLevel and starts a chase: 5000 plus 600 starts one.
     */
    static void reportOffense(int amount)
    {
        if (chaseTicks >= 0)
        {
            return;
        }

        if (amount == 50 && policeAlert >= 3000)
        {
            ticksSinceOffense = 0;
            return;
        }

        ticksSinceOffense = 0;
        showMessage(3);

        if ((policeAlert += amount) >= 5400)
        {
            policeAlert = 5400;
            policeLevel++;
            chaseTicks = 0;
            showMessage(4);
        }
    }

    private static int basePoliceLevel()
    {
        if (GameScreen2.difficulty == 0)
        {
            return 0;
        }

        if (GameScreen2.difficulty == 1)
        {
            return 1;
        }

        return 2;
    }

    /**
     * A finished driver keeps their place; otherwise counts unfinished-or-finished opponents
     * farther along, plus the player when judging an opponent. Places count from 0.
     */
    private static int placeOf(int driver)
    {
        if (opponentPlace[driver] >= 0)
        {
            return opponentPlace[driver];
        }

        boolean isPlayer = driver == GameScreen2.selectedChoice[0];
        int distance = isPlayer ? player.trackPos : opponentDistance[driver];
        int place = 0;

        for (int other = 0; other < opponentDistance.length; other++)
        {
            if (other != driver && other != GameScreen2.selectedChoice[0] && opponentDistance[other] > distance)
            {
                place++;
            }
        }

        if (!isPlayer && player.trackPos > distance)
        {
            place++;
        }

        return place;
    }

    /**
     * Starts a portrait change only when none is in progress: a shown face first slides out from
     * 0, an empty panel starts hidden at 256 and slides the new face in.
     */
    private static void showOpponent(int driver, boolean immediate)
    {
        if (pendingOpponent == -1 && driver != shownOpponent)
        {
            pendingOpponent = driver;

            if (shownOpponent >= 0)
            {
                portraitSlide = 0;
                return;
            }

            portraitSlide = 256;
            GameScreen2.selectedChoice[1] = pendingOpponent;
            GameScreen2.setMood(1, 800);
        }
    }

    private static int blink(int firstColor, int secondColor)
    {
        return MathUtil.mixColor(firstColor, secondColor, blinkPhase);
    }

    /**
     * Draws icon, top cap (frame 3), tiled body (frames 4 and 5, clipped), fill from the bottom in
     * proportion to value, optional rival marks, then the bottom cap (frame 6).
     */
    private static void drawGauge(Graphics graphics, int x, int y, int height, int value, int min, int max, int color, int edgeColor, int icon,
            boolean showIcon, byte flip, boolean showRivals)
    {
        SpriteSheet gauge = hudSprites[2];
        short iconHeight = icon > 0 ? gauge.getFrameRect(icon)[3] : 0;
        short topHeight = gauge.getFrameRect(3)[3];
        short bottomHeight = gauge.getFrameRect(6)[3];
        int barHeight = height - iconHeight - topHeight - bottomHeight;
        int barTop = y + iconHeight + topHeight;
        short barWidth = gauge.getFrameRect(5)[2];
        int fill = interpolate(0, barHeight, value, min, max, false);
        short barInset = gauge.getFrameRect(5)[0];
        int barX;

        // Mirrored gauges place the bar at the opposite inset.
        if (flip == 2)
        {
            barX = x + gauge.frameRect[2] - barWidth - barInset - 1;
        }
        else
        {
            barX = x + barInset;
        }

        int fillTop = barTop + barHeight - fill;

        if (showIcon && icon > 0)
        {
            gauge.drawFrame(graphics, x, y, icon, flip);
        }

        gauge.drawFrame(graphics, x, y + iconHeight, 3, flip);
        GameScreen.setClip(graphics, x, barTop, gauge.frameRect[2], barHeight);
        short tileHeight = gauge.getFrameRect(4)[3];

        for (int tileY = barTop; tileY < barTop + barHeight; tileY += tileHeight)
        {
            gauge.drawFrame(graphics, x, tileY, 4, flip);
            gauge.drawFrame(graphics, x, tileY, 5, flip);
        }

        GameScreen.resetClip(graphics, true);

        if (fill > 0)
        {
            graphics.setColor(color);
            graphics.fillRect(barX, fillTop, barWidth, fill);

            if (edgeColor >= 0)
            {
                graphics.setColor(edgeColor);
                graphics.fillRect(barX, fillTop, barWidth, 1);
            }
        }

        // Marks every unfinished opponent; the farthest one also gets an icon and a line left of
        // the right gauge.
        if (showRivals)
        {
            int leaderIndex = -1;
            int leaderY = -1;
            int best = startZ;

            for (int driver = 0; driver < opponentDistance.length; driver++)
            {
                if (driver != GameScreen2.selectedChoice[0] && opponentPlace[driver] < 0)
                {
                    int markY = barTop + barHeight - interpolate(0, barHeight, opponentDistance[driver], min, max, false);
                    graphics.setColor(OPPONENT_COLORS[driver]);
                    graphics.fillRect(barX - 2, markY - 1, barWidth + 2, 2);

                    if (opponentDistance[driver] > best)
                    {
                        leaderIndex = driver;
                        leaderY = markY;
                        best = opponentDistance[driver];
                    }
                }
            }

            if (leaderIndex != -1 && hudSprites[5] != null)
            {
                hudSprites[5].drawFrame(graphics, rightGaugeX - hudSprites[5].frameRect[2], leaderY - hudSprites[5].frameRect[3] / 2, leaderIndex + 1, (byte) 0);
                graphics.setColor(OPPONENT_COLORS[leaderIndex]);
                graphics.fillRect(rightGaugeX, leaderY - 1, barX - rightGaugeX + barWidth, 2);
            }
        }

        gauge.drawFrame(graphics, x, y + height - bottomHeight, 6, flip);
    }

    private static void resetTimeDisplay()
    {
        displayedTime = 0;

        if (timeDigits == null)
        {
            timeDigits = new int[TIME_DIGIT_LIMITS.length];
        }

        for (int digit = 0; digit < timeDigits.length; digit++)
        {
            timeDigits[digit] = 0;
        }
    }

    /**
     * Adds up to 1087 to the last digit and carries leftwards, stopping at the first digit within
     * its limit: 70 turns the last digit into 0 and carries 7.
     */
    private static void updateTimeDisplay()
    {
        int target = opponentElapsed[GameScreen2.selectedChoice[0]];

        if (displayedTime < target)
        {
            int step = MathUtil.min(target - displayedTime, 1087);
            displayedTime += step;
            timeDigits[timeDigits.length - 1] += step;

            // carry overflowing digits to the left
            for (int digit = timeDigits.length - 1; digit > 0; digit--)
            {
                int value = timeDigits[digit];
                int limit = TIME_DIGIT_LIMITS[digit];

                if (value <= limit)
                {
                    return;
                }

                timeDigits[digit] = value % (limit + 1);
                timeDigits[digit - 1] += value / (limit + 1);
            }
        }
    }

    /**
     * Maps value in start..end onto from..to, clamped at both ends. The span is to - from + 1, so
     * values just below end already reach to, and long math avoids overflow. Example:
     * interpolate(1, 3, 700, 0, 1024, false) = 1 + 3 * 700 / 1024 = 3. smooth passes the fraction
     * 0..256 through MathUtil.ease first.
     */
    static int interpolate(int from, int to, int value, int start, int end, boolean smooth)
    {
        if (value <= start)
        {
            return from;
        }

        if (value >= end)
        {
            return to;
        }

        if (smooth)
        {
            return from + ((to - from + 1) * MathUtil.ease((int) (256L * (value - start) / (end - start))) >> 8);
        }

        // When to is less than from the span is negative: interpolate(4, 1, ...) uses -2.
        return from + (int) ((long) (to - from + 1) * (value - start) / (end - start));
    }

    static boolean isFinished()
    {
        return state == 5 || state == 7;
    }

    /**
     * Uses the layer's stored sequence if any; otherwise draws 7 frames from 1 to frameCount. Once
     * two draws have matched their predecessor, every later frame is raised by one, wrapping to 1.
     * Returns null for missing or single-frame layers.
     */
    private static byte[] randomSequence(SpriteSheet layer)
    {
        if (layer != null && layer.frameCount > 1)
        {
            if (layer.extraData != null)
            {
                return layer.extraData[0];
            }

            int frames = layer.frameCount;
            byte[] sequence = new byte[7];
            byte last = -1;
            byte repeats = 0;

            for (int index = 0; index < sequence.length; index++)
            {
                byte frame;

                if ((frame = (byte) (1 + MathUtil.random(frames))) == last)
                {
                    repeats++;
                }

                if (repeats > 1 && ++frame > frames)
                {
                    frame = 1;
                }

                sequence[index] = frame;
                last = frame;
            }

            return sequence;
        }

        return null;
    }

    /**
     * Wraps z into the track, then returns the strip type in scratch[0] and quarter in scratch[1].
     */
    static int[] stripAt(int z)
    {
        int trackLength = partCount * 2097152;

        for (; z < 0; z += trackLength)
        {
        }

        for (; z >= trackLength; z -= trackLength)
        {
        }

        int row = (z >> 10) / 32;
        int stripNo = row / 4;
        scratch[0] = stripMap[stripNo];
        scratch[1] = row % 4;
        return scratch;
    }

    /**
     * Column is x plus 112 units, tile column its 32-unit share: x of -120 units gives column -8,
     * tile -1, and scratch[3] = -1 as ground.
     */
    static int[] tileAt(int x, int strip, int quarter)
    {
        int column = (x >> 10) + 112;
        int tile = column / 32;

        if (column < 0)
        {
            tile--;
        }

        scratch[2] = tile;

        if (tile >= 0 && tile < 7)
        {
            scratch[3] = STRIP_TILES[strip * 28 + quarter * 7 + tile];
        }
        else
        {
            scratch[3] = -1;
        }

        return scratch;
    }

    /**
     * Edges of the road tiles in a strip quarter, 32 units per column from -112: strip 8 quarter 0
     * uses columns 2 to 4, giving -49152 and 49152.
     */
    static int[] roadBounds(int strip, int quarter)
    {
        int base = strip * 28 + quarter * 7;
        int first = -1;
        int last = -1;

        for (int column = 0; column < 7; column++)
        {
            if (STRIP_TILES[base + column] != -1)
            {
                if (first == -1)
                {
                    first = column;
                }

                last = column;
            }
        }

        scratch[4] = -114688 + (first << 15);
        scratch[5] = -114688 + (last + 1 << 15);
        return scratch;
    }

    /**
     * Camera distance plus up to 7168 more at top speed.
     */
    private static int cameraBehind()
    {
        return cameraDistance + 7168 * player.forwardSpeed / player.maxSpeed;
    }

    private static int messageData(int message, int field)
    {
        return MESSAGES[(message << 2) + field];
    }

    /**
     * -1 clears the message. A message with a sample plays it on its first call only, showing no
     * text that time. Text replaces the current message only at equal or higher priority; flag 16
     * sends it to the menu animation, flag 1 keeps it, otherwise it lasts 20 ticks plus its
     * length.
     */
    static void showMessage(int message)
    {
        if (message == -1)
        {
            currentMessage = -1;
            return;
        }

        int sample;

        if ((sample = messageData(message, 0)) != -1 && !messagePlayed[message])
        {
            messagePlayed[message] = true;
            GameScreen2.startMenuAnimation(sample);
            return;
        }

        int text;

        if ((currentMessage == -1 || messageData(message, 2) >= messageData(currentMessage, 2)) && (text = messageData(message, 1)) != -1)
        {
            int flags;

            if (((flags = messageData(message, 3)) & 0x10) != 0)
            {
                GameScreen2.startMenuAnimation(text);
                return;
            }

            currentMessage = message;

            if ((flags & 1) != 0)
            {
                messageTicks = -1;
            }
            else
            {
                messageTicks = 20 + TextRenderer.lengthOf(text);
            }

            if ((flags & 2) != 0)
            {
                messageBlink = messageTicks;
                return;
            }

            if ((flags & 4) != 0)
            {
                messageBlink = 0;
                return;
            }

            messageBlink = 12;
        }
    }

    /**
     * Box 35 pixels wider and 4 taller than the text, centred on centerX, starting one pixel above
     * y.
     */
    private static void drawLabelBackground(Graphics graphics, TextRenderer text, int textId, int centerX, int y)
    {
        int width = (text != null ? text.measure() : TextRenderer.widthOf(textId)) + 20;
        width += 15;
        int height = (text != null ? text.lineHeight() : TextRenderer.heightOf(textId)) + 2;
        height += 2;
        int left = centerX - (width >> 1);
        int top = y - 1;
        graphics.setColor(labelColor);
        graphics.fillRect(left, top, width, height);
    }

    /**
     * Runs every opponent to the finish and shows results.
     */
    static void finishRace()
    {
        updateOpponentTimes(true);
        setState(5);
    }

    /**
     * Precomputes each driver's advance per tick for every chunk of the track. It is seeded from
     * GameScreen.frameTime, so pacing differs between races on the same track.
     */
    private static void initOpponentTimes()
    {
        finishedCount = 0;
        leader = -1;
        previousLeader = -1;
        winner = -1;
        leaderDistance = 0;
        opponentAhead = true;
        opponentWasAhead = true;

        for (int driver = 0; driver < opponentDistance.length; driver++)
        {
            opponentDistance[driver] = startZ;
            opponentElapsed[driver] = 0;
            opponentPlace[driver] = -1;
        }

        MathUtil.random.setSeed(GameScreen.frameTime);
        // At least 3 chunks, otherwise a fifth of the parts: 24 parts give 4.
        chunkCount = Math.max(3, partCount / 5);

        if (opponentChunkSteps[0] == null || opponentChunkSteps[0].length < chunkCount)
        {
            for (int driver = 0; driver < opponentChunkSteps.length; driver++)
            {
                opponentChunkSteps[driver] = new int[chunkCount];
            }
        }

        // Random factor range around the difficulty's centre: on hard 1024 to 1228.
        int minFactor = (GameScreen2.difficulty == 0 ? speedFactorEasy : GameScreen2.difficulty == 1 ? speedFactorNormal : speedFactorHard) - speedVariance;
        int maxFactor = minFactor + 2 * speedVariance;

        for (int chunk = 0; chunk < chunkCount; chunk++)
        {
            int[] speeds = opponentBaseSpeeds;
            int swaps = 10;

            // shuffle which base speed each driver gets in this chunk
            if (speeds != null && speeds.length > 1)
            {
                int count = speeds.length;

                // Ten counted down by two gives five swaps; the second index never equals the
                // first.
                for (; swaps > 0; swaps--, swaps--)
                {
                    int first = MathUtil.random(count);
                    int second;

                    if ((second = first + 1 + MathUtil.random(count - 1)) >= count)
                    {
                        second -= count;
                    }

                    int swap = speeds[first];
                    speeds[first] = speeds[second];
                    speeds[second] = swap;
                }
            }

            for (int driver = 0; driver < opponentChunkSteps.length; driver++)
            {
                // Each driver's step is their shuffled base speed with a jitter of up to 1024,
                // times a random factor.
                int speed = opponentBaseSpeeds[driver] + MathUtil.randomRange(-1024, 1024);
                int step = MathUtil.mul(speed, MathUtil.randomRange(minFactor, maxFactor));
                opponentChunkSteps[driver][chunk] = step;
            }
        }

        new StringBuffer("RaceGame.initOpponentTimes() Done - speed chunks: ").append(chunkCount).toString();
    }

    /**
     * Opponents advance one step; the player's time grows by 70 per tick until the finish, where
     * their place is recorded once.
     */
    private static void updateTimes()
    {
        int self = GameScreen2.selectedChoice[0];
        updateOpponentTimes(false);

        if (player.trackPos < finishZ)
        {
            opponentElapsed[self] += 70;
            return;
        }

        if (opponentPlace[self] == -1)
        {
            opponentPlace[self] = finishedCount;
            finishedCount++;
            new StringBuffer("RaceGame.updateTimes() Player reached goal on ").append(opponentPlace[self]).append(". place!")
                    .toString();
        }
    }

    /**
     * Each opponent advances one chunk step, or all the way when toFinish; the chunk comes from
     * their position. Opponent actors follow the simulated positions in driver order, skipping the
     * player, and finished ones keep moving by the last chunk's step.
     */
    private static void updateOpponentTimes(boolean toFinish)
    {
        previousLeader = leader;
        int marker = 0;

        for (int driver = 0; driver < opponentDistance.length; driver++)
        {
            if (driver != GameScreen2.selectedChoice[0])
            {
                while (opponentDistance[driver] <= finishZ)
                {
                    int chunk = interpolate(0, chunkCount - 1, opponentDistance[driver], startZ, finishZ, false);
                    int step = opponentChunkSteps[driver][chunk];
                    opponentDistance[driver] += step;
                    opponentElapsed[driver] += 70;

                    if (opponentDistance[driver] > finishZ)
                    {
                        if (finishedCount == 0)
                        {
                            winner = driver;
                            GameScreen2.setMood(0, 0);
                            GameScreen2.setMood(1, 1000);
                        }

                        opponentPlace[driver] = finishedCount;
                        finishedCount++;
                        new StringBuffer("RaceGame.updateOpponentTimes() Opponent ").append(driver)
                                .append(" reached goal in a time of ").append(opponentElapsed[driver]).append(" and got on a ")
                                .append(opponentPlace[driver] + 1).append(". place!").toString();
                    }
                    else if (opponentDistance[driver] > leaderDistance)
                    {
                        leader = driver;
                        leaderDistance = opponentDistance[driver];
                    }

                    if (!toFinish)
                    {
                        break;
                    }
                }

                if (opponentDistance[driver] > finishZ)
                {
                    int step = opponentChunkSteps[driver][opponentChunkSteps[driver].length - 1];
                    opponentPool[marker].trackPos += step;
                }
                else
                {
                    opponentPool[marker].trackPos = opponentDistance[driver];
                }

                marker++;
            }
        }

        opponentWasAhead = opponentAhead;
        opponentAhead = leaderDistance > player.trackPos;
    }

    static void copyRaceTimes(int[] target)
    {
        for (int driver = 0; driver < opponentElapsed.length; driver++)
        {
            target[driver] = opponentElapsed[driver];
        }
    }

    /**
     * Allocates drop slots on first use, sets layer bottoms, picks an amount and wind, and fills
     * the screen with drops.
     */
    private static void initRain()
    {
        if (rainX == null)
        {
            rainX = new int[100];
        }

        if (rainY == null)
        {
            rainY = new int[100];
        }

        if (rainVx == null)
        {
            rainVx = new int[100];
        }

        if (rainVy == null)
        {
            rainVy = new int[100];
        }

        if (rainActive == null)
        {
            rainActive = new boolean[100];
        }

        if (rainLayer == null)
        {
            rainLayer = new byte[100];
        }

        if (rainLayerBottom == null)
        {
            rainLayerBottom = new int[RAIN_LAYER_SPEEDS.length];
        }

        for (int layer = 0; layer < rainLayerBottom.length; layer++)
        {
            // Three layers end at the road top, 40 pixels below it and the area bottom.
            rainLayerBottom[layer] = interpolate(GameScreen.areaBottom - 80, GameScreen.areaBottom, layer, 0, rainLayerBottom.length - 1, false);
            System.out.println(new StringBuffer("RaceGame.initRain() rainLayerBottom ").append(rainLayerBottom[layer]).toString());
        }

        rainTarget = rainAmount = RAIN_AMOUNTS[MathUtil.random(RAIN_AMOUNTS.length)];
        rainDropCount = 0;
        rainTimer = 200;
        // Wind follows the clouds' direction when clouds exist.
        windLeft = cloudSpeed != null ? cloudSpeed[0] < 0 : MathUtil.randBool();

        for (int drop = 0; drop < 100; drop++)
        {
            if (drop < rainAmount)
            {
                spawnRainDrop(drop, true);
            }
            else
            {
                rainActive[drop] = false;
            }
        }
    }

    /**
     * Initial drops may start anywhere; respawned ones start in the top three quarters.
     */
    private static void spawnRainDrop(int drop, boolean anywhere)
    {
        rainActive[drop] = true;
        rainDropCount++;
        rainLayer[drop] = (byte) MathUtil.random(RAIN_LAYER_COUNT);
        rainX[drop] = GameScreen.areaX + MathUtil.random(GameScreen.width) << 10;
        int range = anywhere ? GameScreen.height : GameScreen.height * 3 / 4;
        rainY[drop] = GameScreen.areaY + MathUtil.random(range) << 10;
        rainVx[drop] = 0;
        rainVy[drop] = 5120 + MathUtil.random(7168);
    }

    /**
     * Moves drops with camera push, wind, gravity and layer speed; removes those off-screen or
     * below their layer, and refills empty slots up to rainAmount.
     */
    private static void updateRain()
    {
        int halfWidth = GameScreen.width / 2 << 10;
        int centerX = GameScreen.centerX << 10;

        for (int drop = 0; drop < 100; drop++)
        {
            if (rainActive[drop])
            {
                int moved;

                // drops are pushed outward while the camera moves forward
                if ((moved = cameraZ - previousCameraZ) > 2048)
                {
                    // Push grows with how far the drop is from centre and how far the camera
                    // moved, 2 to 33 units.
                    int push = interpolate(0, MathUtil.mul(20480, MathUtil.div(MathUtil.abs(rainX[drop] - centerX), halfWidth)), moved, 2048, 33792, false);
                    rainVx[drop] += rainX[drop] < centerX ? -push : push;
                    rainVy[drop] += moved * 5120 / 33792;
                }

                rainVx[drop] += windLeft ? -1024 : 1024;
                rainVy[drop] += 1536;
                // The factor 921 through MathUtil.mul is applied to vx every tick.
                rainVx[drop] = MathUtil.mul(rainVx[drop], 921);
                byte layer = rainLayer[drop];
                rainX[drop] += MathUtil.mul(rainVx[drop], RAIN_LAYER_SPEEDS[layer]);
                rainY[drop] += MathUtil.mul(rainVy[drop], RAIN_LAYER_SPEEDS[layer]);

                if (rainX[drop] >> 10 < GameScreen.areaX || rainX[drop] >> 10 > GameScreen.areaRight || rainY[drop] >> 10 > rainLayerBottom[rainLayer[drop]])
                {
                    rainActive[drop] = false;
                    rainDropCount--;
                }
            }
            else if (rainDropCount < rainAmount)
            {
                spawnRainDrop(drop, false);
            }
        }

        // When the amount reaches its target, it holds for 200 ticks and then picks a new target.
        if (rainAmount == rainTarget)
        {
            if (rainTimer <= 0)
            {
                rainTarget = RAIN_AMOUNTS[MathUtil.random(RAIN_AMOUNTS.length)];
                rainTimer = 200;
                return;
            }

            rainTimer--;
            return;
        }

        rainAmount += MathUtil.sign(rainTarget - rainAmount);
    }

    static void setCustomLevel(int world, int length, int curveProfile, int stripProfile)
    {
        if (customLevel == null)
        {
            customLevel = new int[8];
        }

        // Same settings give the same seed: world 1, 20 parts, curve 2, strip 1 give 20988.
        int seed = 777 + length * 1000 + curveProfile * 100 + stripProfile * 10 + world;
        int variant = RaceBase.trackVariants[MathUtil.random(RaceBase.trackVariants.length)];
        customLevel[0] = world;
        customLevel[1] = seed;
        customLevel[2] = length;
        customLevel[3] = curveProfile;
        customLevel[4] = stripProfile;
        customLevel[5] = seed;
        // The traffic value is scaled by difficulty when the level is generated.
        customLevel[6] = 4;
        customLevel[7] = variant;
    }

    /**
     * Clears existing cracks or allocates slots on first use, then sets the segment scale.
     */
    private static void resetCracks()
    {
        if (crackTicks != null)
        {
            for (int crack = 0; crack < crackTicks.length; crack++)
            {
                crackTicks[crack] = 0;
            }
        }
        else
        {
            crackTicks = new short[20];
            crackDuration = new short[20];
            crackX = new short[100];
            crackY = new short[100];
        }

        crackSegment = GameScreen.width / 10;
    }

    /**
     * amount 0..1024 gives 1 to 10 cracks in free slots. They start from the edges in turn,
     * beginning at a random one: 0 bottom, 1 top, 2 right, 3 left. Each lasts 180 plus
     * MathUtil.random(40) ticks.
     */
    static void showWindowCracks(int amount)
    {
        new StringBuffer("RaceGame.showWindowCracks() amountFactor ").append(amount).toString();
        // Amount 512 gives 1 + 10 * 512 / 1024 = 6 cracks.
        int count = interpolate(1, 10, amount, 0, 1024, false);
        int edge = MathUtil.random(4);

        for (int crack = 0; crack < crackTicks.length && count > 0; crack++)
        {
            if (crackTicks[crack] == 0)
            {
                crackDuration[crack] = (short) (180 + MathUtil.random(40));
                crackTicks[crack] = crackDuration[crack];
                int startX = 0;
                int startY = 0;

                if (edge == 0)
                {
                    startX = MathUtil.randomRange(GameScreen.areaX, GameScreen.areaRight);
                    startY = GameScreen.areaBottom;
                }
                else if (edge == 1)
                {
                    startX = MathUtil.randomRange(GameScreen.areaX, GameScreen.areaRight);
                    startY = GameScreen.areaY;
                }
                else if (edge == 2)
                {
                    startX = GameScreen.areaRight;
                    startY = MathUtil.randomRange(GameScreen.areaY, GameScreen.areaBottom);
                }
                else if (edge == 3)
                {
                    startX = GameScreen.areaX;
                    startY = MathUtil.randomRange(GameScreen.areaY, GameScreen.areaBottom);
                }

                // Each crack stores its points at crack * 5.
                addCrack((short) startX, (short) startY, edge, (short) (crack * 5));
                count--;

                if (++edge > 3)
                {
                    edge = 0;
                }
            }
        }
    }

    /**
     * Counts down each live crack; 0 marks a free slot.
     */
    private static void updateCracks()
    {
        for (int crack = 0; crack < crackTicks.length; crack++)
        {
            if (crackTicks[crack] > 0)
            {
                crackTicks[crack]--;
            }
        }
    }

    // a crack runs from the screen edge inward in four random segments
    private static void addCrack(short x, short y, int edge, short start)
    {
        int minDx = -1024;
        int maxDx = 1024;
        int minDy = -1024;
        int maxDy = 1024;

        // Inward only: bottom edge gives dy at most 0, top edge dy at least 0, right edge dx at
        // most 0, left edge dx at least 0.
        if (edge == 0)
        {
            maxDy = 0;
        }
        else if (edge == 1)
        {
            minDy = 0;
        }
        else if (edge == 2)
        {
            maxDx = 0;
        }
        else if (edge == 3)
        {
            minDx = 0;
        }

        crackX[start] = x;
        crackY[start] = y;
        short point = (short) (start + 1);

        // Four segments give five points, starting at the edge point.
        for (int step = 0; step < 4; step++)
        {
            int dx = MathUtil.randomRange(minDx, maxDx);
            int dy = MathUtil.randomRange(minDy, maxDy);
            x += MathUtil.mul(crackSegment, dx);
            y += MathUtil.mul(crackSegment, dy);
            crackX[point] = x;
            crackY[point] = y;
            point++;
        }
    }
}
