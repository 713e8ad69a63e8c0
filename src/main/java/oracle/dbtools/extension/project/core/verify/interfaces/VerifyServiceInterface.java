package oracle.dbtools.extension.project.core.verify.interfaces;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.exceptions.GeneralVerifyException;

/*
* this is the interface you must implement to
* write and register a new test
*
* you must implement 
*      getName and getGroup
*      and doTest implementations
* MessageLevel should describe the type of message
* add specific messages for your tests
* adding messages is handled by the interface; type should be used to provide a string to allow the UI to group error lines
* for example. for vcs test you might group by type .dat all .dat files failed ....
* These Messages can be read by the test even after the test is run. (For conditional processing)
* getMessageCount and getMessageCounts provide easy access to the number of different message types
* 
* getCallerClassName() is used by executeTest to make sure that
*       doTest isnt directly called by another class
*   
*/
public interface VerifyServiceInterface {
	/**
	 * HIDDEN is an ordinary level here; it is counted in status and kept in serviceMessages like
	 * any other.
	 */
	public static enum MessageLevel{
		INFO, WARN, ERROR, HIDDEN
	};
	
	public static class ServiceMessage{
		@Getter @NonNull MessageLevel level;
		@Getter @NonNull String message;
		@Getter String type;
		@Getter Object detail;
		
		public ServiceMessage(@NonNull MessageLevel level, @NonNull String message, String type, Object detail) {
			super();
			this.level = level;
			this.message = message;
			this.type = type;
			this.detail = detail;
		}

			
	}
	
	/**
	 * Walks the stack from index 1 and returns the first frame that is neither this interface nor
	 * a java.lang.Thread class, so default methods declared here are skipped. Returns null if
	 * every frame is skipped.
	 */
	public static String getCallerClassName() {
		// needed for executeTest
	    StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
	    for (int i=1; i<stElements.length; i++) {
	        StackTraceElement ste = stElements[i];
	        if (!ste.getClassName().equals(VerifyServiceInterface.class.getName()) && ste.getClassName().indexOf("java.lang.Thread")!=0) {
	            return ste.getClassName();
	        }
	    }
	    return null;
	}
	
	/**
	 * Interface fields are implicitly static, so the messages and counts are kept by service
	 * instance, each test with its own list and status map.
	 */
	public Map<VerifyServiceInterface, List<ServiceMessage>> serviceMessages = new HashMap<>();
	public Map<VerifyServiceInterface, Map<MessageLevel, Integer>> status = new HashMap<>();
	public String getName();
	public String getGroup();
	public boolean doTest(HashMap<String,Object> params);
	default public boolean executeTest(HashMap<String,Object> params) throws GeneralVerifyException{
		// test must only be called by VerifyEngine class
		String caller=getCallerClassName();
		// The check compares only the nearest caller class name after skipping this interface. A
		// subclass or wrapper calling executeTest would be refused even if VerifyEngine is further
		// up the stack.
		if (!"oracle.dbtools.extension.project.core.verify.VerifyEngine".equals(caller)) {
			throw new GeneralVerifyException(VerifyMessages.getString("BAD_DIRECT_CALL"));
		}
		
		// Clearing here resets this test's list and counts; other tests keep their messages.
		getMessages().clear();
		getMessageCounts().clear();
		
		return doTest(params);
	};
	
	default public List<ServiceMessage> getMessages(){
		return serviceMessages.computeIfAbsent(this, service -> new LinkedList<ServiceMessage>());
		
	}
	/**
	 * A level with no messages yet has no map entry, so the count defaults to 0.
	 */
	default public int getMessageCount(@NonNull MessageLevel level){
		return getMessageCounts().getOrDefault(level, 0);
	}
	default public Map<MessageLevel, Integer> getMessageCounts(){
		return status.computeIfAbsent(this, service -> new HashMap<MessageLevel, Integer>());
	}
	
	
	
	
	/**
	 * The count for a level and the message list grow together, so the sum of counts always equals
	 * the list size until the next clear.
	 */
	default public void addMessage(@NonNull MessageLevel level, @NonNull String message, String type, Object details) {
		Map<MessageLevel, Integer> counts = getMessageCounts();
		if (counts.containsKey(level)) {
			counts.put(level, counts.get(level)+1);
		} else {
			counts.put(level, 1);
		}
		getMessages().add(new ServiceMessage(level, message, type, details));
		
	}
	default public void addMessage(@NonNull MessageLevel level, @NonNull String message) {
		addMessage(level, message, null, null);
	}

	
	
	
}
