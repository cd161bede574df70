package com.solvavo.middleware.timer;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * Scheduler class which invokes the timer implementations with a given time period.
 * 
 *
 */
public class KonyTimerScheduler {
	
	private Logger logger = Logger.getLogger(KonyTimerScheduler.class);
	
	private Map<String, KonyTimerBean> timerBeanMap = new HashMap<String, KonyTimerBean>();
	
	private static KonyTimerScheduler konyTimerScheduler;
	
	private KonyTimerScheduler(){}
	
	/**
	 * Lazy init with no synchronization, so concurrent first calls can create two schedulers with
	 * separate timer maps.
	 */
	public static KonyTimerScheduler getInstance(){
		if(konyTimerScheduler == null){
			konyTimerScheduler = new KonyTimerScheduler();
		}
		return konyTimerScheduler;
	}
		
	/**
	 * Stops the timer with the given name and cancels the task.
	 * @param timerName
	 */
	public void stopTimer(String timerName){
		// An unknown name gives null here, and the next line then throws NullPointerException.
		KonyTimerBean timerBean = timerBeanMap.get(timerName);
		// Cancel the Timer and release the resources.
		if(timerBean.getTimer() != null){
			timerBean.getTimer().cancel();
			timerBean.getTimer().purge();
		}
		if(timerBean.getTimerTask() != null){
			timerBean.getTimerTask().cancel();
		}
	}
	
	/**
	 * Schedules the timer task with the passed timer name and task
	 * @param timerName
	 * @param konyBasicTimer
	 */
	public void scheduleTimer(String timerName, AbstractKonyTimer  konyBasicTimer){
		
    	//Create the Timer object and schedule
    	Timer timer = new Timer();
    	// Each scheduled task gets its own Timer and thread. Scheduling the same name again
    	// replaces the map entry but leaves the earlier Timer running.
    	KonyTimerBean timerBean = new KonyTimerBean(timer, konyBasicTimer);
    	konyBasicTimer.setTimerTaskName(timerName);
    	//Schedule a Timer Job.The time delay will sleep the timer thread for (ms) 
        timer.schedule(konyBasicTimer, konyBasicTimer.getTimerProperties().getDelay(), konyBasicTimer.getTimerProperties().getTimePeriod());
        logger.debug("Started the Scheduler " + timerName);
        timerBeanMap.put(timerName, timerBean);
		
	}
	
	/**
	 * Converts string to the date.
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	public static Timestamp convertStringToDate(String date) throws ParseException {
		// A new SimpleDateFormat per call because the class is not thread-safe. Whole seconds
		// only, so 12:00:00.750 is written as 12:00:00 and read back as 12:00:00.000.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return new  Timestamp(dateFormat.parse(date).getTime());
	}
	
	/**
	 * Converts date time to string.
	 * @param lastReloadedTime
	 * @return
	 */
	public static String convertDateToString(Timestamp lastReloadedTime) {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(new Date(lastReloadedTime.getTime()));
	}		

}
