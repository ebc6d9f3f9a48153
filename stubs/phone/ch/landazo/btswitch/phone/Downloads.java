package ch.landazo.btswitch.phone;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a file that arrives in the phone's Downloads folder (from a browser or a mail), played by the start console.
 * Command: {@code download <file name> [text]} writes the text (or nothing) as that file.
 */
class Downloads implements ConsolePart {
    @Override
    public Boolean command(StartConsole console, String name, String arg) throws Exception {
        if (!name.equals("download")) {
            return null;
        }
        String[] words = arg.split("\\s+", 2);
        if (words[0].isEmpty()) {
            return console.error("download takes a file name and a text");
        }
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        File file = new File(folder, words[0]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((words.length > 1 ? words[1] : "").getBytes(StandardCharsets.UTF_8));
        }
        console.out.println("downloaded " + file.getName() + " (" + file.length() + " bytes) into " + folder);
        return false;
    }
}
