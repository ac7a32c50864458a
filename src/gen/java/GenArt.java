import java.io.File;
import java.io.IOException;

public class GenArt {
    public static void write(File data, File out) throws IOException {
    }
}
