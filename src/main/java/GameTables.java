/**
 * The game's data tables: the two teams of /teams.txt (the player's first), read into the team data
 * that Options and MatchRenderer draw. Team ids are the file order, 0 and 1.
 */
final class GameTables {
    private static String line;
    private static int at;

    public static void init() {
        byte[] data = ResourceLoader.readFile("/teams.txt");
        Options.teamNames = new String[2];
        Options.scoreLabels = new TextBuffer[2];
        Options.glyphTables = new byte[2][33][];
        // Indexed by shirt number, so any number up to 99 fits.
        Options.labelOffsets = new int[2][100];
        Options.staminaMax = new int[22];
        int team = -1;
        // Starting at 11 makes the first line that is not blank or a comment a team line.
        int player = 11;
        int pos = 0;
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            // trim also removes a trailing carriage return, so CRLF files parse the same way.
            line = new String(data, pos, end - pos).trim();
            // Steps past the newline. A last line without one still ends at data.length.
            pos = end + 1;
            at = 0;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // After 11 player lines, the next line starts a new team. The arrays hold only two
            // teams.
            if (player == 11) {
                // A team line: label, five kit colours, name.
                team++;
                player = 0;
                Options.scoreLabels[team] = new TextBuffer(3, 1).append(next());
                for (int k = 0; k < 5; k++) {
                    MatchRenderer.playerAttrs[team][k] = Integer.parseInt(next(), 16);
                }
                Options.teamNames[team] = line.substring(at);
                continue;
            }
            // A player line: shirt, position, stamina, star, name.
            int shirt = Integer.parseInt(next());
            // The shirt number indexes a 100-entry table, so it must be 0..99.
            Options.labelOffsets[team][shirt] = Integer.parseInt(next());
            Options.staminaMax[team * 11 + player] = Integer.parseInt(next());
            // Any nonzero star value stores flag 8.
            byte flags = (byte) (Integer.parseInt(next()) != 0 ? 8 : 0);
            // Names go in slot player * 3 and flags in slot player * 3 + 2; for example, player 10
            // uses slots 30 and 32 of 33.
            Options.glyphTables[team][player * 3] = line.substring(at).getBytes();
            Options.glyphTables[team][player * 3 + 2] = new byte[] {flags};
            player++;
        }
    }

    /** The next space-separated field of line. */
    private static String next() {
        int start = at;
        // Every field must be followed by a space. With none, indexOf gives -1, at becomes 0 and
        // substring throws.
        at = line.indexOf(' ', start) + 1;
        return line.substring(start, at - 1);
    }
}
