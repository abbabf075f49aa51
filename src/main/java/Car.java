/*
 * Runs each car on the road for one frame and draws it. updateFrame first chooses inputs:
 * lane-keeping AI for non-player cars of type other than 0, held keys for the player in race state
 * 2, or fixed inputs in states 3, 4 and 6. It then integrates forward speed, lateral velocity,
 * road-curve steering, slope jumps, swerves and the road-edge clamp. collidesWith resolves
 * car-against-car hits along the contact normal and barrier hits. updateScreen picks the sprite
 * row and column, paintBack draws the shadow and paintOverlay draws body, effects and particles.
 * Sprites, fuel, nitro, hit cooldown and the particle pools are static and shared by every Car, so
 * loadCars must run before setModel, and resetParticles before the player car updates or paints.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Traffic, opponent or player car on the track: AI lane keeping, player input, speed and fuel,
 * swerves, jumps, collisions, tire particles and speed streaks. Cars are told apart from other
 * track objects by type 0, which the constructor sets and collidesWith relies on.
 */
public final class Car extends TrackObject
{
    /**
     * Ten slots indexed by the sprite-slot column of frameTable. loadCars fills them and
     * pickTrafficType treats a null slot as a type that cannot be spawned.
     */
    private static SpriteSheet[] carSprites;
    private static boolean carsLoaded = false;
    /**
     * Holds the selectedChoice[0] whose player package is loaded. The value -1 forces the next
     * loadCars to load it.
     */
    private static int playerFrame = -1;
    private static SpriteSheet effectSprite;
    /**
     * Pixel drop added to screenY in updateScreen. paintBack also adds it so the shadow follows
     * the body.
     */
    private int verticalOffset;
    // Five entries per effect: frame, first left ref point, first right ref point, ref point count, draw delay
    private static final int[] effectTable;
    /**
     * One timer shared by every effect of this car. updateFrame counts it down and drawEffects
     * restarts it.
     */
    private int blinkTimer;
    // Four entries per car type, read by getFrameData
    private static final int[] frameTable;
    /**
     * Types 1 and 3 have facing flag 0 in frameTable, so the traffic picked from this list drives
     * toward higher trackPos.
     */
    private static int[] sameWayTypes;
    /**
     * Types 2 and 4 have facing flag 1, so the traffic picked from this list faces left and drives
     * toward lower trackPos.
     */
    private static int[] oncomingTypes;
    boolean facingLeft = false;
    /**
     * Type 0 gets special handling: initPosition clears solid, the AI branch of updateFrame skips
     * it, and paintOverlay draws effect 4 on it.
     */
    private int carType;
    /**
     * Set by setModel. computeDrift, spawnTireSmoke and updateParticles divide by it, so it must
     * be non-zero before those run.
     */
    int maxSpeed;
    /**
     * Counts consecutive updateScreen calls made while the car is off track. It drops back to 0 on
     * the first call with onTrack set.
     */
    int hiddenFrames;
    /**
     * Taken from fuelLevel on each frame the player accelerates off surface 5, outside race states
     * 6 and 7.
     */
    static int fuelBurn;
    /**
     * Kept within 0..5000. Surface 5 adds 65 per frame, and at 0 the speed cap falls to half of
     * maxSpeed.
     */
    static int fuelLevel;
    /**
     * Set on each state-2 player frame to whether the player's surfaceType is 5. While it is set,
     * fuel is refilled instead of burned.
     */
    static boolean nitroActive;
    /**
     * Shared by all cars. It is set to 25 when a hit involving the player is scored, and it is
     * counted down only on the player's state-2 frames. While it is above 0, further player hits
     * skip the penalty, the hop and the sparks.
     */
    private static int hitCooldown;
    /**
     * Ranges over ±6144 and changes by 2048 per frame of steering. updateScreen turns it into the
     * sprite's lean column.
     */
    private int sideSpeed;
    /**
     * Used only by the player car, and kept within ±8192. It follows the change in road curvature
     * at up to 4096 per frame and pushes the car sideways in updateFrame.
     */
    private int steerAngle;
    /**
     * Positive means rising. Gravity takes 716 per frame and the value is capped at 6144 before it
     * moves startY.
     */
    private int verticalSpeed;
    /**
     * prevCurve and prevSlope hold the road curve and slope seen on the previous frame. Steering
     * and jumps react to the change between frames, not to the absolute values.
     */
    private int prevCurve;
    private int prevSlope;
    /**
     * maxSwerveFrames and maxSteerDelay are shared settings that are not assigned here.
     * startSwerve and stopSwerve copy them into the per-car counters.
     */
    static int maxSwerveFrames;
    static int maxSteerDelay;
    private boolean swerving;
    private boolean swerveLeft;
    private int swerveTimer;
    /**
     * Counts down while swerve conditions hold; a swerve starts only once it reaches 0. stopSwerve
     * refills it, so swerves need a wind-up between them.
     */
    private int steerDelayCounter;
    private int swerveAge;
    private int swerveOffset;
    /**
     * Index into extraData[0] for the swerve wheel animation. It starts at -1 and, once a swerve
     * ends, winds down toward 0.
     */
    private int wheelFrame;
    /**
     * The five input flags are cleared at the start of each updateFrame and set again by whichever
     * input branch runs that frame.
     */
    private boolean accelerating;
    private boolean braking;
    private boolean stopping;
    private boolean steerLeft;
    private boolean steerRight;
    /**
     * Six lane centres on the x axis. Lanes 0..2 lie left of 0 and lanes 3..5 right of it.
     */
    static final int[] laneOffsets;
    /**
     * Maps lanes 0..5 to tile columns 0, 1, 2, 4, 5 and 6, so tile column 3 is never tested by
     * isLanePassable.
     */
    private static int[] laneIndexMap;
    /**
     * The lane whose centre the AI steers toward. changeLane sets it before the car has moved.
     */
    private int currentLane;
    /**
     * Frames since the last lane change. Overtaking needs at least 40 and pulling back outward
     * needs at least 100.
     */
    private int laneTimer;
    private int targetSpeed;
    private boolean changingLane;
    /**
     * Set on the frames when an oncoming car in the same lane is within 327680 ahead. A
     * left-facing car then shows effect 3.
     */
    private boolean cutIn;
    /**
     * Sign of the lane change in progress (-1, 0 or 1). It picks effect 1 or 2 and is cleared once
     * the car reaches its new lane.
     */
    private int laneChangeDir;
    /**
     * Once set by a head-on hit, the AI only stops this car. initPosition clears it again.
     */
    private boolean sideSwiped;
    /**
     * Set by activate and cleared by initPosition, so activate must come after initPosition.
     */
    private boolean isPlayer;
    private boolean slipping;
    /**
     * tileColumn and surfaceType come from RaceGame.tileAt on each frame. A surfaceType of -1
     * counts as off-road and 5 as the fuel surface.
     */
    private int tileColumn;
    private byte surfaceType;
    /**
     * Ten-slot pool of speed streaks, allocated only while particlesEnabled. A slot with smokeLife
     * 0 is free.
     */
    private static int[] smokeX;
    private static int[] smokeY;
    private static int[] smokeVX;
    private static int[] smokeVY;
    private static int[] smokeLife;
    private static int smokeTimer;
    /**
     * Frames between streak spawns. It starts at 16 and drops by one per spawn while the player
     * stays fast, so the streaks grow denser.
     */
    private static int smokeRate;
    private static boolean particlesEnabled;
    /**
     * One bit per wheel. Masks 1 and 4 count as left wheels in spawnTireSmoke, so offLeft (bit 1)
     * marks a left wheel and offRight (bit 2) a right one.
     */
    private static final byte[] tireMasks;
    /**
     * Two entries per tireMasks entry: the wheel's ref-point index for the normal frame, then for
     * the mirrored frame.
     */
    private static final byte[] tireFrameIndices;
    /**
     * 250-slot ring of tire particles. particleIndex names the next slot to write, and a write
     * overwrites that slot whether or not it is still alive.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVX;
    private static int[] particleVY;
    private static byte[] particleLife;
    private static int[] particleColor;
    private static byte[] particleType;
    private static byte[] particleKind;
    private static int particleIndex;

    static {
        // Rows: effect 0 uses frame 1 at two points with no delay. Effects 1 and 2 use frame 2 at
        // one point with delay 4, starting at short index 4 or 6 of the ref points. Effects 3 and
        // 4 use frames 3 and 4 at two points with delay 2. The ref entries are indices into the
        // short array, two shorts per point.
        effectTable = new int[] { 1, 0, 0, 2, 0, 2, 4, 6, 1, 4, 2, 6, 4, 1, 4, 3, 0, 0, 2, 2, 4, 0, 0, 2, 2 };
        // Columns: sprite slot, facing flag (1 means facingLeft), speed percent of 33792,
        // color (getColor). For example, type 1 gets slot 1, faces right, maxSpeed 18585.
        frameTable = new int[] { 0, 0, 100, 3624557, 1, 0, 55, 13097308, 2, 1, 55, 6210283, 3, 0, 65, 15872305, 4, 1, 65, 14721087, 5, 0, 100, 16743185, 6, 0, 100, 10341228, 7, 0, 100, 15872305, 8, 0, 100, 16248294, 9, 0, 100, 16570385 };
        sameWayTypes = new int[] { 1, 3 };
        oncomingTypes = new int[] { 2, 4 };
        laneOffsets = new int[] { -98304, -65536, -24576, 24576, 65536, 98304 };
        laneIndexMap = new int[] { 0, 1, 2, 4, 5, 6 };
        tireMasks = new byte[] { 4, 8, 1, 2 };
        tireFrameIndices = new byte[] { 3, 2, 2, 3, 0, 1, 1, 0 };
    }

    /**
     * progress is the budget. Each package load takes half of it, and whatever is left is passed
     * to advanceProgress. Generic cars load once; player cars reload whenever selectedChoice[0]
     * changes.
     */
    static void loadCars(int progress) {
        final int halfBudget = progress / 2;
        if (Car.carSprites == null) {
            // Ten slots match the ten sprite slots (0..9) that frameTable's first column names.
            Car.carSprites = new SpriteSheet[10];
        }
        // For example, progress 100 with both loads due passes 0 to advanceProgress. When only the
        // player package reloads, 50 is passed.
        if (!Car.carsLoaded) {
            Storage.loadPackage("/cars_generic", null, false, halfBudget).copyInto(1, 0, Car.carSprites);
            progress -= halfBudget;
            Car.carsLoaded = true;
        }
        final int chosenCar = GameScreen2.selectedChoice[0];
        if (Car.playerFrame != chosenCar) {
            Storage.loadPackage("/cars_player", new short[] { (short)GameScreen2.getCost(chosenCar, 0) }, false, halfBudget).copyInto(1, 0, Car.carSprites);
            progress -= halfBudget;
            Car.playerFrame = chosenCar;
        }
        if (Car.effectSprite == null) {
            // Borrowed from RaceGame.effectSprites[0] and kept until reset clears it.
            Car.effectSprite = RaceGame.effectSprites[0];
        }
        GameScreen.advanceProgress(progress);
    }
    
