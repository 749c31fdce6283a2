/*
 * Stand-in for the JNLP (Java Web Start) FileSaveService, which no registry serves any more.
 * Instead of asking the user where to save, it writes the stream under the suggested file name
 * into the folder of the path hint, or into the user's home folder when there is no hint.
 */
package javax.jnlp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSaveService {

    public void saveFileDialog(String pathHint, String[] extensions, InputStream stream, String name)
            throws IOException {
        File folder = new File(pathHint != null ? pathHint : System.getProperty("user.home"));
        OutputStream out = new FileOutputStream(new File(folder, name));
        try {
            stream.transferTo(out);
        } finally {
            out.close();
        }
    }
}
