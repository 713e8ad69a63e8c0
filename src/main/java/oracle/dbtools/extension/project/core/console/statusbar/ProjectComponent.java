package oracle.dbtools.extension.project.core.console.statusbar;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.console.statusbar.StatusBarHelp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.jline.utils.AttributedString;

public class ProjectComponent implements StatusBarComponent {
  /**
   * Gets the name of the status bar component.
   */
  @Override
  public String getName() {
    return "project";
  }

  /**
   * Gets the description of the environment variable as seen in the help of
   * config -s.
   */
  @Override
  public String getDescription() {
    return StatusBarHelp.getString(getName());
  }

  /**
   * Updates the current status bar with the component's status.
   */
  @Override
  public void update(StatusBarComponent.Context context) {
	// Settings are reloaded from the current working project root on every update, so the shown
	// value follows a change of project; outside a project there is nothing to load.
	if (ProjectConfig.getCurrentWorkingProjectRoot() != null) {
		ProjectSettings.loadUserSettings(ProjectConfig.getCurrentWorkingProjectRoot().toString());
	}
    ScriptRunnerContext ctx = context.getScriptRunnerContext();
      String currentProjectPath=ProjectSettings.getSettingAsString("project");
   
    String currentProject;
    // The project path is shown only when a working project name is set and non-empty; otherwise
    // the bar reads NONE.
    if((ProjectConfig.getCurrentWorkingProjectName() != null && (!ProjectConfig.getCurrentWorkingProjectName().isEmpty()))){
    	  
    	  currentProject=currentProjectPath;
    }else{
    	currentProject="NONE";
    }
	// The value is stored under the _PROJECT variable first and then read back, so the bar shows
	// exactly what scripts see.
	ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PROJECT.toString(), currentProject);
	String project = ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PROJECT.toString()) ;

    context.append(new AttributedString(project));
  }
}