    /**
     * Dropping every cache makes loadCars reload sprites and resetParticles allocate new pools.
     */
    static void reset() {
        // playerFrame goes back to -1 and carsLoaded to false, so both packages load again on the
        // next loadCars.
        Car.carSprites = null;
        Car.playerFrame = -1;
        Car.carsLoaded = false;
        Car.effectSprite = null;
        Car.smokeX = null;
        Car.smokeY = null;
        Car.smokeVX = null;
        Car.smokeVY = null;
        Car.smokeLife = null;
        System.out.println("\u56de\u65366");
        Car.particleX = null;
        Car.particleY = null;
        Car.particleVX = null;
        Car.particleVY = null;
        Car.particleLife = null;
        Car.particleColor = null;
        Car.particleType = null;
        Car.particleKind = null;
        System.out.println("\u56de\u65368");
        System.out.println("\u56de\u65369");
    }
    
    /**
     * Smoke streaks exist only when rainColor is negative (no rain). Existing pools are reused by zeroing
     * life, since a life of 0 marks a free slot.
     */
    static void resetParticles() {
        // Assigns particlesEnabled and tests it at once. When rain is on, the smoke pools are left
        // as they are; updateFrame and paintOverlay check the flag before touching them.
        if (Car.particlesEnabled = (RaceGame.rainColor < 0)) {
            if (Car.smokeX != null) {
                for (int i = 0; i < Car.smokeLife.length; ++i) {
                    Car.smokeLife[i] = 0;
                }
            }
            else {
                Car.smokeX = new int[10];
                Car.smokeY = new int[10];
                Car.smokeVX = new int[10];
                Car.smokeVY = new int[10];
                Car.smokeLife = new int[10];
            }
            Car.smokeTimer = 0;
        }
        // The tire-particle pool is prepared whether or not rain is on, since spawnTireSmoke and
        // updateParticles write and read it without a flag check.
        if (Car.particleX != null) {
            for (int j = 0; j < Car.particleLife.length; ++j) {
                Car.particleLife[j] = 0;
            }
        }
        else {
            Car.particleX = new int[250];
            Car.particleY = new int[250];
            Car.particleVX = new int[250];
            Car.particleVY = new int[250];
            Car.particleLife = new byte[250];
            Car.particleColor = new int[250];
            Car.particleType = new byte[250];
            Car.particleKind = new byte[250];
        }
        Car.particleIndex = 0;
    }
    
    public Car() {
        // collidesWith casts objects of type 0 to Car, so this value must stay 0.
        this.type = 0;
    }
    
    /**
     * Resets all per-spawn state so a pooled Car can be reused. Only isPlayer is cleared here;
     * solid is cleared only for type 0, and other types keep their previous solid value.
     */
    public final void initPosition(final int x, final int y, final int z) {
        super.initPosition(x, y, z);
        // sizeW acts as the half-width in the edge tests (startX ± sizeW), and sizeH as the length
        // offset used for cars ahead, pushback and spark placement.
        this.sizeW = 18432;
        this.sizeH = 28672;
        this.enabled = true;
        this.expired = false;
        this.active = false;
        if (this.carType == 0) {
            this.solid = false;
        }
        this.isPlayer = false;
        this.slipping = false;
        this.stopSwerve();
        this.wheelFrame = -1;
        this.sideSpeed = 0;
        this.prevCurve = 0;
        // Makes the first tiltDelta equal to roadSlope + 128. Unless roadSlope is below -108, that
        // is not below -20, so no jump starts on the first frame.
        this.prevSlope = -128;
        // The AI starts by holding the lane closest to its spawn x.
        this.currentLane = nearestLane(x);
        this.targetSpeed = this.maxSpeed;
        this.laneTimer = 0;
        this.changingLane = false;
        this.cutIn = false;
        this.laneChangeDir = 0;
        this.sideSwiped = false;
        this.blinkTimer = 0;
    }
    
    public final void activate() {
        this.isPlayer = true;
        // Clears the shared cooldown so the new player's first hit counts at once.
        Car.hitCooldown = 0;
    }
    
    /**
     * Needs carSprites filled by loadCars first. maxSpeed for 100% is 33792.
     */
    public final void setModel(final int carType) {
        this.carType = carType;
        this.markerRef = Car.carSprites[getFrameData(carType, 0)];
        this.facingLeft = (getFrameData(carType, 1) == 1);
        this.maxSpeed = 33792 * getFrameData(carType, 2) / 100;
    }
    
