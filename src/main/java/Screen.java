/**
 * The state shared by every screen of the game: the screen size, the current state that
 * GameCanvas and BattleCanvas dispatch on, and the values one state hands on to the next.
 */
public final class Screen {

    /**
     * width and height are set by GameMIDlet.initGame before the GameCanvas is built; until then
     * they are 0.
     */
    public static int width;
    public static int height;
    public static int state;
    public static int prevState;
    public static int returnState;
    public static int defaultState;
    public static int subState;
    public static int nextState;
    public static int stateId;
    public static int loadTarget;
    public static int stage;
    public static int gameMode;
    public static int view;
    public static int page;
    public static int timer;
    public static int frameDelay;
    public static int volume;
    public static boolean redraw;
    public static boolean gcRequested;
    public static byte[] savedSettings = new byte[3];
}
