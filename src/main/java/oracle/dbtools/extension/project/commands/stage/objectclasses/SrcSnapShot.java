package oracle.dbtools.extension.project.commands.stage.objectclasses;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lombok.Getter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "-- sqlcl_snapshot {...}" line that export writes at the end of each source file.
 */
@Getter
public class SrcSnapShot {
	static final String SNAPSHOT_PREFIX = "-- sqlcl_snapshot ";

	private final String hash;
	private final String type;
	private final String name;
	private final String schemaName;

	private SrcSnapShot(JSONObject json) {
		// optString with a null default leaves absent keys null rather than empty strings.
		hash = json.optString("hash", null);
		type = json.optString("type", null);
		name = json.optString("name", null);
		schemaName = json.optString("schemaName", null);
	}

	/**
	 * Reads the snapshot of a file, or null when the file has no snapshot line.
	 */
	public static SrcSnapShot loadSnapShot(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath())) {
			// The prefix, including its trailing space, must start the line. The first matching
			// line wins.
			if (line.startsWith(SNAPSHOT_PREFIX)) {
				try {
					return new SrcSnapShot(new JSONObject(line.substring(SNAPSHOT_PREFIX.length())));
				} catch (JSONException e) {
					// Malformed JSON is rethrown as an IOException that names the file and keeps
					// the cause.
					throw new IOException(file + ": " + e.getMessage(), e);
				}
			}
		}
		return null;
	}
}