    public final void updateFrame() {
        super.updateFrame();
        // The returned array supplies the tile column in index 2 and the surface code in index 3.
        final int[] lookupSegment = RaceGame.tileAt(this.startX, this.kind, this.frame);
        this.tileColumn = lookupSegment[2];
        this.surfaceType = (byte)lookupSegment[3];
        this.accelerating = false;
        this.braking = false;
        this.stopping = false;
        this.steerLeft = false;
        this.steerRight = false;
        // Type 0 non-player cars get no input at all. With no flag set, the speed code leaves
        // their forwardSpeed as it is.
        if (!this.isPlayer && this.carType != 0) {
            if (this.sideSwiped) {
                // stopping bleeds speed down to 0 and clamps it there, so a swiped car comes to
                // rest.
                this.stopping = true;
            }
            else {
                final int nearestLane = nearestLane(this.startX);
                boolean carAheadSlower = false;
                ++this.laneTimer;
                this.cutIn = false;
                // The lane choice is looked at again only once the car sits nearest to its target
                // lane, so a lane change is not cut short.
                if (nearestLane == this.currentLane) {
                    if (this.laneChangeDir != 0) {
                        this.laneChangeDir = 0;
                        // Reaching the lane clears the indicator and cuts lateral velocity to
                        // three quarters to damp overshoot.
                        this.velocityX = this.velocityX * 3 / 4;
                    }
                    // Probes the lane ahead of the car: 458752 toward lower trackPos for
                    // left-facing cars, 327680 toward higher trackPos otherwise.
                    if (!isLanePassable(nearestLane, this.trackPos + (this.facingLeft ? -458752 : 327680), this.isPlayer)) {
                        // Mode 0 tries the outward neighbour first and then the inward one. When
                        // neither is passable or the chosen lane holds a car, the car brakes
                        // instead.
                        final int detourLane = this.pickLane(nearestLane, (byte)0);
                        if (detourLane != nearestLane && this.isLaneClear(detourLane)) {
                            if (this.isPlayer) {
                                new StringBuffer("Car.update_opponent() ").append(this).append(" Undriveable lane. Moving from ").append(nearestLane).append(" to ").append(detourLane).toString();
                            }
                            this.changeLane(nearestLane, detourLane);
                        }
                        else {
                            if (this.isPlayer) {
                                new StringBuffer("Car.update_opponent() ").append(this).append(" Undriveable lane. Want to move to ").append(detourLane).append(" from ").append(nearestLane).append(" but i cant so i brake! (vel z ").append(this.forwardSpeed).append(")").toString();
                            }
                            this.braking = true;
                        }
                    }
                    else if (this.laneTimer >= 100) {
                        // Mode 2 only offers the outward lane: lane+1 for right-facing cars,
                        // lane-1 for left-facing. The comparison rejects the case where pickLane
                        // returned the same lane.
                        final int outerLane = this.pickLane(nearestLane, (byte)2);
                        if ((this.facingLeft && outerLane < nearestLane && this.isLaneClear(outerLane)) || (!this.facingLeft && outerLane > nearestLane && this.isLaneClear(outerLane))) {
                            if (this.isPlayer) {
                                new StringBuffer("Car.update_opponent() ").append(this).append(" Pulling to the right lane").toString();
                            }
                            this.changeLane(nearestLane, outerLane);
                        }
                    }
                }
                final Car carAhead = this.findCarAhead();
                if (carAhead != null) {
                    final int aheadGap = MathUtil.abs(carAhead.trackPos - this.trackPos);
                    // Oncoming car in the same lane: brake below a gap of 327680 and flag cutIn.
                    if (carAhead.facingLeft != this.facingLeft) {
                        if (aheadGap < 327680) {
                            this.braking = true;
                            this.cutIn = true;
                        }
                    }
                    else if (aheadGap < 131072) {
                        if (this.isPlayer) {
                            new StringBuffer("Car.update_opponent() ").append(this).append(" Other car too close - braking!").toString();
                        }
                        this.braking = true;
                        carAheadSlower = (carAhead.forwardSpeed < this.maxSpeed);
                    }
                    else if (aheadGap < 262144 && this.targetSpeed > carAhead.forwardSpeed) {
                        if (this.isPlayer) {
                            new StringBuffer("Car.update_opponent() ").append(this).append(" Other car getting close - slowing down").toString();
                        }
                        this.targetSpeed = MathUtil.min(this.maxSpeed, carAhead.forwardSpeed);
                        carAheadSlower = (carAhead.forwardSpeed < this.maxSpeed);
                    }
                    else if (aheadGap >= 393216 && this.targetSpeed < this.maxSpeed) {
                        if (this.isPlayer) {
                            new StringBuffer("Car.update_opponent() ").append(this).append(" Other car is far away - speeding up :D").toString();
                        }
                        this.targetSpeed = this.maxSpeed;
                    }
                }
                else if (this.targetSpeed < this.maxSpeed) {
                    if (this.isPlayer) {
                        new StringBuffer("Car.update_opponent() ").append(this).append(" No cars ahead - pedal to the metal!").toString();
                    }
                    this.targetSpeed = this.maxSpeed;
                }
                // Mode 1 offers only the inward lane (lane-1 facing right, lane+1 facing left),
                // and only from the outer lanes, so passing happens toward the centre.
                if (carAheadSlower && this.laneTimer >= 40) {
                    final int passLane = this.pickLane(nearestLane, (byte)1);
                    if (passLane == nearestLane + (this.facingLeft ? 1 : -1) && this.isLaneClear(passLane)) {
                        if (this.isPlayer) {
                            new StringBuffer("Car.update_opponent() ").append(this).append(" Im overtaking this bastard >:-D").toString();
                        }
                        this.changeLane(nearestLane, passLane);
                    }
                    else if (this.isPlayer) {
                        new StringBuffer("Car.update_opponent() ").append(this).append(" I want to overtake but i cant >:-(").toString();
                    }
                }
                // Steers toward currentLane's centre with a deadband of ±2048, so a car near the
                // centre stops correcting.
                if (this.startX < Car.laneOffsets[this.currentLane] - 2048) {
                    this.steerRight = true;
                }
                else if (this.startX > Car.laneOffsets[this.currentLane] + 2048) {
                    this.steerLeft = true;
                }
                // Speed deadband of ±2112 around targetSpeed. Inside it, neither flag is set and
                // the speed holds.
                if (this.forwardSpeed > this.targetSpeed + 2112) {
                    this.braking = true;
                }
                else if (this.forwardSpeed < this.targetSpeed - 2112) {
                    this.accelerating = true;
                }
            }
        }
        else if (this.isPlayer) {
            if (RaceGame.state == 2) {
                // Short-circuit: fuel is added only when surface 5 set nitroActive. For example,
                // 4990 + 65 is clamped to 5000.
                if ((Car.nitroActive = (this.surfaceType == 5)) && (Car.fuelLevel += 65) > 5000) {
                    Car.fuelLevel = 5000;
                }
                // For kind 1 the allowed left edge is -16384, otherwise 0. Each frame the car's
                // left side is past it reports offense 50.
                final int ownSideLimit = (this.kind == 1) ? -16384 : 0;
                if (this.startX - this.sizeW < ownSideLimit) {
                    RaceGame.reportOffense(50);
                }
                final int heldKeys = GameScreen.heldKeys();
                // Accelerating is set whenever no brake key is held, so the player car drives
                // forward without input.
                this.braking = ((heldKeys & 0x3A000140) != 0x0);
                this.accelerating = !this.braking;
                this.steerLeft = ((heldKeys & 0x9200004) != 0x0);
                this.steerRight = ((heldKeys & 0x24800020) != 0x0);
                // Tire effects are spawned only while the car is on the ground (startY 0).
                if (this.startY == 0) {
                    // Mask 15 covers all four wheels. Braking above 2048 emits kinds 1 and 2, and
                    // accelerating below 11264 emits kind 3 from the wheels in masks 1 and 2.
                    if (this.braking && this.forwardSpeed > 2048) {
                        this.spawnTireSmoke(15, (byte)1);
                        this.spawnTireSmoke(15, (byte)2);
                    }
                    else if (this.accelerating && this.forwardSpeed < 11264) {
                        this.spawnTireSmoke(3, (byte)3);
                    }
                    // Each side is probed 14336 out from the centre. It counts as off when past
                    // ±114688 or on a tile whose surface is -1, and only the wheel bit for that
                    // side gets kind 4 dirt.
                    final boolean offLeft = this.startX - 14336 < -114688 || (byte)RaceGame.tileAt(this.startX - 14336, this.kind, this.frame)[3] == -1;
                    final boolean offRight = this.startX + 14336 > 114688 || (byte)RaceGame.tileAt(this.startX + 14336, this.kind, this.frame)[3] == -1;
                    if (offRight || offLeft) {
                        this.spawnTireSmoke((offLeft ? 1 : 0) | (offRight ? 2 : 0), (byte)4);
                    }
                    if (this.swerving) {
                        this.spawnTireSmoke(15, (byte)5);
                        if (this.swerveTimer == 0) {
                            this.spawnTireSmoke(15, (byte)1);
                        }
                    }
                }
                if (Car.hitCooldown > 0) {
                    --Car.hitCooldown;
                }
            }
            else if (RaceGame.state == 3) {
                this.stopping = true;
            }
            else if (RaceGame.state == 4) {
                this.accelerating = true;
            }
            else if (RaceGame.state == 6) {
                this.accelerating = true;
            }
        }
        // A negative speed left by a collision recovers by 1056 per frame before any input is
        // applied. For example, -3000 becomes -1944, then -888, then 168.
        if (this.forwardSpeed < 0) {
            this.forwardSpeed += 1056;
        }
        else if (!this.braking && !this.stopping) {
            if (this.accelerating) {
                // Adds 397 per frame. A speed above the cap is not clamped but loses a quarter of
                // the excess each frame: 20000 against a cap of 18480 becomes 19620.
                this.forwardSpeed += 397;
                int speedCap = this.maxSpeed;
                if (this.isPlayer && RaceGame.state != 6 && RaceGame.state != 7) {
                    if (!Car.nitroActive) {
                        // Message 2 is shown only on the frame where this burn takes fuel from
                        // 1250 or more to below 1250.
                        if (Car.fuelLevel >= 1250 && Car.fuelLevel - Car.fuelBurn < 1250) {
                            RaceGame.showMessage(2);
                        }
                        if ((Car.fuelLevel -= Car.fuelBurn) < 0) {
                            Car.fuelLevel = 0;
                            // maxSpeed << 7 >> 8 is half of maxSpeed, so 33792 gives 16896 on an
                            // empty tank.
                            speedCap = MathUtil.min(this.maxSpeed << 7 >> 8, speedCap);
                        }
                    }
                    // Off-road or an unknown tileColumn caps speed at 140/256 of maxSpeed (33792
                    // gives 18480). Surface 5 caps it at 105/256 (13860).
                    if (this.surfaceType == -1 || this.tileColumn < 0 || this.tileColumn > 7) {
                        speedCap = MathUtil.min(this.maxSpeed * 140 >> 8, speedCap);
                    }
                    else if (this.surfaceType == 5) {
                        speedCap = MathUtil.min(this.maxSpeed * 105 >> 8, speedCap);
                    }
                }
                if (this.forwardSpeed > speedCap) {
                    this.forwardSpeed -= (this.forwardSpeed - speedCap) / 4;
                }
            }
        }
        else {
            // Each frame removes 1/16 of the speed and then 1056 more. For example, 33792 drops to
            // 30624. Stopping clamps at 0, while braking holds at least 2048, so a braking car
            // keeps crawling.
            this.forwardSpeed -= this.forwardSpeed << 4 >> 8;
            this.forwardSpeed -= 1056;
            if (this.stopping && this.forwardSpeed < 0) {
                this.forwardSpeed = 0;
            }
            else if (this.braking && this.forwardSpeed < 2048) {
                this.forwardSpeed = 2048;
            }
        }
        if (this.swerving) {
            // During a swerve, steering input does not move velocityX. A counter-steer ends the
            // swerve; any steer pulls swerveOffset down by 204 per frame to a floor of -1228 and
            // resets the input-free frame count.
            if (this.swerveTimer > 0 && (this.steerLeft || this.steerRight)) {
                boolean counterSteer = false;
                if ((this.steerRight && this.swerveLeft) || (this.steerLeft && !this.swerveLeft)) {
                    counterSteer = true;
                }
                if (counterSteer) {
                    this.stopSwerve();
                }
                this.swerveOffset -= 204;
                if (this.swerveOffset < -1228) {
                    this.swerveOffset = -1228;
                }
                this.swerveAge = 0;
            }
            else {
                // With no steering input the offset grows with the size of steerAngle, which
                // widens the drift in the swerve direction.
                this.swerveOffset += MathUtil.mul(MathUtil.abs(this.steerAngle), 85);
                ++this.swerveAge;
            }
        }
        else if (this.steerLeft) {
            // With steerAngle 0 or above, the push is 2048 * (8192 + steerAngle) / 8192. For
            // example, angle 4096 gives 3072 and 8192 gives 4096. AI cars have steerAngle 0, so
            // their push is 2048 / 8 = 256.
            int steerPush = (this.steerAngle < 0) ? 2048 : ((8192 + this.steerAngle << 11) / 8192);
            if (!this.isPlayer) {
                steerPush /= 8;
            }
            this.velocityX -= steerPush;
            if (this.velocityX < -6144) {
                this.velocityX = -6144;
            }
            this.sideSpeed -= 2048;
            if (this.sideSpeed < -6144) {
                this.sideSpeed = -6144;
            }
        }
        else if (this.steerRight) {
            int steerPush = (this.steerAngle > 0) ? 2048 : ((8192 - this.steerAngle << 11) / 8192);
            if (!this.isPlayer) {
                steerPush /= 8;
            }
            this.velocityX += steerPush;
            if (this.velocityX > 6144) {
                this.velocityX = 6144;
            }
            this.sideSpeed += 2048;
            if (this.sideSpeed > 6144) {
                this.sideSpeed = 6144;
            }
        }
        else {
            // With no steering input, velocityX returns toward 0 by 3072 per frame and sideSpeed
            // by 1536, stopping at 0 rather than crossing it.
            if (this.velocityX < 0) {
                this.velocityX += 3072;
                if (this.velocityX > 0) {
                    this.velocityX = 0;
                }
            }
            else if (this.velocityX > 0) {
                this.velocityX -= 3072;
                if (this.velocityX < 0) {
                    this.velocityX = 0;
                }
            }
            if (this.sideSpeed < 0) {
                this.sideSpeed += 1536;
                if (this.sideSpeed > 0) {
                    this.sideSpeed = 0;
                }
            }
            else if (this.sideSpeed > 0) {
                this.sideSpeed -= 1536;
                if (this.sideSpeed < 0) {
                    this.sideSpeed = 0;
                }
            }
        }
        // When the camera enters another part, the baselines are taken again so the deltas below do not
        // jump.
        if (RaceGame.cameraSegment != RaceGame.previousSegment) {
            this.prevCurve = RaceGame.roadCurve;
            this.prevSlope = RaceGame.roadSlope;
        }
        if (!this.isPlayer) {
            // AI cars ignore road curvature and slope, so they neither drift on curves nor jump.
            this.steerAngle = 0;
            this.verticalSpeed = 0;
        }
        else {
            // A change in road curve is scaled and then ignored below 200, so slight curvature
            // noise does not turn the wheel. The target is clamped to ±8192 and reached at 4096
            // per frame.
            int curveTurn = MathUtil.mul(RaceGame.roadCurve - this.prevCurve, 5120);
            if (MathUtil.abs(curveTurn) < 200) {
                curveTurn = 0;
            }
            final int targetAngle = MathUtil.clamp(curveTurn, -8192, 8192);
            this.prevCurve = RaceGame.roadCurve;
            if (this.steerAngle < targetAngle) {
                this.steerAngle += 4096;
                if (this.steerAngle > targetAngle) {
                    this.steerAngle = targetAngle;
                }
            }
            else if (this.steerAngle > targetAngle) {
                this.steerAngle -= 4096;
                if (this.steerAngle < targetAngle) {
                    this.steerAngle = targetAngle;
                }
            }
            final int cameraTilt = RaceGame.roadSlope;
            final int tiltDelta = cameraTilt - this.prevSlope;
            this.prevSlope = cameraTilt;
            // A slope drop steeper than -20 launches the grounded car. For example, a delta of -30
            // at 33792 gives 30 * 33792 / 665 = 1524, and gravity takes 716 in the same frame,
            // leaving 808.
            if (tiltDelta < -20 && this.startY == 0) {
                this.verticalSpeed = -tiltDelta * this.forwardSpeed / 665;
            }
            if (this.verticalSpeed > 0 || this.startY > 0) {
                this.verticalSpeed -= 716;
            }
        }
        if (this.isPlayer) {
            // Only the player car advances the shared particle pools. paintOverlay draws them only
            // for the player as well.
            this.updateParticles();
            if (Car.particlesEnabled) {
                this.updateSmoke();
            }
        }
        if (this.isPlayer && RaceGame.state == 6) {
            // In state 6 the player is pinned to lane 3's centre, and no steering or drift is
            // applied.
            this.startX = Car.laneOffsets[3];
        }
        else if (this.isPlayer) {
            // A swerve needs at least 85% of 33792 in speed (28723), 60% of 6144 in side speed
            // (3686) and 40% of 8192 in steerAngle (3276), with lateral velocity past 3686 in the
            // steered direction. The delay counter must then run down to 0 while these hold.
            if (!this.swerving && this.forwardSpeed >= 28723 && MathUtil.abs(this.sideSpeed) >= 3686 && MathUtil.abs(this.steerAngle) >= 3276) {
                if (this.steerLeft && this.velocityX <= -3686) {
                    if (this.steerDelayCounter == 0) {
                        this.startSwerve(true);
                    }
                    else {
                        --this.steerDelayCounter;
                    }
                }
                else if (this.steerRight && this.velocityX >= 3686) {
                    if (this.steerDelayCounter == 0) {
                        this.startSwerve(false);
                    }
                    else {
                        --this.steerDelayCounter;
                    }
                }
                else if (this.steerDelayCounter < Car.maxSteerDelay) {
                    ++this.steerDelayCounter;
                }
            }
            else if (!this.swerving && this.steerDelayCounter < Car.maxSteerDelay) {
                ++this.steerDelayCounter;
            }
            else if (this.swerving) {
                // The swerve ends after 10 input-free frames while the timer runs, below 25344
                // speed (75% of 33792), or when the road angle no longer points the swerve's way.
                if ((this.swerveTimer > 0 && this.swerveAge >= 10) || this.forwardSpeed < 25344 || (this.swerveLeft && this.steerAngle <= 0) || (!this.swerveLeft && this.steerAngle >= 0)) {
                    this.stopSwerve();
                }
                else if (this.swerveTimer > 0) {
                    // The timer drains only while the offset is held at its -1228 floor. Otherwise
                    // it refills by 2 per frame up to maxSwerveFrames.
                    if (this.swerveOffset <= -1228) {
                        --this.swerveTimer;
                    }
                    else if (this.swerveTimer < Car.maxSwerveFrames) {
                        this.swerveTimer += 2;
                        if (this.swerveTimer > Car.maxSwerveFrames) {
                            this.swerveTimer = Car.maxSwerveFrames;
                        }
                    }
                }
                else if ((this.swerveLeft && !this.steerLeft) || (!this.swerveLeft && !this.steerRight)) {
                    this.swerveTimer = Car.maxSwerveFrames;
                }
            }
            if (this.swerving) {
                this.startX += this.computeDrift(this.swerveLeft ? this.swerveOffset : (-this.swerveOffset));
            }
            else {
                this.startX += this.computeDrift(this.velocityX);
                final int steerAngle = this.steerAngle;
                // The road curve also pushes the car directly: steerAngle / 8 plus 7/8 of it
                // scaled by speed. For example, 8192 at maxSpeed adds 1024 + 7168 = 8192.
                this.startX += steerAngle / 8 + steerAngle * MathUtil.abs(this.forwardSpeed) / this.maxSpeed * 7 / 8;
            }
        }
        else {
            this.startX += this.computeDrift(this.velocityX);
        }
        if (this.verticalSpeed > 6144) {
            this.verticalSpeed = 6144;
        }
        this.startY += this.verticalSpeed;
        // Landing bounces with half the downward speed turned upward, so -3000 becomes 1500.
        if (this.startY < 0) {
            this.verticalSpeed = MathUtil.abs(this.verticalSpeed) / 2;
            this.startY = 0;
        }
        // forwardSpeed is speed along the facing, so left-facing cars move toward lower trackPos.
        this.trackPos += (this.facingLeft ? (-this.forwardSpeed) : this.forwardSpeed);
        int leftLimit = -114688;
        int rightLimit = 114688;
        // Outside kind 2, the bounds come from roadBounds and are widened by 32768 on some frames:
        // the left when bit 1 of frameCount is clear, the right on every other frame.
        if (this.kind != 2) {
            final int[] lookupPair = RaceGame.roadBounds(this.kind, this.frame);
            leftLimit = lookupPair[4];
            rightLimit = lookupPair[5];
            if ((GameScreen.frameCount & 0x2) == 0x0) {
                leftLimit -= 32768;
            }
            if ((GameScreen.frameCount & 0x1) == 0x0) {
                rightLimit += 32768;
            }
        }
        boolean hitLeft = false;
        boolean hitRight = false;
        if (this.startX - this.sizeW < leftLimit) {
            hitLeft = true;
            // The car moves halfway back toward the touching position. For example, with limit
            // -114688, sizeW 18432 and startX -100000 it lands at -98128. Velocity and steerAngle
            // pointing into the wall are reflected at a third of their size.
            this.startX = (this.startX + leftLimit + this.sizeW) / 2;
            if (this.velocityX < 0) {
                this.velocityX = -this.velocityX / 3;
            }
            if (this.steerAngle < 0) {
                this.steerAngle = -this.steerAngle / 3;
            }
        }
        else if (this.startX + this.sizeW > rightLimit) {
            hitRight = true;
            this.startX = (this.startX + rightLimit - this.sizeW) / 2;
            if (this.velocityX > 0) {
                this.velocityX = -this.velocityX / 3;
            }
            if (this.steerAngle > 0) {
                this.steerAngle = -this.steerAngle / 3;
            }
        }
        // Wall sparks are spawned only on kind 2 roads, at the side that touched the wall.
        if (this.isPlayer && (hitLeft || hitRight) && this.kind == 2) {
            final int sideOffset = hitLeft ? (-this.sizeW) : this.sizeW;
            Particle.spawn(1, 1024, this.getColor(), RaceGame.paletteColor3, this.startX + sideOffset, this.startY, this.trackPos + this.sizeH, this.facingLeft ? (-this.forwardSpeed) : this.forwardSpeed);
        }
        if (this.blinkTimer > 0) {
            --this.blinkTimer;
        }
    }
    
