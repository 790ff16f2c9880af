package com.raldelin.coachcam.commandline.ffmpeg;

import com.raldelin.coachcam.sdcard.SDCardUtils;
import com.raldelin.coachcam.video.VideoCompositionInfo;
import com.raldelin.coachcam.video.VideoEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that builds the ffmpeg command arguments
 */
public class FFMPEGCommandBuilder {
	
	private static final String FPS_RATE = "24";
	
	private VideoCompositionInfo info;
	
	/**
	 * Every input, intermediate and output path below is built under this directory.
	 */
	private static String TEMP_FILES_PATH = SDCardUtils.TEMP_FILES_PATH;

	public FFMPEGCommandBuilder(VideoCompositionInfo info) {
		this.info = info;
	}
	
	/**
	 * Builds the ffmpeg arguments for extracting the first part
	 * (before the effect starts) of a video file
	 * @return The ffmpeg command arguments list
	 */
	public List<String> buildCommandArgsForExtractingTempVideoPart1() {
		List<String> args = new ArrayList<String>();
		
		//Overwrite any existing files
		args.add("-y");
		
		args.add("-i");
		args.add(String.format("%s/%s.%s", TEMP_FILES_PATH,
				this.info.getVideoFileName(),
				this.info.getVideoFileExtension()));
		
		//The amount/set time of the video to extract
		args.add("-t");
		// Used as a duration from time zero, so part 1 ends exactly where part 2 begins.
		args.add(this.info.getVideoEffectStartingTime());
		
		//The scaling/crop ffmpeg command
		args.add("-vf");
		args.add(this.getVideoScaleCropCommand());
		
		//set the video fps
		args.add("-r");
		args.add(FPS_RATE);
		
		//copy the same "quality" as our input
		args.add("-sameq");
		
		//Use the mpeg2video intermediate codec
		args.add("-c:v");
		args.add("mpeg2video");
		
		//Use the mpeg format
		args.add("-f");
		args.add("mpeg");
		
		// Read again by buildCommandArgsForConcatenatingTempVideoFiles as the first half of the
		// concat input.
		args.add(String.format("%s/%s_1.tmp", TEMP_FILES_PATH,
				this.info.getVideoFileName()));
		
		return args;
	}
	
	/**
	 * Builds the ffmpeg arguments for extracting the second part
	 * (from the effect start, for the effect duration) of a video file
	 * @return The ffmpeg command arguments list
	 */
	public List<String> buildCommandArgsForExtractingTempVideoPart2() {
		List<String> args = new ArrayList<String>();
		
		//Overwrite any existing files
		args.add("-y");
		
		args.add("-i");
		args.add(String.format("%s/%s.%s", TEMP_FILES_PATH,
				this.info.getVideoFileName(),
				this.info.getVideoFileExtension()));
		
		//The starting time of the video to extract
		args.add("-ss");
		// Part 2 starts at the same time value that part 1 used as its length, so the two parts do
		// not overlap.
		args.add(this.info.getVideoEffectStartingTime());
		
		//The duration of the extraction
		args.add("-t");
		// This duration is also used as the -t limit when the effect is applied.
		args.add(this.info.getVideoEffectDurationTime());
		
		//The scaling/crop ffmpeg command
		args.add("-vf");
		args.add(this.getVideoScaleCropCommand());
		
		//set the video fps
		args.add("-r");
		args.add(FPS_RATE);
		
		//copy the same "quality" as our input
		args.add("-sameq");
		
		//Use the mpeg2video intermediate codec
		args.add("-c:v");
		args.add("mpeg2video");
		
		//Use the mpeg format
		args.add("-f");
		args.add("mpeg");
		
		// The effect and audio filters read this file, so part 2 must be extracted before the
		// effect is applied.
		args.add(String.format("%s/%s_2.tmp", TEMP_FILES_PATH,
				this.info.getVideoFileName()));
		
		return args;
	}
	
