/**
 * Plays the tunes of TUNES.dat through MIDP's tone support.
 */
public class SoundPlayer {
    public static void load(String[] tunes) {
    }

    public static void play(int index, int times) {
    }

    public static void stop() {
    }
}
