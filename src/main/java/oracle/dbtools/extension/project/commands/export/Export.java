/*
 * Runs an export in phases that share this instance's fields. run loads the filters and works out
 * the schemas, then exportObjects streams the object list and feeds each non-sequence object
 * through handOut to a small pool of DbmsMetadata workers. After the workers stop, the sequences
 * are written in one batch, and exportApplications writes each application's files. The workers
 * are built with this instance, and report gathers the counts that run prints at the end.
 * cancelExport stops the loops between objects.
 */
package oracle.dbtools.extension.project.commands.export;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.app.Format;
import oracle.dbtools.extension.apex.core.APEXExport;
import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * project export: writes each object of the project's schemas (the schemas setting, else the
 * connected user) that the filters let through to src/database/&lt;owner&gt;/&lt;plural type&gt;, and
 * each of their applications to src/database/&lt;owner&gt;/apex_apps/f&lt;id&gt;/readable.
 */
public class Export implements CommandInterface {
	/**
	 * run sets this status to Exporting, and its finally block always sets it back to idle.
	 */
	static final String STATUS_PROPERTY = "STATUSBARSTATUS";
	static final int WORKERS = 2;
	/**
	 * This query has no owner condition of its own, and DDL gets it together with the owner.name
	 * keys that exportObjects collects.
	 */
	static final String SEQUENCES_QUERY = "select owner, object_name name, dbms_metadata.get_ddl(object_type, object_name, owner) ddl\n"
			+ " from all_objects where object_type = 'SEQUENCE'";

	/** The formatter applied to each object's DDL; none is set, so DDL is written as it comes. */
	static Format format;

	ScriptRunnerContext ctx;
	DictionaryViews dictViews = new DictionaryViews();
	List<String> filters = new ArrayList<>();
	String projectPath;
	Report report = new Report();
	/**
	 * The field is volatile, so a cancel set from another thread is seen by the loops in
	 * exportObjects, handOut and exportApplications.
	 */
	private volatile boolean cancelled;

	/** Stops handing out objects. */
	public void cancelExport() {
		cancelled = true;
	}

