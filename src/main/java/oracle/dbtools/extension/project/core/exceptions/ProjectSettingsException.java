package oracle.dbtools.extension.project.core.exceptions;

/**
 * Checked exception carrying only a message.
 */
public class ProjectSettingsException extends Exception {
    /**
     * getSettingAsList throws this for a name that is not an ARRAY setting.
     */
    public ProjectSettingsException(String message) {
        super(message);
    }

}
