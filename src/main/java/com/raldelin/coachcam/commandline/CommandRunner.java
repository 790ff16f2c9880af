/*
 * Runs one external command as a child process, writes its combined stdout and stderr to the
 * Android debug log line by line, and throws a RuntimeException unless the process exits with 0. A
 * caller sets the argument list with setCommand and then calls run. The started process is kept in
 * a field, so killCurrentRunningProcess can destroy it while run is blocked. getCommandAsString
 * renders the same list for the log and error messages.
 */
package com.raldelin.coachcam.commandline;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class CommandRunner {
	
	//The command and its arguments to execute
	private List<String> command;
	
	public static final String LOG_TAG = "CCCA";
	
	private static final int SUCCESS_EXIT_VALUE = 0;
	
	/**
	 * Set by run when the process starts and cleared only by killCurrentRunningProcess, so after a
	 * normal run it still refers to the finished process.
	 */
	private Process currentRunningProcess;
	
	public void setCommand(List<String> command) {
		this.command = command;
	}
	
	public List<String> getCommand() {
		return this.command;
	}
	
	/**
	 * Once the field is cleared, calling this again does nothing.
	 */
	public void killCurrentRunningProcess() {
		if(this.currentRunningProcess != null) {
			this.currentRunningProcess.destroy();
			this.currentRunningProcess = null;
		}
		
	}
	
	public void run() {
		//A success exit code has not yet occurred
		boolean wasSuccess = false;
		
		ProcessBuilder processBuilder = new ProcessBuilder(this.command);
		
		//Merge std output/error streams
		processBuilder.redirectErrorStream(true);
	    try {	    	
	        this.currentRunningProcess = processBuilder.start();
	        
	        // The output is read to end of stream before waitFor; otherwise the child could block
	        // on a full output pipe and waitFor would never return.
	        logProcessOutput(this.currentRunningProcess);
	        
	        try {
	        	this.currentRunningProcess.waitFor();
	        } catch(InterruptedException e) {
	        	Log.e(LOG_TAG, e.toString());
	        }
	        
	        // Only exit code 0 counts as success; any other code leaves wasSuccess false and leads
	        // to the exception below.
	        wasSuccess =  (this.currentRunningProcess.exitValue() == SUCCESS_EXIT_VALUE);
	    } catch (IOException e) {
	    	Log.e(LOG_TAG, e.toString());
	    	// Destroys whatever process the field holds and clears it; wasSuccess stays false, so
	    	// the exception below is still thrown.
	    	killCurrentRunningProcess();
	    }
	    
	    //If the command didn't succeed, then throw an error
	    if(!wasSuccess)
	    {
	    	throw new RuntimeException(
	    			String.format("ERROR: Command execution did not return a success exit code: *** %s.***",
	    					this.getCommandAsString()));
	    }
	}
	
	private void logProcessOutput(Process p) throws IOException {
		BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream()));
		
		Log.d(LOG_TAG, "***Running command:" + this.getCommandAsString() + " ***");
		
		try {
			String lineOutput = output.readLine();
			while(lineOutput != null) {
				Log.d(LOG_TAG, "***" + lineOutput + "***");
				lineOutput = output.readLine();
			}
		} finally {
			output.close();
		}
		
		Log.d(LOG_TAG, "***Ending Command***");
	}
	
	/**
	 * Each token is followed by one space, so ["ffmpeg", "-y"] becomes "ffmpeg -y " with a
	 * trailing space.
	 */
	public String getCommandAsString() {
		
		StringBuilder commandBuilder = new StringBuilder();
		for(String commandToken : this.command) {
			commandBuilder.append(commandToken + " ");
		}
		
		return commandBuilder.toString();
	}

}
