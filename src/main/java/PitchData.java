/** The pitch markings in screen pixels, as MatchRenderer.projectToScreen places them. */
final class PitchData {
    public static int[] playerPositions;
    public static int[] penaltyLines;
    public static int[] centreLines;
    public static int[] goalLines;
    public static int[] boxLines;
    public static int[] arcLines;
    public static int[] touchLines;
    public static int[] arcSizes;
    public static int[] arcCentres;
    public static int[] arcAngles;
}
