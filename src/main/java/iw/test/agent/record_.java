package iw.test.agent;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public final class record_
{
	/** The processor responsible for recording service invocations and their outputs. */
	private static InvokeChainProcessor processor = null;
	
	/** Whether the processor is enabled. */
	private static boolean enabled = false;
	
	/** Services currently configured to be recorded.  */
	static Map /* of String, String[] */ recordedStubs = new ConcurrentHashMap();

	/** Name of the current recording of each recorded service, used to place the data of its stubs. */
	static Map /* of String, String */ stubParents = new Hashtable();
	
	/** Stores timestamps as to when a recording for a service was last performed. */
	static Map /* of String, Long */ lastRecordTimes = new Hashtable();
	
	public static String metaFileName = "meta.xml";
	
	final static String fileSeparator = File.separator;
	
	
	//-------------------------------------------------------------------------
	// Service Definitions
	//-------------------------------------------------------------------------

	/**
	 * <b>disable</b> 
	 *
	 * @param pipelineInput
	 */
	public static final void disable(
		IData pipelineInput	)
	{
		
		// This does not unregister the processor or clear the configured recordings.
		enabled = false;
		status(pipelineInput);
	}
	
	/**
	 * <b>enable</b> 
	 *
	 * @param pipelineInput
	 */
	public static final void enable(
		IData pipelineInput	)
	{
		// This does not start the processor, so "running" can stay false while "enabled" is true.
		enabled = true;
		status(pipelineInput);
	}
	
	/**
	 * <b>list</b>
	 * 
	 * Returns a list of all the configurations for recordings.
	 *
	 * @param pipelineInput
	 *
	 */
	public static final void list(
		IData pipelineInput	) 
	{
		IDataMap input = new IDataMap(pipelineInput);

    	Set entries = new Hashtable(recordedStubs).entrySet();
        IData[] recordings = new IData[entries.size()];
    	
    	Iterator itEntries = entries.iterator();
    	int currentIdx = 0;
    	while(itEntries.hasNext()){
    		IDataMap serviceRecording = new IDataMap();
    		
    		Map.Entry recording = (Map.Entry) itEntries.next();
    		
    		serviceRecording.put("service", recording.getKey());
    		// "stubs" holds the deduplicated array stored by startRecording.
    		serviceRecording.put("stubs", recording.getValue());
    		
    		recordings[currentIdx] = serviceRecording.getIData();
    		currentIdx++;
    	}
    	
    	input.put("recordingConfig",recordings);
	}

	/**
	 * <b>off</b> 
	 *
	 * @param pipelineInput
	 */
	public static final void off(
		IData pipelineInput	)
	{
		IDataMap input = new IDataMap(pipelineInput);

		String service = input.getAsString("service");
		
		// Turning off a service that is not configured does nothing, and the message is still
		// returned.
		stopRecording(service);
		
		// Output a message on the successful result
		input.put("$message", String.format(logging.getMessage("rc20"), service));
	}

	/**
	 * <b>on</b>
	 *
	 * @param pipelineInput
	 */
	public static final void on(
		IData pipelineInput	
	) throws ServiceException
	{
		IDataMap input = new IDataMap(pipelineInput);
	
		String service = input.getAsString("service");
		String[] stubs = input.getAsStringArray("stubs");
		
		startRecording(service, stubs);
		
		// Output a message on the successful result
		input.put("$message", String.format(logging.getMessage("rc7"), service));
	}

	/**
	 * <b>removeAll</b> 
	 *
	 * @param pipelineInput
	 */
	public static final void removeAll(
		IData pipelineInput	)
	{
		// This does not stop the processor or delete recorded files.
		clearRecordings();
	}


	
	/**
	 * <b>shutdown</b> 
	 *
	 * @param pipelineInput
	 */
	public static final void shutdown(
			IData pipelineInput	)
	{
		int ret = stopProcessor();
		IDataMap input = new IDataMap(pipelineInput);

		// stopProcessor returns 0 when it stopped the processor and -1 when none was running.
		if	(ret == 0){
			input.put("$message", logging.getMessage("rc22"));
		} else {
			input.put("$message", logging.getMessage("rc23"));
		}
	}

	/**
	 * <b>startup</b> 
	 *
	 * @param pipelineInput
	 */
	public static final void startup(
		IData pipelineInput	)
	{
		int ret = startProcessor();
		
		IDataMap input = new IDataMap(pipelineInput);
		
		// startProcessor returns 0 when the storage directory is unusable, 1 when started and 2
		// when already running, which falls to the last branch.
		if (ret == 0){
			input.put("$message", logging.getMessage("rc28"));
		} else if (ret == 1){
			input.put("$message", logging.getMessage("rc24"));
		} else {
			input.put("$message", logging.getMessage("rc25"));
		}
	}
	
	/**
	 * <b>status</b> 
	 *
	 * @param pipelineInput
	 */
	public static final void status(
		IData pipelineInput	)
	{
		IDataMap output = new IDataMap();
		// "running" reflects whether a processor is registered, independently of the enabled flag.
		output.put("running", String.valueOf(processor != null));
		output.put("enabled", String.valueOf(enabled));
		
		if (enabled)
			output.put("$message", logging.getMessage("rc26"));
		else
			output.put("$message", logging.getMessage("rc27"));

		// The output is merged into the caller's pipeline, replacing any earlier $message.
		IDataUtil.merge(output.getIData(), pipelineInput);
	}
	
	
	//-------------------------------------------------------------------------
	// UTILITY AND NON-SERVICE METHODS
	//-------------------------------------------------------------------------

	
	/**
	 * Utility method for starting a new recording of a specified service.
	 * 
	 * @param service
	 * @param requestedStubs
	 */
	private static synchronized void startRecording(String service, String [] requestedStubs) throws ServiceException
	{
		// if you're saying you want no stubs recorded, ok then consider it so 
		String [] stubNames = (requestedStubs == null) ? new String[]{} : requestedStubs;
		
		// Remove duplicate stub names
		
		Set dupeChecker = new HashSet();	 
		for (int idx = 0; idx < stubNames.length; idx++)
		{
			dupeChecker.add(stubNames[idx]);
		}
		
		// HashSet does not keep the order in which the stubs were requested, so the stored order
		// may differ.
		stubNames = (String[])dupeChecker.toArray(new String[dupeChecker.size()]);
				
		
		// All checks run before any directory, file or map entry is changed. A missing service or
		// stub leaves the configuration as it was.
		if (Namespace.getService(NSName.create(service)) == null)
			throw new ServiceException(String.format(logging.getMessage("rc1"), service));
		
		for (String currentStub: stubNames){
			if (Namespace.getService(NSName.create(currentStub)) == null)
				throw new ServiceException(String.format(logging.getMessage("rc2"), currentStub));
		}
		
		File recordingDir;
		
		// The storage location must already exist here; only ensureStorageDir creates it.
		if	(!(recordingDir = new File(config.getSettings().getProperty("record.storage.location"))).exists())
			throw new ServiceException(String.format(logging.getMessage("rc3"), service, recordingDir.getPath()));

		if (!recordingDir.canWrite())
			throw new ServiceException(String.format(logging.getMessage("rc4"), service, recordingDir.getPath()));
		
		File serviceDir = null;
		// mkdir creates only this last level, whose parent is the storage directory checked above.
		if (!(serviceDir = new File(getServiceDir(service))).exists()){
			if (serviceDir.mkdir())
				logging.log("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc5"), serviceDir.getName()));
			else 
				throw new ServiceException(String.format(logging.getMessage("rc6"), service, serviceDir));
		}
		
		// write metafile here
		File metaFile = new File(serviceDir, metaFileName);
		
		IDataXMLCoder xmlCoder = new IDataXMLCoder();

		IDataMap metaData = new IDataMap();
		metaData.put("services-to-stub", stubNames);
		try{
			// The meta file is overwritten on every call. If the write fails, the exception is
			// thrown before the service is registered for recording.
			xmlCoder.writeToFile(metaFile, metaData.getIData());
		} catch (IOException e){
			throw new ServiceException(String.format(logging.getMessage("rc17"),service, e.getMessage()));
		}

		// This replaces any stub list set earlier for the same service.
		recordedStubs.put(service, stubNames);

		logging.log("iw.test.agent.recorder", Level.INFO, String.format(logging.getMessage("rc7"), service));
	}
	
	/**
	 * Clear the information about recordings which are configured.
	 */
	private static synchronized void clearRecordings()
	{
		recordedStubs.clear();
	}

		
	
	/**
	 * Turn the recording of a particular service off.
	 * 
	 * @param service
	 */
	private static synchronized void stopRecording(String service)
	{
		recordedStubs.remove(service);
		
		logging.log("iw.test.agent.recorder",
				Level.INFO,
				String.format(logging.getMessage("rc20"), service));
	}
	
	/**
	 * Returns a groups of stubs expected from this server, and recorded previously for the 
	 * service indicated.
	 * 
	 * @param service Name of the service who's stubs should be retrieved.
	 * 
	 * @return String[] of service names.
	 */
	public static String [] getStubs(String service)
	{
		// This returns null for a service that is not configured.
		return (String[]) recordedStubs.get(service);
	}
	
	/**
	 * Get a list of all the services which are being recorded.
	 *
	 * @return All the services being recorded.
	 */
	public static String[] getRecordedServices()
	{
		Set keys = recordedStubs.keySet();
	
		return (String[]) keys.toArray(new String [keys.size()]);
	}

	/**
	 * Ensures the directory for storing recorded data exists and is writable,
	 * creating it when it is missing and given as a relative path.
	 * 
	 */
	static boolean ensureStorageDir(String dirPath)
	{
		boolean lSuccess = false;
		
		File writeDir = new File(dirPath);
		
		if(!writeDir.exists()){
			
			// A path starting with a slash or backslash is never created; only paths without one
			// are made.
			if (dirPath.startsWith("/") || dirPath.startsWith("\\")){
				logging.log("iw.test.agent.recorder",Level.ERROR, "Cannot and will not create non-relative directory '" + dirPath + " for storing recorded data. Create it first or use a relative path.");
				return lSuccess;
			}
			
			if (!writeDir.mkdirs()){
				logging.log("iw.test.agent.recorder",Level.ERROR, "Cannot create directory '" + dirPath + "' for storing recorded data");
				return lSuccess;
			} else {
				logging.log("iw.test.agent.recorder",Level.INFO, "Successfully created directory '" + dirPath + "' for storing recorded data, as it did not exist");	
			}
		} else {
			if (!writeDir.canWrite()){
				logging.log("iw.test.agent.recorder",Level.ERROR, "Cannot write to " + writeDir + "', so cannot store recorded data.");		
				return lSuccess;
			}
			
		}
		
		lSuccess = true;
		
		return lSuccess;
	}
	
	/**
	 * Dynamically turn on invocation recording for this server. Ensures the storage
	 * directory is usable before enabling recording.
	 * 
	 * @return 0 (failed), 1 (enabled), 2(already enabled)
	 */
	private static synchronized int startProcessor()
	{
		int lSuccess = 0;
		
		// The directory is checked even when the processor is already running. If the check fails,
		// 0 is returned while the processor stays registered.
		if(ensureStorageDir(config.getSettings().getProperty("record.storage.location")))
		{
			if (processor == null)
			{
				processor = new ServiceRecordingProcessor(300293403);

				InvokeManager.getDefault().registerProcessor(processor);
				enabled = true;
				
				logging.log("iw.test.agent.recorder",Level.INFO, logging.getMessage("rc8"));
				
				lSuccess = 1;
			} else {
				logging.log("iw.test.agent.recorder",Level.INFO, logging.getMessage("rc9"));
				lSuccess = 2;
			}
		}
		return lSuccess;
	}
	
	/**
	 * Shuts down recording of invocations dynamically. Also stops and removes all previously configured
	 * recordings.
	 * 
	 * @return 0 (stopped), -1 (was not running)
	 */
	private static synchronized int stopProcessor()
	{
		int lSuccess = 0;
		
		if (processor != null)
		{
			// Stopping drops every configured recording, so services must be turned on again after
			// a restart. Files already written stay.
			recordedStubs.clear();
			InvokeManager.getDefault().unregisterProcessor(processor);
			processor = null;
			enabled = false;
			
			logging.log("iw.test.agent.recorder",Level.INFO, logging.getMessage("rc10"));
		} else {
			// enabled is cleared even when no processor was running.
			enabled = false;
			logging.log("iw.test.agent.recorder",Level.INFO, logging.getMessage("rc11"));
			lSuccess = -1;
		}

		return lSuccess;
	}
	
	public static String getServiceDir(String service){
		// Colons become dots so the service name forms one path segment. For example, location
		// "records" and service "a.b:c" give "records" + separator + "a.b.c".
		return config.getSettings().getProperty("record.storage.location") + fileSeparator + service.replace(":",".");
	}
	
	public static String getRecordingPath(String service, String recordingId){

		return getServiceDir(service) + fileSeparator + recordingId;
	}
	
	/**
	 * Finds the recorded service on the current call stack which has the given service
	 * configured as one of its stubs.
	 * 
	 * @param stubName Name of the invoked service.
	 * 
	 * @return the name of the recorded service, or null if there is none.
	 */
	static String findRecordingParent(String stubName)
	{
		// This returns the first recorded service, in map iteration order, that lists the stub and
		// appears anywhere on the call stack. If several qualify, which one wins is not fixed.
		// Stub arrays are never null, because startRecording always stores an array.
		Stack callStack = InvokeState.getCurrentState().getCallStack();
		Set entries = recordedStubs.entrySet();
		
		for (Object serviceEntry : entries){
			String recordedService = (String) ((Map.Entry) serviceEntry).getKey();
			String[] stubs = (String[]) ((Map.Entry) serviceEntry).getValue();
			
			for (int idx = 0; idx < stubs.length; idx++){
				if (stubName.equals(stubs[idx])){
					Enumeration callers = callStack.elements();
					while (callers.hasMoreElements()){
						NSService caller = (NSService) callers.nextElement();
						if (caller.getNSName().toString().equals(recordedService)){
							logging.log("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc19"), stubName));
							return recordedService;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes the pipeline (or the error) of one stage of an invocation to the storage
	 * directory. Failures are logged, not thrown.
	 * 
	 * @param service The invoked service.
	 * @param stage "start", "success" or "error".
	 * @param recordingId Name of the recording the data belongs to.
	 * @param pipeline The pipeline of the invocation.
	 * @param error The error thrown by the invocation, for the "error" stage.
	 * @param isStub Whether the invoked service is recorded as a stub.
	 * @param parentService The recorded service calling the stub.
	 */
	static void recordServiceEvent(BaseService service, String stage, String recordingId, IData pipeline, Exception error, boolean isStub, String parentService)
	{
		IData recordedData = pipeline;
		try
		{
			String serviceName = service.getNSName().toString();
			
			// Only sample the invocations of recorded services once per interval
			Long lastRecordTime;
			// Sampling applies only to recorded services, never to stubs. A service with no stored
			// time is always recorded. For example, with an interval of 60000 and a last record
			// 45000 ms ago, the stage is skipped.
			if (!isStub && (lastRecordTime = (Long) lastRecordTimes.get(serviceName)) != null)
			{
				long elapsed = System.currentTimeMillis() - lastRecordTime;
				// If the property is missing or not numeric, parseInt throws. The outer catch logs
				// it and nothing is written for this stage.
				int sampleInterval = Integer.parseInt(config.getSettings().getProperty("record.sample.interval.ms"));
				if (elapsed < sampleInterval)
				{
					logging.log("iw.test.agent.recorder", Level.TRACE,
							String.format(logging.getMessage("rc12"), Long.valueOf(elapsed), Integer.valueOf(sampleInterval)));
					return;
				}
			}
			
			// Only the exact string "true" turns trimming on, and it defaults to on. Stubs use
			// their own setting in place of the service setting.
			boolean useSignature = config.getSettings().getProperty("record.services.use.service.signature", "true").equals("true");
			if (isStub)
				useSignature = config.getSettings().getProperty("record.stubs.use.service.signature", "true").equals("true");
			
			if (useSignature)
			{
				// The error stage is not trimmed here, because its data is replaced by the class
				// name and message below.
				if (stage.equals("start") || stage.equals("success"))
				{
					if (stage.equals("start"))
						logging.log("iw.test.agent.recorder", Level.DEBUG, "Logging trimmed pipeline using input service signature of " + service);
					if (stage.equals("success"))
						logging.log("iw.test.agent.recorder", Level.DEBUG, "Logging trimmed pipeline using output service signature of " + service);
					
					IDataMap trimmed = new IDataMap();
					IDataMap full = new IDataMap(recordedData);
					
					if (service.getSignature() != null && service.getSignature().getInput() != null)
					{
						NSField[] fields = service.getSignature().getInput().getFields();
						for (int idx = 0; idx < fields.length; idx++)
						{
							NSField field = fields[idx];
							if (full.containsKey(field.getName()))
								trimmed.put(field.getName(), full.get(field.getName()));
						}
					}
					
					// The success file keeps the top-level fields named in both the input and the
					// output signature. An output field overwrites an input field of the same
					// name.
					if (stage.equals("success") && service.getSignature() != null
							&& service.getSignature().getOutput() != null)
					{
						NSField[] fields = service.getSignature().getOutput().getFields();
						for (int idx = 0; idx < fields.length; idx++)
						{
							NSField field = fields[idx];
							if (full.containsKey(field.getName()))
								trimmed.put(field.getName(), full.get(field.getName()));
						}
					}
					recordedData = trimmed.getIData();
				}
			}
			else
			{
				logging.log("iw.test.agent.recorder", Level.DEBUG, "Logging complete " + stage + " pipeline for " + service);
			}
			
			String recordingDir;
			String filePath;
			if (!isStub)
			{
				recordingDir = getRecordingPath(serviceName, recordingId);
				// A "start" stage gives test-input.xml and "error" gives test-error.xml. Any other
				// stage gives test-output.xml.
				filePath = recordingDir + fileSeparator + "test-"
						+ (stage.equals("start") ? "input" : stage.equals("error") ? "error" : "output") + ".xml";
			}
			else
			{
				// Stub data goes under the parent's current recording, for example
				// <storage>/<parent>/<parent recording>/<stub>/<recordingId>/stub-input.xml.
				recordingDir = getRecordingPath(parentService, (String) stubParents.get(parentService));
				filePath = recordingDir + fileSeparator + serviceName.replace(":", ".") + fileSeparator + recordingId + fileSeparator + "stub-"
						+ (stage.equals("start") ? "input" : stage.equals("error") ? "error" : "output") + ".xml";
			}
			
			if ("start".equals(stage))
			{
				File parentDir = new File(filePath).getParentFile();
				// mkdirs also returns false when the directory already exists, so only a false
				// result with no directory counts as failure. Directories are made only at
				// "start"; later stages write into them.
				if (!parentDir.mkdirs())
				{
					if (!parentDir.exists())
					{
						logging.log("iw.test.agent.recorder", Level.ERROR, String.format(logging.getMessage("rc13"), recordingDir));
						return;
					}
				}
				else
				{
					logging.log("iw.test.agent.recorder", Level.DEBUG, "Created directory: " + recordingDir);
				}
			}
			else if (!isStub)
			{
				// The time is stamped only at the end stage, never at "start". If it were stamped
				// at start, the success or error stage of the same call would fall inside the
				// interval and be skipped, leaving an input file with no output.
				lastRecordTimes.put(serviceName, System.currentTimeMillis());
			}
			
			if (stage.equals("error"))
			{
				IDataMap errorData = new IDataMap();
				String className = error.getClass().getName();
				String message = error.getMessage();
				logging.log("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc14"), className, message));
				
				// For an InvokeException, the class and message of its cause are stored instead of
				// the wrapper's.
				if (error instanceof InvokeException)
				{
					className = ((InvokeException) error).getCause().getClass().getName();
					message = ((InvokeException) error).getCause().getMessage();
					logging.log("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc15"), className, message));
				}
				
				errorData.put("class-name", className);
				errorData.put("message", message);
				recordedData = errorData.getIData();
			}
			
			IDataXMLCoder xmlCoder = new IDataXMLCoder();
			xmlCoder.writeToFile(new File(filePath), recordedData);
			logging.log("iw.test.agent.recorder", Level.DEBUG, String.format(logging.getMessage("rc16"), filePath));
		}
		catch (Exception e)
		{
			logging.log("iw.test.agent.recorder", Level.ERROR,
					String.format(logging.getMessage("rc18"), service.getNSName().toString(), e.getClass().getName(), e.getMessage()));
			
			// Log only the top of the stack trace
			StackTraceElement[] stackTrace = e.getStackTrace();
			// At most six frames are logged, since the loop breaks after index 5.
			for (int idx = 0; idx < stackTrace.length; idx++)
			{
				logging.log("iw.test.agent.recorder", Level.ERROR, stackTrace[idx].toString());
				if (idx > 4)
					break;
			}
		}
	}
}
