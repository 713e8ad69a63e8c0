package oracle.dbtools.extension.project.core.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.extension.project.core.config.ProjectConfig;

public class ProjectFileUtils {

    /**
     * Returns the nearest folder at or above cwd that holds .dbtools/project.config.json, or null
     * when there is none.
     */
    public static Path getCurrentWorkingProjectRoot(String cwd) {
        // Made absolute and normalized first, so getParent climbs through real folders and the
        // loop ends with null above the file system root.
        for (Path dir = Paths.get(cwd).toAbsolutePath().normalize(); dir != null; dir = dir.getParent()) {
            if (Files.isRegularFile(dir.resolve(ProjectConfig.PROJECT_CONFIG_REL_FILE_PATH))) {
                return dir;
            }
        }
        return null;
    }
}