	/**
	 * Builds the ffmpeg filter that scales and crops the video frame to 720x480
	 * @return The ffmpeg scaling/crop filter
	 */
	private String getVideoScaleCropCommand() {
		int scaleWidth, scaleHeight;
		int cropWidth, cropHeight;
		
		//if the movie is landscape
		if (this.info.getVideoAspectRatio() >= VideoEffect.OVERLAY_ASPECT_RATIO) {
			scaleWidth = -1;
			scaleHeight = VideoEffect.OVERLAY_HEIGHT;
			cropWidth = VideoEffect.OVERLAY_WIDTH;
			cropHeight = VideoEffect.OVERLAY_HEIGHT;
		} else {
			scaleWidth = VideoEffect.OVERLAY_WIDTH;
			scaleHeight = -1;
			cropWidth = VideoEffect.OVERLAY_WIDTH;
			cropHeight = VideoEffect.OVERLAY_HEIGHT;			
		}
		
		String scaleCrop = String.format("[in] scale=%d:%d [m2scale];[m2scale] crop=%d:%d [out]", 
				scaleWidth,
				scaleHeight,
				cropWidth,
				cropHeight);
		
		return scaleCrop;
	}
	
	/**
	 * Builds the ffmpeg arguments for applying the video overlay filter
	 * @return The ffmpeg command arguments list
	 */
	public List<String> buildCommandArgsForApplyingEffect() {
		// Builds one run with two lavfi inputs, audio first and video second. The input order
		// fixes the indexes used by -map below.
		String effect = 		this.info.getVideoEffect().getOverlayMovie();
		String videoFileName = 	this.info.getVideoFileName();
		int effectPositionInMillis = 	this.info.getVideoEffectPositionInMillis();
		
		List<String> args = new ArrayList<String>();
		
		//Overwrite any existing files
		args.add("-y");
		
		//------------------
		//Audio Command 1 ---
		//------------------
		do {
			//The 'lavfi' ffmpeg command
			args.add("-f");
			args.add("lavfi");
			
			//The filter to resample both audio channels and then mix them to one audio channel
			StringBuilder audioFilterBuilder = new StringBuilder();
			// The %s slots are filled in order: path, effect file, path, video name. a1 is the
			// effect audio and a2 is the audio of part 2.
			audioFilterBuilder.append("amovie=%s/%s [a1]; amovie=%s/%s_2.tmp [a2]; ");		//Video clips
			audioFilterBuilder.append("[a2] aresample=44100 [a2re]; ");						//Resample audio clip
			audioFilterBuilder.append("[a1] aresample=44100 [a1re]; ");						//Resample actual audio clip
			audioFilterBuilder.append("[a1re][a2re] amerge [a1a2]; ");						//Merge the two audio channels (left, right)
			// Averages left and right at 0.5 each, so the sum cannot exceed either source's peak.
			audioFilterBuilder.append("[a1a2] pan=1:c0=0.5*c0+0.5*c1 [apan]; ");			//Mix the two audio channels together into one channel
			audioFilterBuilder.append("[apan] pan=2:c0=c0:c1=c0 [out]");					//Duplicate the mixed sound to both speakers/channels
			
			args.add("-i");
			args.add(String.format(
					audioFilterBuilder.toString(),
					TEMP_FILES_PATH,
					effect,
					TEMP_FILES_PATH,
					videoFileName));
		} while(false);
		
		//------------------
		//Overlay Command 1 ---
		//------------------
		do {
			//The 'lavfi' ffmpeg command
			args.add("-f");
			args.add("lavfi");
			
			int movieScaleWidth = -1;
			int movieScaleHeight = VideoEffect.OVERLAY_HEIGHT;
			
			int previewWidth = VideoEffect.OVERLAY_WIDTH;
			int previewHeight = VideoEffect.OVERLAY_HEIGHT;
			
			//The scaling command using the lavfi filter
			String scaleMovie = String.format("[m1] scale=%d:%d [m1scale];", movieScaleWidth, movieScaleHeight);
			String cropMovie = String.format("[m1scale] crop=%d:%d [m1sccrop];", previewWidth, previewHeight);
			args.add("-i");
			// The effect movie gets the same scale and crop as part 2 (height 480, then 720x480),
			// so overlay=0:0 lines up with the video frame.
			args.add(String.format("movie=%s/%s [m1]; %smovie=%s/%s_2.tmp [m2]; [m2][m1sccrop] overlay=0:0 [out]",
					TEMP_FILES_PATH,
					effect,
					scaleMovie + cropMovie,
					TEMP_FILES_PATH,
					videoFileName
					));
		
		} while(false);
		
		//The duration of the overlay
		args.add("-t");
		// Both movie sources may run longer than the effect window; this cuts the output to the
		// length of part 2.
		args.add(this.info.getVideoEffectDurationTime());
		
		//Video from the overlay 'lavfi' input
		args.add("-map");
		// Input 1 is the second lavfi source (the overlay) and input 0 is the audio source.
		// Reordering the inputs means changing both maps.
		args.add("1:v");
		
		//Audio from ffmpeg 'lavfi' program
		args.add("-map");
		args.add("0:a");
		
		//copy the same "quality" as our input
		args.add("-sameq");
		
		//
		//See if this is an intermediate part or the final output file
		//
		String tempFile;
		do {
			//check whether the effect starts after the beginning of the video
			if(effectPositionInMillis > 0) {
				//a first part exists, use the mpeg2video intermediate codec
				args.add("-c:v");
				args.add("mpeg2video");
				
				//Use the mpeg format
				args.add("-f");
				args.add("mpeg");
				
				// Named _3 so the concat step can pair it with _1.tmp.
				tempFile = String.format("%s/%s_3.tmp", TEMP_FILES_PATH,
						videoFileName);
				
				break;
			}

			//Encode directly to the final mpeg4 video
			args.add("-c:v");
			args.add("mpeg4");
			
			//-strict -2 tells the encoder to use an 
			//experimental feature; in this case, aac
			args.add("-strict");
			args.add("-2");
			
			//the encoder for the audio
			args.add("-c:a");
			args.add("aac");
			
			//the audio bitrate
			args.add("-ab");
			args.add("64k");
			
			//create the temp processed video
			tempFile = SDCardUtils.getTempProcessedVideoPath();
		} while(false);
		
		//The name of the temp file that we are creating
		args.add(tempFile);
		
		return args;
	}
	