    /**
     * The timer starts full and the offset at 0, so the drift grows from nothing.
     */
    private void startSwerve(final boolean swerveLeft) {
        this.swerving = true;
        this.swerveLeft = swerveLeft;
        this.swerveTimer = Car.maxSwerveFrames;
        this.swerveOffset = 0;
        this.swerveAge = 0;
    }
    
    private void stopSwerve() {
        this.swerving = false;
        // Refilling the delay counter means the next swerve needs maxSteerDelay qualifying frames
        // first.
        this.steerDelayCounter = Car.maxSteerDelay;
    }
    
    /**
     * Returns half of lateral plus half of lateral scaled by the speed ratio. For example, lateral
     * 4096 at half maxSpeed gives 2048 + 1024 = 3072. maxSpeed must be non-zero, so setModel has
     * to run first.
     */
    private int computeDrift(final int lateral) {
        return (lateral << 2) / 8 + (lateral * MathUtil.abs(this.forwardSpeed) / this.maxSpeed << 2) / 8;
    }
    
    /**
     * Returns true only for MarkerSprite barriers. Other objects get their response here, or none,
     * and the method returns false.
     */
    public final boolean collidesWith(final TrackObject trackObject) {
        if (this.isPlayer) {
            new StringBuffer("Car.collision() Player collided with ").append(trackObject).toString();
        }
        super.collidesWith(trackObject);
        if (trackObject.type == 0) {
            final Car car = (Car)trackObject;
            final boolean playerInvolved = this.isPlayer || car.isPlayer;
            // The cooldown is set to 24 and then raised to 25. Hits involving the player inside
            // that window still bounce but score nothing.
            final boolean playerHit = playerInvolved && Car.hitCooldown == 0;
            if (playerHit) {
                Car.hitCooldown = 24;
                ++Car.hitCooldown;
            }
            if (playerInvolved) {
                // A right-facing car that hits the player while off screen is stopped and set back
                // two lengths, with no bounce or penalty applied.
                if (!this.facingLeft && car.isPlayer && !this.onTrack) {
                    new StringBuffer("Car.collision_car() Car hit player from behind (visible: ").append(this.onTrack).append(")").toString();
                    this.forwardSpeed = 0;
                    this.trackPos -= this.sizeH << 1;
                    return false;
                }
                if (playerHit) {
                    RaceGame.reportOffense(2500);
                    GameScreen2.addMood(0, -700);
                    // Both cars hop by the same amount, taken from their speed difference.
                    final int speedDiff = MathUtil.abs(this.forwardSpeed - car.forwardSpeed);
                    this.applyImpact(speedDiff);
                    car.applyImpact(speedDiff);
                    GameScreen.vibrate(200);
                }
            }
            // The normal points from the other car toward this one. When the centres coincide the
            // distance is 0 and all bounce handling is skipped to avoid dividing by zero.
            final int dx = this.startX - car.startX;
            final int dz = this.trackPos - car.trackPos;
            final int distance = MathUtil.sqrt(dx * dx + dz * dz);
            if (distance != 0) {
                final int normalX = MathUtil.div(dx, distance);
                final int normalZ = MathUtil.div(dz, distance);
                // Forward speed is turned into signed track velocity, so both cars are worked in
                // the same frame before the result is turned back.
                final int ownVelZ = this.facingLeft ? (-this.forwardSpeed) : this.forwardSpeed;
                final int otherVelZ = car.facingLeft ? (-car.forwardSpeed) : car.forwardSpeed;
                // Velocities projected onto the collision normal and its tangent
                final int otherNormal = MathUtil.mul(car.velocityX, normalX) + MathUtil.mul(otherVelZ, normalZ);
                final int otherTangent = MathUtil.mul(-car.velocityX, normalZ) + MathUtil.mul(otherVelZ, normalX);
                final int ownNormal = MathUtil.mul(this.velocityX, normalX) + MathUtil.mul(ownVelZ, normalZ);
                final int ownTangent = MathUtil.mul(-this.velocityX, normalZ) + MathUtil.mul(ownVelZ, normalX);
                // Only the normal components move toward each other. The tangent parts are kept,
                // so a glancing hit changes mostly the sideways motion.
                final int otherNewNormal = otherNormal + 2 * MathUtil.div(ownNormal - otherNormal, 2048);
                final int ownNewNormal = ownNormal + 2 * MathUtil.div(otherNormal - ownNormal, 2048);
                this.velocityX = MathUtil.mul(ownNewNormal, normalX) - MathUtil.mul(ownTangent, normalZ);
                final int ownNewVelZ = MathUtil.mul(ownNewNormal, normalZ) + MathUtil.mul(ownTangent, normalX);
                this.forwardSpeed = this.facingLeft ? (-ownNewVelZ) : ownNewVelZ;
                car.velocityX = MathUtil.mul(otherNewNormal, normalX) - MathUtil.mul(otherTangent, normalZ);
                final int otherNewVelZ = MathUtil.mul(otherNewNormal, normalZ) + MathUtil.mul(otherTangent, normalX);
                car.forwardSpeed = car.facingLeft ? (-otherNewVelZ) : otherNewVelZ;
                // Both cars are placed about their midpoint, each pushed out along the normal by
                // half its size, so they no longer overlap.
                final int midX = car.startX + dx / 2;
                final int midZ = car.trackPos + dz / 2;
                this.startX = midX + MathUtil.mul(normalX, this.sizeW) / 2;
                this.trackPos = midZ + MathUtil.mul(normalZ, this.sizeH) / 2;
                car.startX = midX - MathUtil.mul(normalX, car.sizeW) / 2;
                car.trackPos = midZ - MathUtil.mul(normalZ, car.sizeH) / 2;
                // After a head-on hit, a non-player left-facing car is marked sideSwiped, which
                // makes it only stop from then on. It stops being solid as well if the hit left it
                // slower than 11264.
                if (this.facingLeft != car.facingLeft) {
                    if (this.facingLeft && !this.isPlayer) {
                        if (MathUtil.abs(this.forwardSpeed) < 11264) {
                            this.solid = false;
                        }
                        this.sideSwiped = true;
                    }
                    if (car.facingLeft && !car.isPlayer) {
                        if (MathUtil.abs(car.forwardSpeed) < 11264) {
                            car.solid = false;
                        }
                        car.sideSwiped = true;
                    }
                }
                if (playerInvolved && playerHit) {
                    // Impact is the relative track speed scaled to 1024 at 33792. For example, a
                    // difference of 16896 gives 512.
                    final int impact = MathUtil.abs((ownNewVelZ - otherNewVelZ << 10) / 33792);
                    int sparkSpeed = (ownNewVelZ + otherNewVelZ) / 2;
                    // The spark drift is raised to at least a scaled copy of the player's own
                    // track velocity, so the player's sparks keep pace with the car.
                    if (this.isPlayer && sparkSpeed < MathUtil.mul(ownNewVelZ, 1126)) {
                        sparkSpeed = MathUtil.mul(ownNewVelZ, 1126);
                    }
                    else if (car.isPlayer && sparkSpeed < MathUtil.mul(otherNewVelZ, 1126)) {
                        sparkSpeed = MathUtil.mul(otherNewVelZ, 1126);
                    }
                    // Three bursts are spawned: at the contact midpoint and at the rear of each
                    // car (trackPos + sizeH).
                    Particle.spawn(0, impact, this.getColor(), car.getColor(), this.startX - dx / 2, this.startY, this.trackPos - dz / 2, sparkSpeed);
                    Particle.spawn(0, impact, this.getColor(), car.getColor(), this.startX, this.startY, this.trackPos + this.sizeH, ownNewVelZ);
                    Particle.spawn(0, impact, this.getColor(), car.getColor(), car.startX, car.startY, car.trackPos + car.sizeH, otherNewVelZ);
                    RaceGame.showWindowCracks(impact);
                    if (this.isPlayer) {
                        // Whichever car is the player leans toward the car it hit.
                        this.steerToward(car.startX);
                    }
                    else {
                        car.steerToward(this.startX);
                    }
                }
            }
            return false;
        }
        if (trackObject.type == 2 || trackObject.type == 1) {
            return false;
        }
        if (trackObject instanceof MarkerSprite) {
            final MarkerSprite barrier = (MarkerSprite)trackObject;
            // Barriers act only on a forward-moving car, and scale its lateral and forward speed
            // by their own factors.
            if (this.forwardSpeed > 0) {
                // Impact strength is taken before the barrier factors slow the car down. For
                // example, forwardSpeed 33792 gives 1024.
                final int impact = (this.forwardSpeed << 10) / 33792;
                this.velocityX = MathUtil.mul(this.velocityX, barrier.lateralFactor);
                this.forwardSpeed = MathUtil.mul(this.forwardSpeed, barrier.speedFactor);
                if (this.isPlayer) {
                    // The hop uses the speed left after the barrier factors. Barrier type 7 gets
                    // spark kind 3 and other barriers kind 2.
                    this.applyImpact(this.forwardSpeed);
                    RaceGame.showWindowCracks(impact);
                    final int sparkKind = (barrier.type == 7) ? 3 : 2;
                    Particle.spawn(sparkKind, impact, this.getColor(), barrier.getColor(), barrier.startX, barrier.startY, barrier.trackPos, this.forwardSpeed);
                    Particle.spawn(sparkKind, impact, this.getColor(), barrier.getColor(), barrier.startX, barrier.startY, barrier.trackPos, MathUtil.mul(this.forwardSpeed, 1331));
                    GameScreen2.addMood(0, -400);
                    GameScreen.vibrate(200);
                    this.steerToward(barrier.startX);
                }
            }
            // Only barriers report true. Cars and objects with type 1 or 2 get their response here
            // and return false.
            return true;
        }
        return false;
    }
    
