/*
 * Finds files matching a glob by walking the directory tree under the pattern's fixed prefix and
 * passing each matching path to a handler. Handler errors are swallowed, and logged only in debug
 * mode, so one failing file does not stop the walk. Files that cannot be visited are skipped for
 * the same reason.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import valvadex.lang.H1;
import valvadex.util.StringUtil;

public class FileUtils {
    /**
     * The walk starts from the text before the first '*': a prefix ending in a separator is used
     * as is, otherwise its parent, e.g. "/var/log/app*.log" walks "/var/log"; with no parent the
     * current folder is walked.
     */
    public static void glob(String globPattn, final H1<String> handler) throws IOException {
        // The visited paths are built from the walk root, so a relative pattern matches only under
        // a relative root; e.g. "app*.log" walks "" and sees paths such as "app1.log".
        final PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:" + globPattn);
        String[] pathTokens = StringUtil.split(globPattn, "*");
        // When split yields nothing, the pattern itself is handed to the handler as one path, with
        // no walk.
        if (pathTokens == null || pathTokens.length < 1) {
            try {
                handler.process(globPattn);
            } catch (Exception e) {
                ExceptionUtil.ignore(e);
            }
            return;
        }
        // A pattern without '*' comes back as a single token, so "/var/log/a.log" walks "/var/log"
        // and matches only that file.
        String pathPrefix = pathTokens[0];
        String location = pathPrefix;
        if (!pathPrefix.endsWith(File.separator)) {
            File prefixFile = new File(pathPrefix);
            location = prefixFile.getParent() == null ? "" : prefixFile.getParent();
        }

        // The walk descends into every subdirectory, but the glob decides depth: '*' does not
        // cross a separator, while '**' does.
        Files.walkFileTree(Paths.get(location), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                if (pathMatcher.matches(path)) {
                    try {
                        handler.process(path.toString());
                    } catch (Exception e) {
                        ExceptionUtil.ignore(e);
                    }
                }
                return FileVisitResult.CONTINUE;
            }



            // Unreadable files or directories are skipped, where the default would fail the whole
            // walk with an IOException.
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });
    }

}
