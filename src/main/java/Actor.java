/**
 * One footballer of a squad. GameCanvas.cells holds 16 per team (32 with both teams, team 1 from
 * 16), ordered as the line-up: row 0 the keeper, rows 1..10 the starters, 11..15 the bench.
 */
public final class Actor
{

    // 44 bytes that setupPlayers allocates afresh for every match, for the match engine.
    public static byte[] sharedData;

    /**
     * Starts as an empty string, never null.
     */
    public String name = "";
    // Six skills, 0..15 each; the first five are drawn as the radar, the sixth is the keeper skill.
    public byte[] stats = new byte[6];
    // Slot in GameCanvas.cells; swapPlayers keeps it equal to the array index.
    public int index;
    // Row in the team's line-up (index less 16 for team 1), kept by swapPlayers like index.
    public int position;
    // The player's place in his team record, 0..15, which card and goal entries refer to; unlike
    // position it does not change when the line-up is reordered.
    public int slotId;
    public int team;
    // 0 for team 0 and 11 for team 1: the two sides' players are numbered 0..21 on the pitch.
    public int slotBase;
    // Natural position as one bit (1 is the keeper); abilityFlags holds the other positions he can
    // play, one bit each.
    public int positionMask;
    public int subPosition;
    public int abilityFlags;
    // 0 low, 1 normal, 2 high: also the icon drawn beside the name.
    public int form;
    // Card and injury bits; bit 2, or both bits 0 and 1, keep him out of the team.
    public byte statusFlags;
    public boolean unavailable;
    // Fitness as a 16.16 fraction.
    public int health = 1 << 16;
    // Cannot be chosen in the player picker (screen 73), which sets it on the player it replaces.
    public boolean benched;
    // Planned substitution pairs of the line-up screen: pairRole 2 for the starter, 1 for the
    // bench player, each pointing at the other through partner.
    public Actor partner;
    public int pairRole;
    public boolean locked;
    // Bench player chosen to come on for this one before GameState.applySubstitute.
    public Actor substitute;

    /**
     * slot fills both slotId and position, so a new squad's line-up order matches its record order
     * until a reorder moves position.
     */
    public Actor(int slot)
    {
        slotId = slot;
        position = slot;
    }
}
