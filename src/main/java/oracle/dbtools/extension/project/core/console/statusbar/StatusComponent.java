/*
 * Renders an animated progress indicator in the console status bar from script runner context
 * properties: STATUSBARSTATUS holds the text, STATUSBARSTYLE picks a block bar or a spinner, and
 * STATUSBARPOSITION holds the current frame. Each update draws one frame and writes the advanced
 * position back, so successive refreshes step the animation. A status of idle shows Idle and
 * resets the position to zero.
 */
package oracle.dbtools.extension.project.core.console.statusbar;

import java.util.stream.Stream;

import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.raptor.console.StatusBarComponent;

import org.jline.utils.AttributedString;

public class StatusComponent implements StatusBarComponent {
    // spinner frames for the gauge style
    private final String[] widget = { "|", "/", "--", "\\", "|" };

    /**
     * Gets the name of the status bar component.
     */
    @Override
    public String getName() {
        return "status";
    }

    /**
     * Gets the description of the environment variable as seen in the help of
     * config -s.
     */
    @Override
    public String getDescription() {
    	  return ProjectMessages.getString("NO_ROOT_FOR_CONFIG"); //$NON-NLS-1$
    }

    /**
     * Updates the current status bar with the component's status.
     */
    @Override
  public void update(StatusBarComponent.Context context) {

    updateLocal(context);

  }
  /**
   * Fills length shaded cells, then turns the first pos into solid blocks; with length 15 and pos
   * 3 it returns a carriage return, 3 solid and 12 shaded cells.
   */
  public String getBar(int length, int pos) {
	    char incomplete='\u2591';
	    char complete='\u2588';
	    StringBuilder builder = new StringBuilder();
	    Stream.generate(() -> incomplete).limit(length).forEach(builder::append);
	    for(int i=0;i<pos;i++) {
	    	builder.replace(i, i+1, String.valueOf(complete));
	    }
	    return "\r"+builder.toString();
  }
  private AttributedString updateBar(StatusBarComponent.Context context) {
	  String message;
	  String status = context.getScriptRunnerContext().getStringProperty("STATUSBARSTATUS","idle");
	  int pos = context.getScriptRunnerContext().getIntegerProperty("STATUSBARPOSITION",0);
	  // Falls back to 15 cells if reading STATUSBARSIZE throws.
	  int size = 15;
	  try {
		  size= context.getScriptRunnerContext().getIntegerProperty("STATUSBARSIZE",15);
	  }catch(Exception e) {}
	  if (status.equalsIgnoreCase("idle")) {
		  message="Idle";
		  pos=0;
	  }else {
		  message = getBar(size,pos)+status;
		  // Position runs from 0 to size inclusive before wrapping, so a 15-cell bar cycles
		  // through 16 frames, from empty to full.
		  if(pos==size)
			  pos=0;
		  else
			  pos++;
	  }
	  context.getScriptRunnerContext().putProperty("STATUSBARPOSITION",pos);
	  return new AttributedString(message);
  }
  private AttributedString updateGuage(StatusBarComponent.Context context) {
	  String message;

	    String status = context.getScriptRunnerContext().getStringProperty("STATUSBARSTATUS","idle");
		  int pos = context.getScriptRunnerContext().getIntegerProperty("STATUSBARPOSITION",0);
		  if (status.equalsIgnoreCase("idle")) {
			  message="Idle";
			  pos=0;
		  }else {
			  message= widget[pos]+status;
			  // The index wraps after 4, the last of the five spinner frames.
			  if(pos==4)
				  pos=0;
			  else
				  pos++;
		  }
		  context.getScriptRunnerContext().putProperty("STATUSBARPOSITION",pos);
		  return new AttributedString(message);

  }
  public void updateLocal(StatusBarComponent.Context context) {
	  AttributedString message;
	    // Any style other than bar, compared ignoring case, draws the spinner, including the guage
	    // default.
	    String style = context.getScriptRunnerContext().getStringProperty("STATUSBARSTYLE","guage");
	    if( style==null)
	    	 message= new AttributedString("null");
	    else
	      if ( style.equalsIgnoreCase("bar"))
	    	 message= updateBar(context);
	      else
		     message= updateGuage(context);
	      
	      context.append(message);


	  }

}