    /**
     * Side speed is set from how far x lies off centre, mapped over ±sizeW to ±6144, so the body
     * frame leans toward the hit.
     */
    private void steerToward(final int x) {
        this.sideSpeed = RaceGame.interpolate(-6144, 6144, x - this.startX, -this.sizeW, this.sizeW, false);
    }
    
    /**
     * Has no effect on airborne cars. Otherwise it adds 1536 to 3072 upward, depending on speed
     * against maxSpeed.
     */
    private void applyImpact(final int speed) {
        if (this.startY == 0) {
            this.verticalSpeed += RaceGame.interpolate(1536, 3072, speed, 0, this.maxSpeed, false);
        }
    }
    
    public final void updateScreen(final boolean justCrossed) {
        super.updateScreen(justCrossed);
        if (!this.onTrack) {
            ++this.hiddenFrames;
        }
        else {
            if (this.hiddenFrames > 0) {
                this.hiddenFrames = 0;
            }
            // nearness is clamped to 0..lastRow-1, so the row runs from lastRow down to 1. extraData
            // needs at least two rows.
            final int lastRow = this.markerRef.extraData.length - 1;
            // Nearness is scale * lastRow / 2048 after clamping. For example, with lastRow 4 and
            // scale 1024 it gives 2, so row 2 is used. Row 0 is never chosen here and is kept for
            // the swerve wheel frames.
            int nearness = this.scale * lastRow >> 1 >> 10;
            if (nearness < 0) {
                nearness = 0;
            }
            if (nearness >= lastRow) {
                nearness = lastRow - 1;
            }
            final int row = lastRow - nearness;
            // Only the player at the closest row, while swerving or while wheelFrame is winding
            // down, uses the row 0 animation.
            if (this.isPlayer && row == 1 && this.markerRef.extraData[0] != null && this.markerRef.extraData[0].length > 0 && (this.swerving || this.wheelFrame > 0)) {
                if (this.swerving) {
                    // The frame moves forward as the timer drains. A full timer gives frame 0 and
                    // an empty timer the last frame.
                    this.wheelFrame = this.markerRef.extraData[0].length - RaceGame.interpolate(1, this.markerRef.extraData[0].length, this.swerveTimer, 0, Car.maxSwerveFrames, false);
                }
                else {
                    --this.wheelFrame;
                }
                this.yStep = this.markerRef.extraData[0][this.wheelFrame];
                if (this.swerveLeft) {
                    // A negative yStep is treated as mirrored by drawEffects, paintBack and
                    // spawnTireSmoke, which is how a left swerve reuses the right-swerve frames.
                    this.yStep = -this.yStep;
                }
            }
            else {
                final int columns = this.markerRef.extraData[row].length;
                // For example, 5 columns give leanRange 3. sideSpeed 6144 adds 3 to the middle
                // column 2, which is clamped to column 4.
                final int leanRange = 1 + (columns >> 1);
                int column = 0;
                if (leanRange > 1) {
                    // The frame column leans with sideSpeed around the middle column. For cars not
                    // drawn with justCrossed set, camera pan is added as a view-angle term.
                    int lean = this.sideSpeed * leanRange / 6144;
                    if (!justCrossed) {
                        lean += (this.facingLeft ? -1 : 1) * (RaceGame.cameraX - this.startX >> 10) * leanRange / 28;
                    }
                    column = MathUtil.clamp(columns / 2 + lean, 0, columns - 1);
                }
                this.yStep = this.markerRef.extraData[row][column];
            }
            // With one distance row the drop is a fixed fifth of the frame height. Otherwise it
            // grows with nearness, from 0 up to a fifth.
            if (lastRow == 1) {
                this.verticalOffset = this.markerRef.frameRect[3] / 5;
            }
            else {
                this.verticalOffset = RaceGame.interpolate(0, this.markerRef.frameRect[3] / 5, nearness, 0, lastRow - 1, false);
            }
            this.screenY += this.verticalOffset;
        }
    }
    
