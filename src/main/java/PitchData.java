/**
 * The pitch markings in world pixels, as MatchRenderer.projectToScreen places them (pitch x 0..16942
 * across, y 0..32015 along; the renderer subtracts the camera). Line tables are polylines of x, y
 * pairs; a repeated last point pads a table to the length render draws.
 */
final class PitchData {
    /** The goal posts (cornerCoords) projected: net frame j is drawn from point j. */
    public static int[] netPositions = {204, 124, 189, 160, 909, 124, 925, 160};
    /** The left penalty area (16.5 m deep, 40.3 m wide), padded to 7 points. */
    public static int[] penaltyLines = {233, 64, 334, 64, 279, 237, 153, 237, 153, 237, 153, 237, 153, 237};
    /** The halfway line through the centre spot. */
    public static int[] centreLines = {557, 21, 557, 142, 557, 313, 557, 313};
    /** The left goal area (5.5 m deep, 18.3 m wide). */
    public static int[] goalLines = {214, 105, 250, 105, 217, 183, 177, 183};
    /** The right penalty area. */
    public static int[] boxLines = {880, 64, 779, 64, 834, 237, 960, 237};
    /** The right goal area. */
    public static int[] arcLines = {899, 105, 863, 105, 896, 183, 936, 183};
    /** The outline, round from the top-left corner through both ends of the halfway line. */
    public static int[] touchLines = {252, 21, 118, 313, 557, 313, 996, 313, 861, 21, 557, 21, 252, 21};
    /**
     * Arcs as (x, y) pairs: the centre circle, the two penalty arcs, the four corner arcs (outlined),
     * then the centre spot and the two penalty spots (filled). Centres and sizes bound the
     * projected circle; angles are MIDP's (degrees, counter-clockwise from 3 o'clock).
     */
    public static int[] arcSizes = {125, 78, 125, 78, 125, 78, 17, 8, 25, 17, 17, 8, 25, 17, 4, 2, 4, 2, 4, 2};
    /**
     * Centre pairs, index for index with arcSizes and arcAngles; all three tables must keep ten
     * pairs in the same order.
     */
    public static int[] arcCentres = {556, 144, 272, 144, 840, 144, 252, 20, 117, 312, 860, 20, 995, 312, 557, 142, 272, 142, 841, 142};
    /**
     * Start and extent pairs: 0, 360 is a whole circle, and the penalty arc 300, 108 runs from 300
     * to 408 degrees.
     */
    public static int[] arcAngles = {0, 360, 300, 108, 131, 110, 263, 84, 354, 73, 195, 88, 109, 78, 0, 360, 0, 360, 0, 360};
}
