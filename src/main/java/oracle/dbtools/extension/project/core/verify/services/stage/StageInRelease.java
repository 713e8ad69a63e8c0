/*
 * Checks that the release changelog includes the current stage changelog and, unless stage
 * isolation is on, the next code changelog, using a StageUtils built from the current project root
 * and context. Failures are recorded as ERROR messages, and any exception becomes one as well.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.nio.file.Path;
import java.util.HashMap;

import oracle.dbtools.extension.project.commands.stage.utils.StageUtils;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

public class StageInRelease implements VerifyServiceInterface {
	/**
	 * Set on each doTest run; codeClog is assigned only when stage isolation is off.
	 */
	Path	codeClog	;
	Path	stageClog	;
	String	releaseCl	;


	@Override
	public String getName() {
		return "StageInRelease";
	}

	@Override
	public String getGroup() {
		return "Stage";
	}

	@Override
	public boolean doTest(HashMap<String, Object> params) {
		StageUtils				stageUtils;
        try {
            stageUtils = new StageUtils(ProjectConfig.getCurrentWorkingProjectRoot(), ProjectConfig.getCurrentContext());
            boolean ret=true;
            stageUtils.getStageRoot();
            stageClog = stageUtils.getStageChangeLog();
            // With stage isolation on, there is no code changelog to look up or check.
            if (!stageUtils.isStageIsolation()) {
                codeClog=stageUtils.getNextCodeChangeLog();
            }
       
            // releaseCl is held as text, so the code changelog check below is a plain substring
            // match on its file name.
            releaseCl = stageUtils.getRelCLog();
            // The stage changelog is named by its branch folder and file name, as every branch's
            // stage changelog has the same file name.
            if (StageUtils.namesFile(releaseCl, stageClog.getParent().getFileName() + "/" + stageClog.getFileName())) {
            	// Reached only when the stage changelog is found, so a missing stage changelog
            	// yields a single error.
            	if (!stageUtils.isStageIsolation()) {
            		
	                if (!releaseCl.contains(codeClog.getFileName().toString())) {
	                	addMessage(MessageLevel.ERROR, "The softObject changelog was not found in the release chagnelog.");
	        			ret=false;
	                }
            	}

            } else {
            	addMessage(MessageLevel.ERROR, "The stage changelog was not found in the release changelog.");
            	ret=false;
            }
            return ret;
        } catch (Exception e) {
                // The exception goes in as the message detail, with type "exception" for grouping.
                addMessage(MessageLevel.ERROR, e.getMessage(), "exception", e);
                return false;
        }
	}


}