    public final void paintOverlay(final Graphics graphics) {
        if (!this.onTrack) {
            return;
        }
        final int top = this.screenY - this.markerRef.frameRect[3];
        // A car whose top is below the clip top is not drawn at all.
        if (top > this.getClipTop()) {
            return;
        }
        this.drawBody(graphics);
        if (this.isPlayer && Car.particlesEnabled) {
            if (this.kind == 2) {
                graphics.setColor(4605510);
            }
            else {
                graphics.setColor(15197926);
            }
            // Streak length scales from 256 to 682 as speed goes from 28160 to 33792, so faster
            // driving draws longer lines.
            final int streakScale = RaceGame.interpolate(256, 682, this.forwardSpeed, 28160, 33792, false);
            for (int i = 0; i < Car.smokeX.length; ++i) {
                if (Car.smokeLife[i] > 0) {
                    graphics.drawLine(Car.smokeX[i] >> 10, Car.smokeY[i] >> 10, Car.smokeX[i] + MathUtil.mul(Car.smokeVX[i], streakScale) >> 10, Car.smokeY[i] + MathUtil.mul(Car.smokeVY[i], streakScale) >> 10);
                }
            }
        }
        final int left = this.screenX - (this.markerRef.frameRect[2] >> 1);
        this.markerRef.drawFrame(graphics, left, top, this.yStep, (byte)0);
        final short[] refPoints = this.getRefPoints(0);
        if (refPoints != null) {
            // Type 0 shows effect 4. Other cars show effect 0 when braking while right-facing,
            // effect 1 or 2 from laneChangeDir for right-facing AI cars, and effect 3 when a
            // left-facing car has cutIn set.
            if (this.carType == 0) {
                this.drawEffects(graphics, left, top, refPoints, 4);
            }
            else {
                if (this.braking && !this.facingLeft) {
                    this.drawEffects(graphics, left, top, refPoints, 0);
                }
                if (!this.isPlayer && !this.facingLeft) {
                    if (this.laneChangeDir < 0) {
                        this.drawEffects(graphics, left, top, refPoints, 1);
                    }
                    else if (this.laneChangeDir > 0) {
                        this.drawEffects(graphics, left, top, refPoints, 2);
                    }
                }
                if (this.facingLeft && this.cutIn) {
                    this.drawEffects(graphics, left, top, refPoints, 3);
                }
            }
        }
        if (this.isPlayer) {
            // Particle x was stored with the camera offset added, so the current camera is taken
            // off here to keep the particles fixed to the road.
            final int panX = -(RaceGame.cameraX >> 10);
            for (int j = 0; j < Car.particleLife.length; ++j) {
                final byte life = Car.particleLife[j];
                if (life > 0) {
                    graphics.setColor(Car.particleColor[j]);
                    if (Car.particleType[j] == 2) {
                        // Type 2 particles are squares that shrink as they age: 3 px from life 10,
                        // 2 px from 5, then 1 px.
                        final int size = (life < 5) ? 1 : ((life < 10) ? 2 : 3);
                        graphics.fillRect(panX + (Car.particleX[j] >> 10), Car.particleY[j] >> 10, size, size);
                    }
                    else if (Car.particleType[j] == 1) {
                        final int lineX = panX + (Car.particleX[j] >> 10);
                        final int lineY = Car.particleY[j] >> 10;
                        // Type 1 particles are lines drawn back along their velocity, so they read
                        // as streaks.
                        graphics.drawLine(lineX, lineY, lineX - (Car.particleVX[j] >> 10), lineY - (Car.particleVY[j] >> 10));
                    }
                }
            }
        }
        GameScreen.popClip(graphics, true);
    }
    
