// Stand-in for the platform's file service (kd.bos.fileservice), not rebuilt: files are kept in the folder target/export on this machine and a file's download link is its path there.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class FileService {

    private static final Path FOLDER = Paths.get("target", "export");

    private FileService() {
    }

    /**
     * Stores the content under a new name made from {@code fileName} (a unique part is put
     * before its extension) and returns the link to download it: the stored file's path.
     */
    public static String upload(String fileName, InputStream content) {
        int dot = fileName.lastIndexOf('.');
        try {
            Files.createDirectories(FOLDER);
            Path file = Files.createTempFile(FOLDER, (dot < 0 ? fileName : fileName.substring(0, dot)) + "_",
                    dot < 0 ? "" : fileName.substring(dot));
            Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
