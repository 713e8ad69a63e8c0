package oracle.dbtools.extension.project.core.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the default settings tree: a group of children, or a setting with a type, a default
 * value and a pub flag ("N" for a setting a project should not set).
 */
public class Settings {
    public String name;
    public SettingTypes type;
    /**
     * Kept as a string, not a boolean: a setting that is not public carries "N", as the settings
     * tests expect.
     */
    public String pub;
    public Object value;
    /**
     * Starts as an empty list, never null, so a leaf can be walked like a group.
     */
    public List<Settings> children = new ArrayList<>();

    public String getPub() {
        return pub;
    }
}