    public final void paintBack(final Graphics graphics) {
        if (!this.enabled || !this.onTrack || this.markerRef == null) {
            return;
        }
        // The shadow is clipped to the area above getClipTop, and the clip is popped after the
        // ellipse is drawn.
        GameScreen.pushClipAndSet(graphics, 0, 0, GameScreen.width, this.getClipTop());
        graphics.setColor(RaceGame.paletteColor1);
        final short[] refPoints = this.getRefPoints(2);
        if (refPoints != null) {
            final int cornerX = refPoints[0];
            final short cornerY = refPoints[1];
            final int shadowW = refPoints[2] - cornerX;
            final int shadowH = refPoints[3] - cornerY;
            // A mirrored frame flips the shadow box inside the frame width.
            final int shadowLeft = (this.yStep < 0) ? (this.markerRef.frameRect[2] - shadowW - cornerX) : cornerX;
            // The shadow is placed from screenBaseY rather than screenY.
            graphics.fillArc(this.screenX - this.markerRef.frameRect[2] / 2 + shadowLeft, this.screenBaseY + this.verticalOffset - this.markerRef.frameRect[3] + cornerY, shadowW, shadowH, 0, 360);
        }
        GameScreen.popClip(graphics, true);
    }
    
    private void drawEffects(final Graphics graphics, final int left, final int top, final short[] refPoints, final int effect) {
        final int delay;
        // With a delay, blinkTimer restarts at twice the delay, and the effect is skipped while it
        // is at or below the delay.
        if ((delay = getEffectData(effect, 4)) > 0) {
            if (this.blinkTimer <= 0) {
                this.blinkTimer = delay << 1;
            }
            else if (this.blinkTimer <= delay) {
                return;
            }
        }
        // A mirrored frame takes its ref points from the right-hand start index and flips x inside
        // the frame width.
        final boolean mirrored = this.yStep < 0;
        final int effectFrame = getEffectData(effect, 0);
        final int firstRef = getEffectData(effect, mirrored ? 2 : 1);
        final int refCount = getEffectData(effect, 3);
        // The loop also stops at the end of refPoints, so a frame with fewer points than the table
        // asks for draws only those it has.
        for (int i = firstRef; i < firstRef + (refCount << 1) && i < refPoints.length; i += 2) {
            Car.effectSprite.drawFrame(graphics, left + (mirrored ? (this.markerRef.frameRect[2] - refPoints[i]) : refPoints[i]) - Car.effectSprite.frameRect[2] / 2, top + refPoints[i + 1] - Car.effectSprite.frameRect[3] / 2, effectFrame, (byte)0);
        }
    }
    
    /**
     * Returns null when the frame has no ref data or lacks set refSet. Set 0 holds effect points, set 1
     * wheels, set 2 the shadow box.
     */
    private short[] getRefPoints(final int refSet) {
        final short[][] refSets;
        if ((refSets = (short[][])this.markerRef.getFrameProperty(this.yStep, 1)) == null || refSet >= refSets.length) {
            return null;
        }
        return refSets[refSet];
    }
    
    private static final int getFrameData(final int model, final int column) {
        // Four columns per type. For example, type 2 reads indices 8..11: slot 2, facing left,
        // 55%, and its color.
        return Car.frameTable[(model << 2) + column];
    }
    
