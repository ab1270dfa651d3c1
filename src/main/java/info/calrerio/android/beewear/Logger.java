package info.calrerio.android.beewear;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Logger class. writes to Android Log as well as stores log messages in memory for BeeWear app local-logging.
 * this is singleton for app level
 *
 */
public class Logger {

	/** instance */
	private static Logger instance = new Logger();
	
	/** keeps how many lines on logs */
	private static final int MAX_LOG_LINE = 50000;
	/** log entities (oldest first) */
	private LinkedList<LogItem> logs = new LinkedList<LogItem>();
	
	/**
	 * Singleton 
	 * @return instance
	 */
	public static Logger getInstance() {
		return instance;
	}
	
	/**
	 * The single instance is created eagerly when the class loads. The constructor is protected so
	 * callers go through getInstance.
	 */
	protected Logger() {
		
	}
	
	
	/**
	 * get logs
	 * @return
	 */
	public String[] getLogs() {
		String[] outputs = new String[this.logs.size()];
		for(int i=0; i<this.logs.size(); i++) {
			// get(i) walks the linked list each time, so this loop is quadratic in the number of
			// entries.
			outputs[i] = this.logs.get(i).toString();
		}
		return outputs;
	}
	
	
	/**
	 * error logs which is added by Logger class<br>
	 *  ref. Log.e
	 * @param class_name class name and method name string
	 * @param mes detail string
	 */
	public void log_e(String class_name, String mes) {
		Log.e(class_name, mes); 
		this.logs.add(new LogItem(LOG_TYPE.error, class_name, mes));
		
		// circulate logs
		while(MAX_LOG_LINE <= this.logs.size()) {
			this.logs.removeFirst();
		}
	}
	
	
	/**
	 * debug logs which is added by Logger class<br>
	 *  ref. Log.d
	 * @param class_name class name and method name string
	 * @param mes detail string
	 */
	public void log_d(String class_name, String mes) {
		Log.d(class_name, mes); 
		this.logs.add(new LogItem(LOG_TYPE.debug, class_name, mes));
		
		// circulate logs
		while(MAX_LOG_LINE <= this.logs.size()) {
			this.logs.removeFirst();
		}
	}
	
	
	/**
	 * info logs which is added by Logger class<br>
	 *  ref. Log.i
	 * @param class_name class name and method name string
	 * @param mes detail string
	 */
	public void log_i(String class_name, String mes) {
		Log.i(class_name, mes); 
		this.logs.add(new LogItem(LOG_TYPE.info, class_name, mes));
		
		// circulate logs
		while(MAX_LOG_LINE <= this.logs.size()) {
			this.logs.removeFirst();
		}
	}
	
	
	/**
	 * warning logs which is added by Logger class<br>
	 *  ref. Log.w
	 * @param class_name class name and method name string
	 * @param mes detail string
	 */
	public void log_w(String class_name, String mes) {
		Log.w(class_name, mes); 
		this.logs.add(new LogItem(LOG_TYPE.warning, class_name, mes));
		
		// circulate logs
		while(MAX_LOG_LINE <= this.logs.size()) {
			this.logs.removeFirst();
		}
	}
	
	/**
	 * names of log types. 
	 */
	private enum LOG_TYPE {
		error, warning, info, debug
	}
	
	/**
	 * Store log information as LogItem. text includes class name and detail.
	 */
	private static class LogItem {
		public LOG_TYPE type;
		public String text;
		public long threadId;
		public long time;
		
		LogItem(LOG_TYPE type, String class_name, String text){
			this.type = type;
			// The class name is folded into the text here, so it appears in getLogs output.
			this.text = class_name + " - " + text;
			this.time = System.currentTimeMillis();
			this.threadId = Thread.currentThread().getId();
		}
		
		public String toString() {
			String type_str = "[?]";
			if(this.type == LOG_TYPE.error) {
				type_str = "[E]";
			}else if(this.type == LOG_TYPE.warning) {
				type_str = "[W]";
			}else if(this.type == LOG_TYPE.info) {
				type_str = "[I]";
			}else if(this.type == LOG_TYPE.debug) {
				type_str = "[D]";
			}
			// Only the time of day is kept in the output, so entries from different days cannot be
			// told apart.
			String date = new SimpleDateFormat("HH:mm:ss").format(new Date(this.time));
			// LogViewActivity colours lines by the level letter at index 1, so this prefix format
			// must keep it there.
			return type_str + date + "/" + this.threadId + " " + this.text;
		}
	}
}
