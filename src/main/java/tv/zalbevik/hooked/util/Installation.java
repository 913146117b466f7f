package tv.zalbevik.hooked.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * An id for this installation of the app: a random UUID written to a file the first time it is
 * asked for. The file's time is the installation date.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String id;

    public static synchronized String id(Context context) {
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    try (FileOutputStream out = new FileOutputStream(installation)) {
                        out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        installation.delete();
                        throw e;
                    }
                }
                RandomAccessFile file = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                file.close();
                id = new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return id;
    }

    /** The day the id was made, as yyyy-MM-dd. */
    public static String getInstallationDate(Context context) {
        id(context);
        long made = new File(context.getFilesDir(), INSTALLATION).lastModified();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(made));
    }
}