    private static int nearestLane(final int x) {
        // Positions past either outer lane go to the edge lane. Inside, ties go to the lower
        // index, so x = 0, which is 24576 from both lanes 2 and 3, maps to lane 2.
        if (x <= Car.laneOffsets[0]) {
            return 0;
        }
        if (x >= Car.laneOffsets[Car.laneOffsets.length - 1]) {
            return Car.laneOffsets.length - 1;
        }
        int lane = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < Car.laneOffsets.length; ++i) {
            final int distance;
            if ((distance = MathUtil.abs(Car.laneOffsets[i] - x)) < bestDistance) {
                lane = i;
                bestDistance = distance;
            }
        }
        return lane;
    }
    
    /**
     * Mode 0 tries outward, then inward. Mode 2 tries only outward. Mode 1 tries only inward, and
     * only from lanes 4..5 facing right or 0..1 facing left. Returns lane when nothing fits.
     */
    private int pickLane(final int lane, final byte mode) {
        final boolean inOuterLanes = (this.facingLeft && lane < 2) || (!this.facingLeft && lane > 3);
        // The candidate lane is checked at this car's own trackPos, not at a point ahead. Lanes
        // outside 0..5 are rejected by isLanePassable.
        if ((mode == 2 || mode == 0) && isLanePassable(lane + (this.facingLeft ? -1 : 1), this.trackPos, this.isPlayer)) {
            return lane + (this.facingLeft ? -1 : 1);
        }
        if (((inOuterLanes && mode == 1) || mode == 0) && isLanePassable(lane + (this.facingLeft ? 1 : -1), this.trackPos, this.isPlayer)) {
            return lane + (this.facingLeft ? 1 : -1);
        }
        return lane;
    }
    
    private Car findCarAhead() {
        final int nearestLane = nearestLane(this.startX);
        Car car = null;
        int closestGap = Integer.MAX_VALUE;
        for (int i = 0; i < RaceGame.carPool.length; ++i) {
            if (RaceGame.carPool[i].ready && RaceGame.carPool[i] != this) {
                final TrackObject trackObject = RaceGame.carPool[i];
                // Only cars more than one length ahead in the travel direction and in the same
                // nearest lane count. Both directions of traffic are considered.
                if ((this.facingLeft && trackObject.trackPos < this.trackPos - this.sizeH) || (!this.facingLeft && trackObject.trackPos > this.trackPos + this.sizeH)) {
                    if (nearestLane(trackObject.startX) == nearestLane) {
                        final int gap = MathUtil.abs(trackObject.trackPos - this.trackPos);
                        if (car == null || gap < closestGap) {
                            car = RaceGame.carPool[i];
                            closestGap = gap;
                        }
                    }
                }
            }
        }
        return car;
    }
    
    static boolean isLanePassable(final int lane, final int z, final boolean isPlayer) {
        // Tiles hold 4 rows of 7 columns. Negative tiles block everyone, and tile 5 blocks
        // everyone except when isPlayer is set.
        if (lane < 0 || lane >= 6) {
            return false;
        }
        final int[] lookupTile;
        // For example, lane 3 maps to column 4, so stripType 1 and quarter 2 read tile 28 + 14 + 4
        // = 46.
        final int stripType = (lookupTile = RaceGame.stripAt(z))[0];
        final int quarter = lookupTile[1];
        final int column = Car.laneIndexMap[lane];
        final byte tile = RaceGame.STRIP_TILES[stripType * 28 + quarter * 7 + column];
        if (tile < 0 || (!isPlayer && tile == 5)) {
            return false;
        }
        return true;
    }
    
    private boolean isLaneClear(final int targetLane) {
        for (int i = 0; i < RaceGame.carPool.length; ++i) {
            final TrackObject trackObject;
            // Any ready car within ±131072 of trackPos in targetLane blocks the lane.
            if ((trackObject = RaceGame.carPool[i]) != this && trackObject.ready && trackObject.trackPos < this.trackPos + 131072 && trackObject.trackPos > this.trackPos - 131072 && nearestLane(trackObject.startX) == targetLane) {
                return false;
            }
        }
        return true;
    }
    
    private void changeLane(final int currentLane, final int newLane) {
        if (this.isPlayer) {
            new StringBuffer("Car.changeLane() from ").append(this.currentLane).append(" to ").append(newLane).append(" currentLane ").append(currentLane).append(" aiChangingLane before ").append(this.laneChangeDir).toString();
        }
        this.currentLane = newLane;
        // For example, moving from lane 2 to 3 sets laneChangeDir to 1 and restarts the overtaking
        // and pull-back waits.
        this.laneTimer = 0;
        this.laneChangeDir = MathUtil.sign(newLane - currentLane);
    }
    
    private static int getEffectData(final int effect, final int column) {
        // Five columns per effect row, in the order noted at effectTable.
        return Car.effectTable[effect * 5 + column];
    }
    
    public final int getColor() {
        return getFrameData(this.carType, 3);
    }
    
    private void updateSmoke() {
        // One streak may spawn per frame, only above 28160 in state 2. Dropping out of that resets
        // the spawn interval to 16.
        int streakDue = (this.forwardSpeed > 28160 && RaceGame.state == 2) ? 1 : 0;
        if (streakDue == 0) {
            Car.smokeRate = 16;
        }
        for (int i = 0; i < Car.smokeX.length; ++i) {
            if (Car.smokeLife[i] > 0) {
                Car.smokeX[i] += Car.smokeVX[i];
                Car.smokeY[i] += Car.smokeVY[i];
                // Streak velocity is scaled by 1843 each frame, so the streaks slow as they fly.
                Car.smokeVX[i] = MathUtil.mul(Car.smokeVX[i], 1843);
                Car.smokeVY[i] = MathUtil.mul(Car.smokeVY[i], 1843);
                --Car.smokeLife[i];
            }
            else if (streakDue != 0 && Car.smokeTimer == 0) {
                streakDue = 0;
                Car.smokeTimer = Car.smokeRate;
                if (Car.smokeRate > 0) {
                    --Car.smokeRate;
                }
                final int angle = 160 + MathUtil.random(220);
                // Streak speed scales with forward speed and reaches 1536 at 33792. Streaks start
                // offset from the screen centre and near the bottom, and move outward along the
                // random angle.
                final int streakSpeed = 1536 * this.forwardSpeed / 33792;
                Car.smokeX[i] = (GameScreen.centerX << 10) + (MathUtil.cos(angle) * streakSpeed * 30 >> 8);
                Car.smokeY[i] = (GameScreen.areaBottom - 80 + RaceGame.topRow << 10) + (MathUtil.sin(angle) * streakSpeed * 30 >> 8);
                Car.smokeVX[i] = (MathUtil.cos(angle) * streakSpeed << 1 >> 8);
                Car.smokeVY[i] = MathUtil.sin(angle) * streakSpeed >> 8;
                Car.smokeLife[i] = 8;
            }
        }
        if (Car.smokeTimer > 0) {
            --Car.smokeTimer;
        }
    }
    
    private void spawnTireSmoke(final int wheelMask, final byte smokeKind) {
        final boolean mirrored = this.yStep < 0;
        final short[] refPoints;
        if ((refPoints = this.getRefPoints(1)) == null) {
            new StringBuffer("Car.addTireParticles() No ref points for frame ").append(this.yStep).toString();
            return;
        }
        // The camera offset is added so particles stay put on the road when paintOverlay subtracts
        // the current camera.
        final int originX = this.screenX - this.markerRef.frameRect[2] / 2 + (RaceGame.cameraX >> 10);
        final int originY = this.screenY - this.markerRef.frameRect[3];
        // Speed as a 1024-based fraction of maxSpeed. For example, half speed gives 512. The
        // particle counts and vertical speeds grow with it.
        final int speedRatio = 1024 * this.forwardSpeed / this.maxSpeed;
        for (int i = 0; i < Car.tireMasks.length; ++i) {
            if ((wheelMask & Car.tireMasks[i]) != 0x0) {
                final byte refIndex;
                // A wheel whose ref index lies past the frame's ref points is skipped, not read
                // out of range.
                if ((refIndex = Car.tireFrameIndices[(i << 1) + (mirrored ? 1 : 0)]) << 1 >= refPoints.length) {
                    continue;
                }
                int wheelX = refPoints[refIndex << 1];
                final int wheelY = refPoints[(refIndex << 1) + 1];
                if (mirrored) {
                    wheelX = this.markerRef.frameRect[2] - wheelX;
                }
                final boolean leftWheel = Car.tireMasks[i] == 1 || Car.tireMasks[i] == 4;
                boolean jitter = true;
                int count = 0;
                if (smokeKind == 1) {
                    count = 4;
                }
                else if (smokeKind == 2) {
                    count = 1 + MathUtil.mul(4, speedRatio);
                }
                else if (smokeKind == 3) {
                    count = 5;
                }
                else if (smokeKind == 4) {
                    count = 2 + MathUtil.mul(6, speedRatio);
                }
                else if (smokeKind == 5) {
                    // During a swerve the wheels on one side emit more particles, and their spots
                    // are spread upward by up to 16 px instead of sitting at the wheel.
                    if ((leftWheel && this.yStep < 0) || (!leftWheel && this.yStep > 0)) {
                        count = 8 + MathUtil.mul(6, speedRatio);
                        jitter = false;
                    }
                    else {
                        count = 4 + MathUtil.mul(4, speedRatio);
                    }
                }
                while (count > 0) {
                    int vx = 0;
                    int vy = 0;
                    int life = 0;
                    int color = 0;
                    int shape = 0;
                    if (smokeKind == 1) {
                        vx = MathUtil.random(512);
                        if (leftWheel) {
                            vx = -vx;
                        }
                        vy = MathUtil.random(1024) + MathUtil.mul(10240, speedRatio);
                        life = 8 + MathUtil.random(7);
                        color = 0;
                        shape = 1;
                    }
                    else if (smokeKind == 2) {
                        vx = MathUtil.random(1536);
                        if (leftWheel) {
                            vx = -vx;
                        }
                        vy = MathUtil.random(2048) + MathUtil.mul(2048, speedRatio);
                        life = 8 + MathUtil.random(7);
                        color = 14342874;
                        shape = 2;
                    }
                    else if (smokeKind == 3) {
                        vx = MathUtil.random(1024);
                        if (leftWheel) {
                            vx = -vx;
                        }
                        vy = MathUtil.random(2048) + MathUtil.mul(10240, speedRatio);
                        life = 8 + MathUtil.random(7);
                        color = 14342874;
                        shape = 2;
                    }
                    else if (smokeKind == 4) {
                        vx = MathUtil.random(2048);
                        if (leftWheel) {
                            vx = -vx;
                        }
                        vy = MathUtil.random(2048) + MathUtil.mul(4096, speedRatio);
                        life = 5 + MathUtil.random(3);
                        color = ((this.startX < -32768) ? RaceGame.leftGroundColor : RaceGame.rightGroundColor);
                        shape = 2;
                    }
                    else if (smokeKind == 5) {
                        vx = 0;
                        vy = MathUtil.random(2048) + MathUtil.mul(2048, speedRatio);
                        life = 5 + MathUtil.random(10);
                        color = 14342874;
                        shape = 2;
                    }
                    // Each particle starts within -5..+4 px of the wheel, with a random
                    // brightness.
                    final int spotX = wheelX - 5 + MathUtil.random(10);
                    int spotY = wheelY;
                    if (!jitter) {
                        spotY -= MathUtil.random(16);
                    }
                    final int shade = MathUtil.shade(color, 341 + MathUtil.random(1536));
                    Car.particleX[Car.particleIndex] = originX + spotX << 10;
                    Car.particleY[Car.particleIndex] = originY + spotY << 10;
                    Car.particleVX[Car.particleIndex] = vx;
                    Car.particleVY[Car.particleIndex] = vy;
                    Car.particleLife[Car.particleIndex] = (byte)life;
                    Car.particleColor[Car.particleIndex] = shade;
                    Car.particleType[Car.particleIndex] = (byte)shape;
                    Car.particleKind[Car.particleIndex] = smokeKind;
                    // The index wraps at 250, so in a busy frame the oldest particles are
                    // overwritten.
                    ++Car.particleIndex;
                    if (Car.particleIndex >= 250) {
                        Car.particleIndex = 0;
                    }
                    --count;
                }
            }
        }
    }
    
    private void updateParticles() {
        final int speedRatio = 1024 * this.forwardSpeed / this.maxSpeed;
        for (int i = 0; i < Car.particleLife.length; ++i) {
            if (Car.particleLife[i] > 0) {
                final byte smokeKind;
                // Kinds 2 to 5 gain upward speed each frame from the car's speed plus a random
                // part. Kind 1 particles keep their velocity.
                if ((smokeKind = Car.particleKind[i]) == 2 || smokeKind == 4 || smokeKind == 5 || smokeKind == 3) {
                    Car.particleVY[i] -= (MathUtil.mul(256, speedRatio) + MathUtil.random(256));
                }
                Car.particleX[i] += Car.particleVX[i];
                Car.particleY[i] += Car.particleVY[i];
                // A particle is live while its life is above 0. Reaching 0 frees the slot for
                // paintOverlay, though spawning writes over slots in ring order either way.
                --Car.particleLife[i];
            }
        }
    }
    
    /**
     * Returns a car type from oncomingTypes or sameWayTypes, picked evenly among those whose sprite
     * slot is loaded. Throws when none is loaded.
     */
    static int pickTrafficType(final boolean oncoming) {
        final int[] types;
        if (oncoming) {
            types = Car.oncomingTypes;
        }
        else {
            types = Car.sameWayTypes;
        }
        int loadedCount = 0;
        for (int i = 0; i < types.length; ++i) {
            if (Car.carSprites[getFrameData(types[i], 0)] != null) {
                ++loadedCount;
            }
        }
        // For example, with types {1, 3} and only slot 3 loaded, loadedCount is 1, choice is 0,
        // and type 3 is returned.
        final int choice = MathUtil.random(loadedCount);
        int seen = 0;
        for (int j = 0; j < types.length; ++j) {
            if (Car.carSprites[getFrameData(types[j], 0)] != null) {
                if (seen == choice) {
                    return types[j];
                }
                ++seen;
            }
        }
        throw new RuntimeException("No civil cars");
    }
}