	@Override
	public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
		this.ctx = ctx;
		try {
			ProjectConfig.setupDebugVerbose(parsedCommand);
			projectPath = ProjectUtils.getProjectRootFolder().toString();
			// Queries use this connection, not the conn argument. With no connection the export
			// ends at once, though finally still sets the status to idle.
			Connection connection = ProjectUtils.getConnection(ctx);
			if (connection == null) {
				return;
			}
			ctx.putProperty(STATUS_PROPERTY, "Exporting");
			// Filters must be loaded before exportObjects builds its query, because the query
			// appends them.
			loadFilters();
			List<String> schemas = new ArrayList<>();
			for (String schema : ProjectSettings.getSettingAsList("schemas")) {
				schemas.add(schema.toUpperCase());
			}
			// When the schemas setting is missing or empty, the connected user's own schema is
			// used.
			if (schemas.isEmpty()) {
				schemas.add(connection.getMetaData().getUserName());
			}
			exportObjects(connection, schemas);
			for (String schema : schemas) {
				exportApplications(connection, schema);
			}
			report.print(ctx);
		} catch (Exception e) {
			GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		} finally {
			ctx.putProperty(STATUS_PROPERTY, "idle");
		}
	}

	/** The fixed internal filters, then those of the project's .dbtools/filters/*.filters files. */
	private void loadFilters() throws IOException {
		// The internal filters come first, but the filters are joined with and, so their order
		// does not change which objects pass.
		try (InputStream in = Export.class.getClassLoader().getResourceAsStream(ProjectConfig.INTERNAL_FILTERS_RESOURCE_PATH)) {
			filters.addAll(Filters.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		File[] files = Paths.get(projectPath, ProjectConfig.PROJECT_CONFIG_FOLDER_NAME, ProjectConfig.FILTERS_FOLDER_NAME)
				.toFile().listFiles((dir, name) -> name.endsWith(".filters"));
		// listFiles gives null when the filters folder is missing, and that counts as no files.
		for (File file : files == null ? new File[0] : files) {
			filters.addAll(Filters.parse(Files.readString(file.toPath())));
		}
	}

	/**
	 * Lists the objects and the foreign keys (REF_CONSTRAINT, since table DDL leaves them out) of
	 * the schemas. Sequences go through one DDL query; every other object goes to the first free
	 * DbmsMetadata worker, and the workers are stopped once all are idle.
	 */
	private void exportObjects(Connection conn, List<String> schemas) throws Exception {
		// There is one placeholder per schema, so two schemas give owner in (?, ?). Filters are
		// appended after this where clause, so they see only the owner, object_type and
		// object_name columns of the union.
		String query = "select owner, object_type, object_name from (select owner, object_type, object_name from all_objects\n"
				+ " union all select owner, 'REF_CONSTRAINT', constraint_name from all_constraints where constraint_type = 'R')\n where owner in ("
				+ String.join(", ", Collections.nCopies(schemas.size(), "?")) + ")";
		query = dictViews.translate(Filters.apply(query, filters));
		Report.debug(ctx, query);
		Set<String> sequences = new HashSet<>();
		List<DbmsMetadata> workers = new ArrayList<>();
		try {
			for (int i = 0; i < WORKERS; i++) {
				workers.add(new DbmsMetadata(this));
			}
			try (PreparedStatement stmt = conn.prepareStatement(query)) {
				for (int i = 0; i < schemas.size(); i++) {
					stmt.setString(i + 1, schemas.get(i));
				}
				try (ResultSet rs = stmt.executeQuery()) {
					// A cancel stops the reading of rows, but the wait below still lets objects
					// already handed out finish.
					while (rs.next() && !cancelled) {
						String owner = rs.getString("owner");
						String type = rs.getString("object_type");
						String name = rs.getString("object_name");
						// Sequences are only collected here and are written in one batch after the
						// workers stop.
						if ("SEQUENCE".equals(type)) {
							sequences.add(owner + "." + name);
							continue;
						}
						Report.verbose(ctx, type + " " + owner + "." + name);
						handOut(workers, owner, type, name);
					}
				}
			}
			// A worker whose getName is null holds no object, so this loop waits until every
			// object handed out is done.
			while (workers.stream().anyMatch(worker -> worker.getName() != null)) {
				Thread.sleep(10);
			}
		} finally {
			// This runs even on failure: each worker is told to quit and is polled until its
			// finished flag is set.
			for (DbmsMetadata worker : workers) {
				while (!worker.finished) {
					worker.quit = true;
					Thread.sleep(10);
				}
			}
		}
		// This is skipped after a cancel, and a null map from DDL means nothing is saved.
		if (!sequences.isEmpty() && !cancelled) {
			Map<String, String> ddl = new DDL(SEQUENCES_QUERY, this).generate("SEQUENCE", null, sequences);
			if (ddl != null) {
				DbmsMetadata.saveObjects(ddl, "SEQUENCE", this);
			}
		}
	}

	private void handOut(List<DbmsMetadata> workers, String owner, String type, String name) throws InterruptedException {
		// Offers the object to each worker in turn and retries every 5 ms until setArgs accepts
		// it. After a cancel the object is dropped.
		while (!cancelled) {
			for (DbmsMetadata worker : workers) {
				if (worker.setArgs(owner, type, name)) {
					return;
				}
			}
			Thread.sleep(5);
		}
	}

	private void exportApplications(Connection conn, String schema) throws Exception {
		try (PreparedStatement stmt = conn.prepareStatement("select application_id from apex_applications where owner = ?")) {
			stmt.setString(1, schema);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next() && !cancelled) {
					String id = String.valueOf(rs.getLong(1));
					Report.verbose(ctx, "APEX_APPLICATION " + schema + "." + id);
					LinkedHashMap<String, APEXExport.RowDetails> results = ApexExportWrapper.ExportApplication(id, ctx);
					// For schema HR and application 100, the folder ends in hr, the APEX folder
					// name, f100 and readable.
					Path dir = Paths.get(projectPath, ProjectConfig.SOURCE_FOLDER_NAME, ProjectConfig.DATABASE_FOLDER_NAME,
							schema.toLowerCase(), ProjectConfig.APEX_FOLDER_NAME, "f" + id, "readable");
					for (Map.Entry<String, APEXExport.RowDetails> result : results.entrySet()) {
						// Each key is resolved against that folder, and the file's own parent is
						// created, whatever depth the key gives.
						Path file = dir.resolve(result.getKey());
						Files.createDirectories(file.getParent());
						Files.writeString(file, result.getValue().getContents());
					}
					// Counted once per application, not once per file.
					report.incrTypeCnt("APEX_APPLICATION");
				}
			}
		}
	}
}
