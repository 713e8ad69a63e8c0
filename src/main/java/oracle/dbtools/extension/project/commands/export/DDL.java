/*
 * Runs a dictionary query returning owner, name and ddl columns and gathers the DDL text under
 * each OWNER.NAME. The query is first narrowed by the export's filters and rewritten by its
 * dictionary views. Rows are then read while a spinner runs, and an interrupted runner cancels the
 * whole export.
 */
package oracle.dbtools.extension.project.commands.export;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.SpinningWheel;

public class DDL {
	String query;
	Export export;
	ScriptRunnerContext ctx;
	
	public DDL(String query,Export export) {
		this.query = query;
		this.export = export;
		this.ctx = export.ctx;
	}
	
	/**
	 * A non-null ret lets several calls add to one map, while null starts a new one. A non-null
	 * tables keeps only the OWNER.NAME keys it contains. The method returns null when interrupted.
	 */
	public  Map<String,String> generate(String type, Map<String,String> ret,Set<String> tables) throws Exception {
       	if (ret == null) {
       	  ret = new HashMap<String,String >();
       	} 
       	// When no runner is stored in the context this is null, and interruption is then never
       	// checked.
       	ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");	
        query = Filters.apply(query,export.filters);
        query = export.dictViews.translate(query);
        Report.debug(ctx,"\n"+query);
        long t1 = System.currentTimeMillis();
        SpinningWheel.start(ctx);
        boolean firstRow = true;
        try {	
	        try (Statement stmt = ctx.getCurrentConnection().createStatement();
	        	 ResultSet rs = stmt.executeQuery(query);) {
	           while (rs.next()) {
	           	if (sqlcl != null && sqlcl.getInterrupted()) {
					export.cancelExport();
					return null;
				}
	        	// The header prints once, and only when type is given, before the first row, even
	        	// if that row is then skipped by the tables filter.
	        	if (firstRow) {
	        		if (type != null) {
	        		   Report.writeln(ctx,"*** "+ObjectTypes.plural(type).toUpperCase()+" ***");
	        		}
	        		firstRow = false;
	        	}
	        	String owner = rs.getString("owner");
	        	String name = rs.getString("name");
	        	String qualifiedName = owner+"."+name;
	        	if (tables != null && !tables.contains(qualifiedName)) {
	        		continue;
	        	}
	        	String ddl = rs.getString("ddl");
	        	if (type != null) {
                   Report.verbose(ctx,qualifiedName);	        	  
	        	}
	        	// Rows for the same object are concatenated, each followed by a newline; two rows
	        	// give "ddl1\nddl2\n".
	        	String tmp = ret.get(qualifiedName);
	        	if (tmp == null) {
	        		tmp = "";
	        	}
	           	tmp = tmp+ddl+"\n";	
	           	ret.put(qualifiedName, tmp);
	           }
	        }
	        return ret;
	    } finally {
	      
	      // Integer division truncates to whole seconds, so 1999 ms reports 1s.
	      Report.debug(ctx,"Elapsed = "+(System.currentTimeMillis()-t1)/1000+"s");
	    }		
	} 

}
