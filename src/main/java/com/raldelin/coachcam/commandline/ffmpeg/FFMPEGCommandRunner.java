/*
 * Prepares a bundled ffmpeg binary and runs it through CommandRunner. The constructor copies the
 * "ffmpeg" asset into the app's libs directory under /data/data and applies chmod 755 to it.
 * Callers then pass bare ffmpeg arguments to setFfmpegCommandArgs, which prefixes the binary path,
 * and call run.
 */
package com.raldelin.coachcam.commandline.ffmpeg;

import android.content.Context;
import android.util.Log;

import com.raldelin.coachcam.commandline.CommandRunner;
import com.raldelin.coachcam.util.FileMover;

import java.io.IOException;
import java.util.List;

public class FFMPEGCommandRunner extends CommandRunner {
	private static final String PACKAGE_NAME = "com.raldelin.coachcam";
	private static final String LIBS_BASE_PATH = String.format("/data/data/%s/libs", PACKAGE_NAME);
	
	private static final String FFMPEG_COMMAND = String.format("%s/%s",
			LIBS_BASE_PATH,
			"ffmpeg");
	
	private static final String CHMOD_COMMAND = "/system/bin/chmod";
	
	public FFMPEGCommandRunner(Context context) {
		super();
		
		// Both steps share one try, so if copying throws, chmod is skipped and the error is only
		// printed, not rethrown.
		try {
			FileMover.copyAssetsToDevice(context, "ffmpeg", LIBS_BASE_PATH);
			grantExecutePermissionToFFMPEG();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setFfmpegCommandArgs(List<String> ffmpegCommandArgs) {
		if(ffmpegCommandArgs != null && !ffmpegCommandArgs.isEmpty()) {
			// Inserts into the caller's own list, so that list must be mutable and is changed in
			// place; e.g. ["-y", "-i", "in"] becomes [FFMPEG_COMMAND, "-y", "-i", "in"]. A null or
			// empty list is stored as it is.
			ffmpegCommandArgs.add(0, FFMPEG_COMMAND);
		}
		
		setCommand(ffmpegCommandArgs);
	}
	
	private void grantExecutePermissionToFFMPEG() {
		Process grantExecutePermissionProcess = null;
		try {
			String[] commandArgs = {CHMOD_COMMAND, "755", FFMPEG_COMMAND};
			
			ProcessBuilder processBuilder = new ProcessBuilder(commandArgs);
			
			grantExecutePermissionProcess = processBuilder.start();
	        
	        try {
	        	// Waiting means chmod has finished before the constructor returns and any run
	        	// begins; the destroy in finally then acts on an already finished process.
	        	grantExecutePermissionProcess.waitFor();
	        } catch(InterruptedException e) {
	        	Log.e(LOG_TAG, e.toString());
	        }
		} catch (IOException e) {
			Log.e(LOG_TAG, e.toString());
		} finally {
			if (grantExecutePermissionProcess != null) {
				grantExecutePermissionProcess.destroy();
			}
		}
	}

}
