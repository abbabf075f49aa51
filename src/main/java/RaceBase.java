// Base of RaceGame: holds the music tracks a custom race (level -2) picks from.
class RaceBase
{
    /**
     * Music tracks for level field 7, the same tracks the fixed levels use (0 to 4).
     */
    static final int[] trackVariants = {0, 1, 2, 3, 4};
}
