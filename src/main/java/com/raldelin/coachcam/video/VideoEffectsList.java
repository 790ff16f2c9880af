/*
 * Parses a JSON stream with Gson, and the array under the "effects" key becomes the effect list;
 * that key must match the field name.
 */
package com.raldelin.coachcam.video;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class VideoEffectsList {

	private List<VideoEffect> effects;

	public static VideoEffectsList createFromJson(InputStream is) {
		return new Gson().fromJson(new InputStreamReader(is), VideoEffectsList.class);
	}

	public List<VideoEffect> getVideoEffects() {
		return effects;
	}
	
	public void setVideoEffects(List<VideoEffect> effects) {
		this.effects = effects;
	}

}
