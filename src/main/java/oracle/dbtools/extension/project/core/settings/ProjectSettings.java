package oracle.dbtools.extension.project.core.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Project settings: the defaults, types and pub flags of projectDefaultSettings.json, overridden by
 * the values the project sets in .dbtools/project.config.json (a flat object keyed by dotted
 * setting name). The project's file is read again on each lookup, so a change of working folder or
 * of the file shows at once.
 */
public class ProjectSettings {

    /**
     * A LinkedHashMap keeps the order of the defaults file, with each parent before its children.
     * Keys are dotted paths such as export.apex.
     */
    private static final Map<String, Settings> systemConfigMap = new LinkedHashMap<>();
    /**
     * volatile because each lookup replaces the whole map instead of editing it.
     */
    private static volatile Map<String, Object> userConfigMap = new HashMap<>();

    static {
        // A missing or unreadable defaults resource fails class initialisation, and every later
        // settings call then fails.
        try (InputStream in = ProjectSettings.class.getClassLoader().getResourceAsStream(ProjectConfig.PROJECT_DEFAULT_SETTINGS)) {
            Settings root = new Settings();
            // The root node itself is never stored in the map, and top-level settings get no
            // prefix.
            addChildren(root, "", new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void addChildren(Settings parent, String prefix, JSONArray children) {
        for (int i = 0; i < children.length(); i++) {
            JSONObject json = children.getJSONObject(i);
            Settings setting = new Settings();
            setting.name = json.getString("name");
            // pub defaults to Y when it is absent.
            setting.pub = json.optString("pub", "Y");
            // type must name a SettingTypes constant exactly, or valueOf throws. Nodes without a
            // type are left out of getConfigSubMap.
            setting.type = json.has("type") ? SettingTypes.valueOf(json.getString("type")) : null;
            Object value = json.opt("default");
            // Array defaults become Lists and JSON null becomes null, the same forms that toMap
            // gives for the project's values.
            setting.value = value instanceof JSONArray ? ((JSONArray) value).toList() : JSONObject.NULL.equals(value) ? null : value;
            parent.children.add(setting);
            systemConfigMap.put(prefix + setting.name, setting);
            if (json.has("children")) {
                // A child is stored under its parent's dotted name: child apex of export becomes
                // export.apex.
                addChildren(setting, prefix + setting.name + ".", json.getJSONArray("children"));
            }
        }
    }

    /**
     * Reads the settings the project at projectRoot sets; none when it has no config file.
     */
    public static void loadUserSettings(String projectRoot) {
        Path file = Paths.get(projectRoot, ProjectConfig.PROJECT_CONFIG_REL_FILE_PATH);
        try {
            // Only an IOException falls back to no settings. Malformed JSON throws JSONException
            // to the caller.
            userConfigMap = new JSONObject(Files.readString(file)).toMap();
        } catch (IOException e) {
            userConfigMap = new HashMap<>();
        }
    }

    /**
     * The settings the current project sets, by dotted name; empty outside a project.
     */
    public static Map<String, Object> getUserConfigMap() {
        Path root = ProjectConfig.getCurrentWorkingProjectRoot();
        if (root == null) {
            // Outside a project, only the defaults apply.
            userConfigMap = new HashMap<>();
        } else {
            loadUserSettings(root.toString());
        }
        return userConfigMap;
    }

    public static Map<String, Settings> getSystemConfigMap() {
        return systemConfigMap;
    }

    private static Object resolve(Map<String, Object> user, String name) {
        // The check uses containsKey, so a key the project sets to null overrides the default with
        // null.
        if (user.containsKey(name)) {
            return user.get(name);
        }
        Settings setting = systemConfigMap.get(name);
        return setting == null ? null : setting.value;
    }

    public static String getSettingAsString(String name) {
        Object value = resolve(getUserConfigMap(), name);
        return value == null ? null : value.toString();
    }

    public static Boolean getSettingAsBoolean(String name) {
        Object value = resolve(getUserConfigMap(), name);
        // Non-Boolean values are parsed from their text. Only "true", in any case, gives TRUE, so
        // 1 or "yes" gives FALSE.
        return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public static List<String> getSettingAsList(String name) throws ProjectNotIdentifiedException, ProjectSettingsException {
        // The result is not used; only a thrown exception stops the lookup.
        ProjectConfig.isNotProjectFolder();
        Settings setting = systemConfigMap.get(name);
        if (setting == null || setting.type != SettingTypes.ARRAY) {
            throw new ProjectSettingsException(ProjectMessages.format("NOT_LIST_SETTING", name));
        }
        List<String> list = new ArrayList<>();
        Object value = resolve(getUserConfigMap(), name);
        // A value that is not a collection, such as a single string, gives an empty list. Null
        // items become "null".
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    /**
     * The node of the default settings tree at a dotted path, such as export.apex.
     */
    public static Settings getSettingsNode(String path) {
        return systemConfigMap.get(path);
    }

    /**
     * The value of every setting below prefix, keyed by its full dotted name; unset ones are left
     * out.
     */
    public static HashMap<String, Object> getConfigSubMap(String prefix) {
        Map<String, Object> user = getUserConfigMap();
        HashMap<String, Object> sub = new HashMap<>();
        for (Map.Entry<String, Settings> entry : systemConfigMap.entrySet()) {
            Object value = resolve(user, entry.getKey());
            // The dot is required, so prefix export matches export.apex but not exporter. Group
            // nodes and null values are skipped.
            if (entry.getKey().startsWith(prefix + ".") && entry.getValue().type != null && value != null) {
                sub.put(entry.getKey(), value);
            }
        }
        return sub;
    }

    /**
     * Turns a camel case name into lower case words joined by underscores: emitSchema gives
     * emit_schema.
     */
    public static String toSnakeCase(String name) {
        // A split happens only where a capital follows a lower-case letter or digit: emitSchema
        // gives emit_schema, but HTMLBody gives htmlbody.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