	/**
	 * Takes the two temp video files (beginning of video and the part with the effect)
	 * and concatenates them to one temp video file
	 * @return The ffmpeg command arguments list
	 */
	public List<String> buildCommandArgsForConcatenatingTempVideoFiles() {
		String videoFileName = 	this.info.getVideoFileName();

		List<String> args = new ArrayList<String>();
		
		//Overwrite any existing files
		args.add("-y");
		
		//Build the filter to concatenate the rest of the temp video part files
		args.add("-i");
		// The concat protocol joins the files byte by byte. Both parts are written as mpeg format,
		// mpeg2video, 720x480 at the same fps for this reason.
		args.add(String.format("concat:%s/%s_1.tmp|%s/%s_3.tmp", 
				TEMP_FILES_PATH,
				videoFileName, 
				TEMP_FILES_PATH, 
				videoFileName));
		
		//Use the mpeg4 codec for the output
		args.add("-c:v");
		args.add("mpeg4");
		
		//copy the same "quality" as our input
		args.add("-sameq");
		
		//-strict -2 tells the encoder to use an 
		//experimental feature; in this case, aac
		args.add("-strict");
		args.add("-2");
		
		//the encoder for the audio
		args.add("-c:a");
		args.add("aac");
		
		//the audio bitrate
		args.add("-ab");
		args.add("64k");
		
		//create the temp processed video
		String tempFile = SDCardUtils.getTempProcessedVideoPath();
		
		//The name of the temp file that we are creating
		args.add(tempFile);
		
		return args;
	}
}
