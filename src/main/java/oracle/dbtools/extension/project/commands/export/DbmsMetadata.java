/*
 * Exports database object DDL into a project's src/database folder tree, using one background
 * worker thread per instance. The constructor picks a connection, applies DBMS_METADATA session
 * transform parameters taken from the project settings, and starts the worker. A caller posts one
 * object at a time through setArgs. The worker polls for that job and fetches the DDL, using its
 * own dictionary queries for contexts, schedules, directories, editions and PL/SQL source, and
 * DBMS_METADATA for everything else. It then rewrites trigger and materialized view text, may skip
 * the object, formats it, appends a snapshot comment, writes the file and clears the job so the
 * next one can be posted.
 */
package oracle.dbtools.extension.project.commands.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.Pair;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class DbmsMetadata {
    /**
     * Setting key. When it is true, transform, getView and getPlsql put schema names into the
     * generated DDL; an unset value counts as false.
     */
    static final String EXPORT_SET_TRANSFORM_EMIT_SCHEMA = "export.setTransform.emitSchema";
	/**
	 * Static counter that gives each instance's worker thread its number.
	 */
	static int cnt = 0; 
	/**
	 * Milliseconds spent in getMetadata, summed over all instances; plsTiming does the same for
	 * getPlsql.
	 */
	static long dbmsMetadataTiming = 0;
	static long plsTiming = 0;
	private final DictionaryViews dictViews;
    /**
     * Setting quit ends the worker loop after its current job; finished turns true once the loop
     * has exited and the connection close has been attempted.
     */
    public boolean quit = false; 
    public boolean finished = false;
	/**
	 * Either a clone owned by this object or the context's current connection; only a clone is
	 * ever closed here.
	 */
	private Connection conn;
	ScriptRunnerContext ctx;
    /**
     * The pending job. A non-null name means a job is waiting or running, and setArgs refuses new
     * work until the worker's finally block clears it.
     */
    private String owner = null ;
    private String type = null;
    private String name = null;
    int instance; 
    Thread metadataThread;
	Export export;
    
    /**
     * Synchronized so the worker thread sees a name posted by setArgs from another thread.
     */
    synchronized String getName() {
        return name;
    }

    public DbmsMetadata(Export export) throws SQLException {
    	this.dictViews = export.dictViews;
    	this.ctx = export.ctx;         
		try {
		    // If cloning fails, the shared current connection is used instead, and it is left open
		    // when the worker stops.
		    conn = ctx.cloneCLIConnection();
		}
		catch (SQLException e) {
			conn = ctx.getCurrentConnection();
		}             
        this.export = export;
        
        Map<String, Object> dbmsMetadataParameters = new HashMap<>();
        // A key such as "export.setTransform.emitSchema" keeps only the part after its last dot,
        // converted to snake case, and becomes a DBMS_METADATA transform parameter.
        HashMap<String, Object> configs = ProjectSettings.getConfigSubMap("export.setTransform"); 
        for (String key: configs.keySet()) {
        	int dotPos = key.lastIndexOf('.');
        	dbmsMetadataParameters.put(ProjectSettings.toSnakeCase(key.substring(dotPos + 1)), configs.get(key));
        }
        // Put after the settings loop, so these two values override any same-named keys read from
        // the settings.
        dbmsMetadataParameters.put("ref_constraints", false);
        dbmsMetadataParameters.put("insert", false);
        // Builds one anonymous block with a SET_TRANSFORM_PARAM call per parameter. A String value
        // is quoted and any other value goes in through toString, e.g. the insert entry gives
        // SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM,'INSERT',false).
        String transform = "begin\n";
        for (String param: dbmsMetadataParameters.keySet()) {
        	Object object = dbmsMetadataParameters.get(param);
        	if ( object instanceof String) {
    			object = "'"+object.toString()+"'";        		
        	}
        	transform += " DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM,'"+param.toUpperCase()+"'," + object + "); \n     ";
        }
        transform += "end;";
    	try (Statement stmt = conn.createStatement()) {
    		stmt.execute(transform);
    	} catch (SQLException e) {
    		// No worker starts, so a cloned connection is closed here.
    		if (conn != ctx.getCurrentConnection())
    			conn.close();
    		throw e;
    	}
        // The worker starts only after the session transforms are set, so every fetch it makes
        // uses them.
        init();
    }
    
    /**
     * Only MATERIALIZED_VIEW and TRIGGER text is changed; every other type is returned as given.
     * Edits are collected in a Substitutions and applied together at the end.
     */
    private String transform(String type, String ddl, String sxml) {
        // remove materalized view & trigger left over " ENABLE" from compilation
        // remove physical properties of materalized views
        if (!"MATERIALIZED_VIEW".equals(type) && !"TRIGGER".equals(type))
            return ddl;
        ParsedSql target = new ParsedSql(ddl);
        final Substitutions replace = new Substitutions(target);
        // Rules match the outermost physical_properties and physical_attributes_clause nodes
        // (those whose parent is not the same kind) and the parent of an alter_trigger node. The
        // delete callback then blanks each match.
        String prg = 
            "physical_properties: [node) physical_properties \n" +
            "       &  ![node^) physical_properties \n" +
            "; \n" +
            "physical_attributes_clause: [node) physical_attributes_clause \n" +
            "       &  ![node^) physical_attributes_clause \n" +
            "; \n" +
            "alter_trigger: [child) alter_trigger \n" +
            "       &  child^= node \n" +
            "; \n" +
            "delete: physical_properties | alter_trigger | physical_attributes_clause \n" +
            "->";
    	try {
			SqlProgram program = new SqlProgram(prg);
	        // Each public method of the anonymous object is named after a program rule and gets
	        // the matched node under "node".
	        program.eval(target, new Object() {
	           public void delete(Parsed target, Map<String, ParseNode> tuple) {
	        	   ParseNode node = tuple.get("node");
	        	   replace.replace(node, "");
	           }	            
	        });
		} catch (ScriptException | IOException e) {
			Report.warning(ctx, e);
		}
        
        final boolean emit_schema = Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA));                
        if ("TRIGGER".equals(type)) {
        	// qualify trigger and table names with the schemas taken from the sxml
        	prg = 
        			"triggerOwner: [node) identifier & [node+1) '.'\n" +
        			"              & [node^) decl_id\n" +
        			"              & [node^^) trigger\n" +
        			"->\n" +
        			"tableOwner: [node^) dml_event_clause & \n" +
        			"            [node-1) 'ON' &  [node) identifier & [node+1) '.'\n" +
        			"->\n" +
					"trigger: [node) decl_id & [node) identifier & \n" +
					"         [node^) trigger\n" +
					"->\n" +
					"table: [node^) dml_event_clause & \n" +
					"      (  [node-1) 'ON' &  [node) identifier & ![node+1) '.'\n" +
					"      )\n" +
					"->\n";
        	try {
				// One-element arrays let the anonymous callbacks hand nodes back. If a rule
				// matches more than once, the last match is kept.
				final ParseNode[] table=new ParseNode[1];
				final ParseNode[] trigger=new ParseNode[1];
				final ParseNode[] tableOwner=new ParseNode[1];
				final ParseNode[] triggerOwner=new ParseNode[1];
				SqlProgram program = new SqlProgram(prg);
		        program.eval(target, new Object() {
		           public void trigger(Parsed target, Map<String, ParseNode> tuple) {
		        	   trigger[0] = tuple.get("node");
		           }
		           public void table(Parsed target, Map<String, ParseNode> tuple) {
		        	   table[0] = tuple.get("node");
		           }		           
		           public void triggerOwner(Parsed target, Map<String, ParseNode> tuple) {
		        	   triggerOwner[0] = tuple.get("node");
		           }
		           public void tableOwner(Parsed target, Map<String, ParseNode> tuple) {
		        	   tableOwner[0] = tuple.get("node");
		           }		           
		        });
		        // The first SCHEMA element in the sxml is taken as the trigger's schema and the
		        // second as the table's. For example, <SCHEMA>A</SCHEMA> ... <SCHEMA>B</SCHEMA>
		        // gives schema1 "A" and schema2 "B". If either element is absent, substring
		        // throws, and the Throwable handler below reports the object.
		        final String key = "<SCHEMA>";
		        int start = sxml.indexOf(key);
		        start += key.length();
		        int end = sxml.indexOf("</SCHEMA>", start);
		        String schema1 = sxml.substring(start, end);
		        start = sxml.indexOf(key, end);
		        start += key.length();
		        end = sxml.indexOf("</SCHEMA>", start);        
		        String schema2 = sxml.substring(start, end);
		        if (trigger[0] != null && emit_schema) {
		        	// Inserts "schema1." at the start offset of the trigger name's first token.
		        	int pos = target.getSrc().get(trigger[0].from).begin;
		        	replace.put(pos, pos,  schema1 + ".");
		        }
		        // An owner already written before the trigger name is replaced only when the
		        // trigger and table schemas differ.
		        if (triggerOwner[0] != null && emit_schema && ! schema1.equals(schema2)) {
		        	replace.replace(triggerOwner[0], schema1);
		        }
		        if (table[0] != null && emit_schema) {
		        	// Inserts "schema2." before the table name that follows ON, in the form where
		        	// no owner prefix precedes it.
		        	int pos = target.getSrc().get(table[0].from).begin;
		        	replace.put(pos, pos,  schema2 + ".");
		        }
		        if (tableOwner[0] != null && emit_schema && ! schema1.equals(schema2)) {
		        	replace.replace(tableOwner[0], schema2);
		        }
			} catch (ScriptException | IOException e) {
				Report.warning(ctx, e);
			}
        	catch(Throwable e) {
        		Report.debug(ctx, ddl);
        		Report.processException(ctx, e, type, name);
        	}        			        	
        }
        // Applies every recorded insertion and deletion to the parsed text in a single pass.
        ddl = replace.transformInput();
        return ddl;
    }
    /**
     * Returns true only for TABLE DDL that contains a usage_clause. If the program fails, a
     * warning is logged and false is returned, so the table is still exported.
     */
    private boolean skip(String type, String ddl) {
        // skip tables whose ddl contains a usage clause
        if ("TABLE".equals(type)) {
            ParsedSql target = new ParsedSql(ddl);
            String prg = 
                    "usage_clauses: [node) usage_clause \n" +
                    "->";
            final boolean[] ret = new boolean[] {false};
            try {
            	SqlProgram program = new SqlProgram(prg);
				program.eval(target, new Object() {
				    public void usage_clauses(Parsed target, Map<String, ParseNode> tuple) {
				        ret[0] = true;
				    }                
				});
                return ret[0];
			} catch (ScriptException | IOException e) {
				Report.warning(ctx, e.getMessage());
			}
        }
        return false;
    }

	static String appendSxmlAndHash(
			String owner, 
    		String objectType, 
			String objectName, 
			String ddl,
			String sxml) throws NoSuchAlgorithmException {
        // The hash covers only the DDL as passed in, before the snapshot comment is appended.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] hash = md.digest(ddl.getBytes());
        String hashString = "";
        for (int i = 0 ; i < hash.length; i++)
          hashString += Integer.toString((hash[i]& 0xff) + 0x100, 16).substring(1);            
        
        // tack on <hash><type><name><owner><sxml> at the end of ddl as a comment:
        ddl += "\n\n\n"; 
        // For example, the result ends with -- sqlcl_snapshot
        // {"hash":"…","type":"VIEW","name":"v1","schemaName":"hr"}. Any sxml is inserted as is, so
        // its quotes must already be escaped, as getMetadata does.
        ddl += "-- sqlcl_snapshot {";
        ddl += "\"hash\":\""+hashString+
                "\",\"type\":\""+objectType+""+
                "\",\"name\":\""+objectName+
                "\",\"schemaName\":\""+owner+"\"";
        if (sxml != null) {
            ddl += ",\"sxml\":\"";
            ddl += sxml;
            ddl += "\"";
        }                
        ddl += "}"; // close comment
        return ddl;
	}
	
	/**
	 * Saves DDL that was produced elsewhere. Each key is lexed as owner, dot, name (tokens 0 and
	 * 2) and lower-cased, so "HR.EMP" gives owner "hr" and name "emp".
	 */
	static void saveObjects(Map<String, String> object2ddl, String type, Export export) throws IOException {
        for (String qualifiedName: object2ddl.keySet()) {
            List<LexerToken> src = Lexer.parse(qualifiedName);
            String owner = src.get(0).content.toLowerCase();
            String name = src.get(2).content.toLowerCase();
            String ddl = object2ddl.get(qualifiedName);
            if (Export.format != null) {
                try {            
                    long t1 = System.currentTimeMillis();                    
                    // If formatting fails, the unformatted DDL is saved.
                    ddl =  Export.format.format(ddl);
                    export.report.formatTiming += (System.currentTimeMillis() - t1);
                }
                catch (Exception e) {
                	// export without formatting
                }
            }
            try {
                ddl = appendSxmlAndHash(owner, type, name, ddl, null);
            } 
            catch (NoSuchAlgorithmException e) {
                // save the ddl without the snapshot comment
            }        
            DbmsMetadata.saveDbObject(export, owner, type, name, ddl);
        }
    }
    
	/**
	 * Writes the DDL to projectPath/src/database/<owner>/<plural of type>/<name>.<ext>. A
	 * REF_CONSTRAINT whose name starts with SYS_C is renamed first.
	 */
	static void saveDbObject(Export export, String owner, String objectType, String objectName, String ddl) throws IOException {    	
    	String newName = objectName;
        if ("REF_CONSTRAINT".equals(objectType)) {
        	if (objectName.startsWith("SYS_C")) {
        		// The table name and the referenced identifiers are joined with dots in match
        		// order. For example, matches "emp" and "dept" give the file name "emp.dept".
        		ParsedSql target = new ParsedSql(ddl);
        		String prg = 
           			 	"table: [node) table ->\n" +
           			 	"references: [node) identifier & [node^) references_clause ->\n";
        		try {
        			final List<String> tmp = new LinkedList<>();
            		SqlProgram program = new SqlProgram(prg);
				    program.eval(target, new Object() {
				       public void table(Parsed target, Map<String, ParseNode> tuple) {
				    	   tmp.add(tuple.get("node").content(target.getSrc()));
				       }
				       public void references(Parsed target, Map<String, ParseNode> tuple) {
				    	   tmp.add(tuple.get("node").content(target.getSrc()));
				       }
				    });
				    newName = "";
				    for (String t: tmp)
				    	newName += t + ".";
				    newName = newName.substring(0,newName.length()-1);
			        String pattern = ",\"name\":\"";
			        // Rewrites the "name" value in the snapshot comment written by
			        // appendSxmlAndHash to the new name in upper case, replacing the text up to
			        // the next quote.
			        int begin = ddl.indexOf(pattern) + pattern.length();
			        int end = ddl.indexOf('"', begin);
			        ddl = ddl.substring(0, begin) + newName.toUpperCase() + ddl.substring(end);        			
				} catch (ScriptException | IOException e) {
					// on failure the generated name is kept
				}
	            
			}
		}
        String path = export.projectPath + "/src"; 
        File f = new File(path);
        if (!f.exists())
            f.mkdirs();
        path = export.projectPath + "/src/database"; 
        f = new File(path);
        if (!f.exists())
            f.mkdirs();        
        // Owner and type folders are lower-cased. A null objectType puts the file directly in the
        // owner folder.
        path = path + File.separator + owner.toLowerCase();
        f = new File(path);
        if (!f.exists())
            f.mkdirs();
        if (objectType != null) {
           path = path + File.separator + ObjectTypes.plural(objectType).toLowerCase();
           f = new File(path);
           if (!f.exists())
               f.mkdirs();
        }
        // createFileWDir deletes any file already at the target path, so createNewFile starts a
        // fresh, empty file.
        f = createFileWDir(path, newName, objectType);
        f.createNewFile();
        FileWriter fw = new FileWriter(f.getAbsoluteFile());
        // Closing the BufferedWriter also closes the wrapped FileWriter.
        try (BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(ddl);
        }
        export.report.incrTypeCnt(objectType);
	}

	/**
	 * Chooses .pks, .pkb, _body.sql or .sql by type. Each "/" in the name adds a subfolder, and
	 * every segment is lower-cased because isCaseSensitive is always false. For example, name
	 * "a/B" with PACKAGE_BODY under path P creates folder P/a and returns P/a/b.pkb, deleting that
	 * file if it exists.
	 */
	private static File createFileWDir(String path, String objectName, String objectType) {
		String ext = ".sql";
		boolean isCaseSensitive = false;
		if ("PACKAGE_SPEC".equals(objectType))
			ext = ".pks";
		if ("PACKAGE_BODY".equals(objectType)) {
			ext = ".pkb";
		}
		if ("TYPE_BODY".equals(objectType)) {
			ext = "_body.sql";
		}
    	StringTokenizer st = new StringTokenizer( objectName, "/", false );
    	File f = null;
    	while( st.hasMoreElements() ){
    	 String token = st.nextToken();
    	 if (isCaseSensitive == false) {
    		 token = token.toLowerCase();
    	 }
		 path = path + '/' + token; 
		 if (!st.hasMoreElements()) {
			 path+=ext;
		 }
	     f = new File(path);
	     if (f.exists() == false) {
		   if (st.hasMoreElements()) {
		     f.mkdirs();
		   }
	     }
	     if (f.exists() == true) {
			   if (!st.hasMoreElements()) {
				   f.delete();
			   }
		     }
         }
     return f;
	}
	
	/**
	 * Returns false while a job is pending. Otherwise it normalizes the type and posts the job,
	 * e.g. "PACKAGE" becomes "PACKAGE_SPEC" and "PACKAGE BODY" becomes "PACKAGE_BODY".
	 */
	public synchronized boolean setArgs(String owner, String type, String name) {
	           if(this.name != null)
	               return false;
	            if ("PACKAGE".equals(type))
	                type="PACKAGE_SPEC";
	            if ("TYPE".equals(type))
	                type="TYPE_SPEC";
	           type=type.replace(' ', '_');
	           this.type = type;
	           this.name = name;
	           this.owner = owner;
            return true;
	}
    
	protected void init() {
		try {
			
			// The instance number only names the thread, e.g. "DbmsMetadata# 0".
			instance = cnt++;
			metadataThread = new Thread("DbmsMetadata# " +instance) {
				public void run() {
					quit = false;
					while (!quit) {
						try {
							try {
								// Polls every 10 ms, and interruptions are ignored. Only quit ends
								// the loop.
								Thread.sleep(10);
							} catch (InterruptedException e) {
							}
							if (DbmsMetadata.this.getName() == null)
								continue;
							Pair<String, String> ddlSxml = null;
							// Contexts, schedules, directories, editions and PL/SQL types are
							// built by this class's own dictionary queries without sxml. Every
							// other type goes through DBMS_METADATA.
							if ("CONTEXT".equals(type)) {
								ddlSxml = new Pair<String,String>(getContext(), null);
							}
							else if ("SCHEDULE".equals(type)) {
								ddlSxml = new Pair<String,String>(getSchedule(), null);
							}
							else if ("DIRECTORY".equals(type)) {
								ddlSxml = new Pair<String,String>(getDirectory(), null);
							}
							else if ("EDITION".equals(type)) {
								ddlSxml = new Pair<String,String>(getEdition(), null);
							}
							// plsql based objects
							else if ("PROCEDURE".equals(type) || "FUNCTION".equals(type) ||
									"PACKAGE_SPEC".equals(type) || "PACKAGE_BODY".equals(type) ||
									"TYPE_SPEC".equals(type) || "TYPE_BODY".equals(type) ||
									"LIBRARY".equals(type)) {
								ddlSxml = new Pair<String,String>(getPlsql(), null);
							}
							else {
								ddlSxml = getMetadata();
								// A null result means a nested table, or a failure that
								// getMetadata has already reported.
								if (ddlSxml == null) {
									// nothing to export
									continue;
								}
							}
							String ddl = ddlSxml.first();
							ddl = transform(type, ddl, ddlSxml.second());
							if (skip(type, ddl)) {
							    Report.verbose(ctx, owner + "." + name + " -- skipped");
							    continue;
							}
							if (Export.format != null) {
								try {            
									long t1 = System.currentTimeMillis();
									ddl =  Export.format.format(ddl);
									export.report.formatTiming += (System.currentTimeMillis() - t1);
								}
								catch (SyntaxError e) {
									if (!ddl.contains("wrapped")) {
										export.report.addFailedFormat(type, name);
									}
								}
								catch (IOException e) {
									Report.error(ctx, owner + "."+ name + ":", e);
								}
							}
						    try {
						        ddl = DbmsMetadata.appendSxmlAndHash(owner, type, name, ddl, ddlSxml.second());
						    } 
						    catch (NoSuchAlgorithmException e) {
						    	Report.warning(ctx,e);
						    	export.report.errors.put(e.getMessage(), e.getMessage());
					            // Without SHA-1, the raw fetched DDL is saved, before transform
					            // and formatting and without a snapshot comment.
					            ddl = ddlSxml.first();
						    }        
							DbmsMetadata.saveDbObject(export, owner, type, name, ddl);
						} catch (IOException e) {
							Report.error(ctx, type, name, e);
						}
						finally {
							// Cleared under the lock that setArgs takes, so a job posted from
							// another thread is never half cleared.
							synchronized (DbmsMetadata.this) {
								// The finally block also runs on the continue after a skipped or
								// empty result, so those jobs free the worker as well.
								name = null;
								type = null;
								owner = null;
							}
						}
					}
					try {
						// Only a connection cloned in the constructor is closed; the shared one
						// stays open.
						if (conn != ctx.getCurrentConnection()) {
							conn.close();
						}
					} catch (SQLException e) {
						Report.warning(ctx, "Failed to close connection");
					}
					finally {
						finished = true;
					}
				}
			};
			metadataThread.start();
		} catch (IllegalThreadStateException e) {
		}
	}

	/**
	 * Uses DBMS_METADATA with binds in (type, name, owner) order for each function. Sxml is not
	 * requested for the listed code-like types. Otherwise the query becomes "select
	 * dbms_metadata.get_ddl(?,?,?), dbms_metadata.get_sxml(?,?,?) from dual" with six binds.
	 */
	private Pair<String,String> getMetadata() {
		String ddl;
		long t1 = System.currentTimeMillis(); 
		
		boolean getSxml = true;
		   if ("PROCEDURE".equals(type) || 
		              "FUNCTION".equals(type) ||
		              "PACKAGE_SPEC".equals(type) || 
		              "PACKAGE_BODY".equals(type) || 
		              "DIRECTORY".equals(type) ||
		              "JAVA_CLASS".equals(type) ||
		              "JAVA_DATA".equals(type) ||
		              "JAVA_SOURCE".equals(type) ||
		              "JAVA_RESOURCE".equals(type) ||
		              "INDEXTYPE".equals(type) ||
		              "LIBRARY".equals(type) ||
		              "OPERATOR".equals(type) ||
		              "REF_CONSTRAINT".equals(type)) {
		       getSxml=false;
		   }
		String qry = 
				"select dbms_metadata.get_ddl(?,?,?)"; 
		String[] binds = new String[] {type, name, owner};
		if (getSxml) {
		  qry +=
				", dbms_metadata.get_sxml(?,?,?)"; 
		  binds = new String[] {type, name, owner, type, name, owner};
		}
		qry +=
		" from dual";
		try (
				PreparedStatement stmt = conn.prepareStatement(qry); 
				ResultSet rs = executeQuery(stmt, binds);) 
		{
			rs.next();
		    ddl = rs.getString(1);
		    String sxml = null;
		    if (getSxml) {
		      sxml = rs.getString(2);
               // Re-lexes the sxml into one line with single spaces between non-operator tokens.
               // It then strips the double spaces left before < and >, escapes double quotes as \"
               // so the snapshot comment stays well formed, and drops an empty annotation list.
               List<LexerToken> src = Lexer.parse(sxml);
               sxml = "";
               LexerToken prior = null;
               for (LexerToken t: src) {
                   String token = t.content;
                   if (t.type != Token.OPERATION) {
                       token += " ";
                   }
                   if (prior != null && prior.type != Token.OPERATION) {
                       token = " " + token;
                   }
                   sxml += token;
                   prior = t;
               }
               sxml = sxml.replace("  >", ">"); 
               sxml = sxml.replace("  <", "<"); 
               sxml = sxml.replace("\"", "\\\"");
               sxml = sxml.replace("<ANNOTATION_LIST></ANNOTATION_LIST>", ""); // drop empty annotation list
               rs.close();
		    }
            return new Pair<String,String>(ddl,sxml);
		} catch (Throwable e) {
			// nested tables are skipped silently
			if ("TABLE".equals(type)) {
				String getNested = 
						"select nested from all_tables \n" +
				        "where owner = ? and table_name = ?";
				getNested = dictViews.translate(getNested);
				try (PreparedStatement stmt1 = conn.prepareStatement(getNested); 
						ResultSet rs1 = executeQuery(stmt1, owner, name);) {
					boolean first = rs1.next();
					if (!first) {
						Report.debug(ctx, "Empty rs: " + getNested);
						return null;
					}
					String nested = rs1.getString("nested");
					if ("YES".equals(nested)) {
					    return null;
					}
				} 
				catch (SQLException e1) {
					// If the nested check itself fails, the original exception is the one
					// reported.
					processException(e,type,name);  
					export.report.errors.put(type, e.getMessage());					
					return null;
				}
			}
			processException(e,type,name);  
			export.report.errors.put(type, e.getMessage());
			return null;
		}
		finally {
			// Runs on every return path, so failed fetches are timed too.
			dbmsMetadataTiming += (System.currentTimeMillis() - t1);
		}
	}
    @Deprecated
	private Pair<String, String> getView() {
        boolean emit_schema = Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA));
		String ret = "create or replace view " + name + "(\n";
		if (emit_schema) {
			ret = "create or replace view " + owner + '.' + name + "(\n";
		}
		String query = 
				"select * from all_tab_columns \n"+
				" where table_name = ? \n"+
				" and owner = ? \n"+
				"	ORDER BY column_id";
		query = dictViews.translate(query);
		try (PreparedStatement stmt = conn.prepareStatement(query); 
				ResultSet rs = executeQuery(stmt, name, owner);)
		{
		    while(rs.next()){
		    	String col = rs.getString("column_name");
		    	ret += col + ",";
		    }
		} catch (Throwable e) {
			processException(e,type,name);
		}
		// Drops the trailing comma left by the column loop.
		ret = ret.substring(0,ret.length()-1);
		ret = ret + ") as \n";
		
		query = 
		   "select * from all_views \n"+
		   " where view_name = ? \n"+
		   " and owner = ? \n";
		query = dictViews.translate(query);
		String[] viewBinds = new String[] {name, owner};
		if ("SYS".equals(owner)) {
			viewBinds = new String[] {name};
			query = 
                "   select\n" +
				"        o.name,\n" +
				"        v.textlength,\n" +
				"        v.text\n" +
				"     from\n" +
				"        sys.\"_CURRENT_EDITION_OBJ\" o,\n" +
				"        sys.view$                  v\n" +
				"    where\n" +
				"            o.obj# = v.obj#\n" +
				"        and o.owner# = 0\n" +
			    "        and o.name = ?\n";
		}
		try (PreparedStatement stmt = conn.prepareStatement(query); 
				ResultSet rs = executeQuery(stmt, viewBinds);) {
	        rs.next();
	        final int len = rs.getInt("textlength");
	        Reader select = rs.getCharacterStream("text");
	        if (select != null) {
	            Report.writeln(ctx, name + ": text_length=" + len);
	            // Reads up to textlength characters from the stream. Without a stream it falls
	            // back to text_vc and reports lengths over 4000.
	            char[] cbuf = new char[len];
	            int read = select.read(cbuf);
	            if (read > 0)
	                ret += new String(cbuf, 0, read);
	            select.close();
	        } else {
	            ret += rs.getString("text_vc");                    
	            if (4000 < len) {
	                error(ctx, name + ": text_length=" + len);
	            }
	        }
	    } catch (Throwable e) {
	    	processException(e, type, name);
		}
		if (!ret.endsWith("\n"))
			ret+="\n";
		return new Pair<String,String>(ret, null);
	}
	
	@SuppressWarnings("null")
	private String getPlsql() {
        boolean emit_schema = Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA));
		long t1 = System.currentTimeMillis();
		String objectType = type;
        if ("PACKAGE_SPEC".equals(objectType))
            objectType = "PACKAGE";
        if ("TYPE_SPEC".equals(objectType))
        	objectType = "TYPE";
        objectType = objectType.replace('_', ' ');
		String ret = "create or replace \n";
		// When the same object has rows from several containers, only those with the highest
		// origin_con_id are kept, in line order.
		String query = "WITH src AS (SELECT ROWNUM,LINE,TEXT,origin_con_id FROM SYS.ALL_SOURCE \n" +
				"	WHERE TYPE = ? \n"
				+ "AND OWNER = ? \n"
				+ "AND NAME = ?)\n"
				+ "	SELECT line,text FROM src, (SELECT max(origin_con_id) max_orig FROM src)  \n"
				+ "	WHERE origin_con_id = max_orig \n"
				+ "	ORDER BY LINE";
		query = dictViews.translate(query);
		try (PreparedStatement stmt = conn.prepareStatement(query); 
				ResultSet rs = executeQuery(stmt, objectType, owner, name);) {
	        while (rs.next()) {
	        	String text = rs.getString("text");
	        	int line = rs.getInt("line");
	        	// Puts the owner before the name on line 1. For a two-word type such as "PACKAGE
	        	// BODY" the name is token 2, otherwise token 1, and only when token 0 matches the
	        	// first word of the type and the name is on that line.
	        	if (emit_schema && line == 1 && !"TRIGGER".equals(type)) {// trigger schemas are added in transform
	        		List<LexerToken> src = Lexer.parse(text);	        		
	        		int i = 1;
	        		String cmpType = objectType; 
	        		int si = cmpType.indexOf(" ");
	        		if (0 < si) {
	        			i = 2;
	        			cmpType = cmpType.substring(0, si);
	        		}
	        		// For example, with owner HR, the line "package body pkg is" has token 0
	        		// "package" matching "PACKAGE" and name token 2 "pkg", giving "package body
	        		// HR.pkg is".
	        		if (i < src.size() && src.get(0).content.equalsIgnoreCase(cmpType))
	        			text = text.substring(0,src.get(i).begin) + owner + "." + text.substring(src.get(i).begin);
	        	}	        	
	        	ret += text;
	        }
		} catch (Throwable e) {
			processException(e,type,name);
		} finally {
		    plsTiming += (System.currentTimeMillis() - t1);
		}
		// Ensures a final newline so the "/" terminator is on its own line.
		if (!ret.endsWith("\n"))
			ret+="\n";
		ret += "/\n";
		return ret;
	}	
	/**
	 * Builds a DBMS_SCHEDULER.create_schedule call that takes its named arguments from
	 * ALL_SCHEDULER_SCHEDULES. Timestamps are written in Timestamp.toString form inside a
	 * timestamp literal.
	 */
	private String getSchedule() {
		String ret = "BEGIN\n" +  
		  "      DBMS_SCHEDULER.create_schedule (\n" + 
		  "         schedule_name => '"+ name +"' \n ";
		String query = 
				"SELECT start_date,  \n" +
				" end_date,  \n" +
                " repeat_interval, \n" +
				" comments \n" +
 				"FROM all_scheduler_schedules \n"+
				"	WHERE OWNER = ? \n" +
				"AND SCHEDULE_NAME = ?\n";
		query = dictViews.translate(query);
		try (PreparedStatement stmt = conn.prepareStatement(query); 
				ResultSet rs = executeQuery(stmt, owner, name);)		{
		    // Each column is written as ",col=>value". SQL NULL is printed as the literal null,
		    // which is also valid in the PL/SQL call; quotes in text values are doubled.
		    while (rs.next()) {
		    	String column = "start_date";
		    	Timestamp tvalue = rs.getTimestamp(column);
		    	String value = null;
		    	if (tvalue != null) {
		    		value = "timestamp '" + tvalue + "'";
		    	}
		    	ret += "," + column + "=>"+ value + "\n";
		    	
		    	column = "end_date";
		    	tvalue = rs.getTimestamp(column);
		    	value = null;
		     	if (tvalue != null) {
		    		value = "timestamp '" + tvalue + "'";
		    	}
		    	ret += "," + column + "=>"+ value + "\n";
		    	
		    	column = "repeat_interval";
		    	value = rs.getString(column);
		    	if (value != null) {
		    		value = "'" + value.replace("'", "''") + "'";
		    	}
		    	ret += "," + column + "=>"+ value + "\n";
		    	
		    	column = "comments";
		    	value = rs.getString(column);
		    	if (value != null) {
		    		value = "'" + value.replace("'", "''") + "'";
		    	}
		    	ret += "," + column + "=>"+ value + "\n";

		    }
		} catch (Throwable e) {
			processException(e,type,name);
		}
		ret += ");\n" + 
		      "    END;\n"+
			  "/\n";
		return ret;
	}
	/**
	 * Fills $type, $schema and $package from the first DBA_CONTEXT row for the namespace; each
	 * placeholder is replaced by that column's value.
	 */
	String getContext(){
		String query = "select * from dba_context where namespace = ?";

		String template =
				  "create or replace context " + name + " using $schema.$package $type;";
		return makeDDL(template, query, new String[] {"type", "schema", "package"}, new String[] {name});
	}

	/**
	 * Fills $directory_path from ALL_DIRECTORIES, binding owner and then name.
	 */
	String getDirectory() {
		String query = "select * from all_directories "+
				" where owner = ?"+
				"  and directory_name = ?"; 

		String template =
				"create or replace directory "+name+" as '$directory_path';";
		return makeDDL(template, query, new String[] { "directory_path"}, new String[] {owner, name});
	}
	String getEdition(){
		// The query alias supplies the whole "AS CHILD OF <parent>" clause for
		// $asChildOf_ParentName.
		String query = "select 'AS CHILD OF '|| parent_edition_name asChildOf_ParentName "+
                		" from all_editions "+
                		" where edition_name = ?";
		String template = 
				"create edition "+ name + " $asChildOf_ParentName;";
		return makeDDL(template, query, new String[] {"asChildOf_ParentName"}, new String[] {name});
	}
	
	String makeDDL(String template, String query, String[] columns) {
		return makeDDL(template, query, columns, new String[0]);
	}

	private static ResultSet executeQuery(PreparedStatement stmt, String... binds) throws SQLException {
		// Binds every value as a string, in order, to positions 1, 2 and so on.
		for (int i = 0; i < binds.length; i++)
			stmt.setString(i + 1, binds[i]);
		return stmt.executeQuery();
	}

	/**
	 * Only the first row is read. If there is no row or any other failure, the error is reported
	 * and the whole export is cancelled, unlike the other fetchers, and the template comes back
	 * with its placeholders still in place.
	 */
	private String makeDDL(String template, String query, String[] columns, String[] binds) {
		query = dictViews.translate(query);
		try (PreparedStatement stmt = conn.prepareStatement(query); 
				ResultSet rs = executeQuery(stmt, binds);){
			rs.next();	
			for (String col: columns)
				template = editTemplate(template, col, rs);
		} catch (Throwable e) {
			processException(e,type,name);
			export.cancelExport();	
	    }	             
		return template;
	}	
	
	/**
	 * Replaces every occurrence of "$" plus the column name with the column value, using an empty
	 * string for SQL NULL.
	 */
	private static String editTemplate(String template, String pattern, ResultSet rs) throws SQLException {
		String tmp = rs.getString(pattern);
		if (tmp == null)
			tmp = "";
		template = template.replace("$"+pattern, tmp);
		return template;
	}
	void processException(Throwable t, String otype, String oname) {
		// Reports the failure and records its message under the object type in the export report's
		// errors.
		Report.processException(ctx, t,otype, oname);
		export.report.errors.put(otype, t.getMessage());
	}
	void error(ScriptRunnerContext ctx, String msg) {
		Report.error(ctx, msg);
	}
	
}
