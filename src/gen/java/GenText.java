import java.io.File;
import java.io.IOException;

public class GenText {
    public static void write(File data, File out) throws IOException {
    }
}
