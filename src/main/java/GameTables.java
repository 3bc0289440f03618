/** The game's data tables, among them the team data that Options and MatchRenderer read. */
final class GameTables {
    public static void init() { }
}
