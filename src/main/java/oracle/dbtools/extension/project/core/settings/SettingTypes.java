package oracle.dbtools.extension.project.core.settings;

/**
 * The value types a project setting can have.
 */
public enum SettingTypes {
    /**
     * Enum constants exist once each, so a setting's type can be compared by identity.
     */
    STRING, BOOLEAN, ARRAY
}
