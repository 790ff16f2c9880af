/*
 * Describes one selectable effect by the names of its images and overlay movie, the asset folder
 * that holds that movie, and how long the effect lasts. The overlay constants give a fixed 720 by
 * 480 frame size, which can be compared with a video's aspect ratio. Instances are filled from
 * JSON through VideoEffectsList.
 */
package com.raldelin.coachcam.video;

import java.io.Serializable;

public class VideoEffect implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int OVERLAY_WIDTH = 720;
	public static final int OVERLAY_HEIGHT = 480;
	/**
	 * The cast comes before the division, so the ratio is 1.5 rather than the integer 1.
	 */
	public static final float OVERLAY_ASPECT_RATIO = (float) OVERLAY_WIDTH / OVERLAY_HEIGHT;

	private String name;

	private String galleryImageName;

	private String effectThumbnailImageName;

	private String overlayImageName;

	private String preRecordImageName;

	/**
	 * There is no setter for this field; Gson in VideoEffectsList fills it straight from the JSON
	 * key of the same name.
	 */
	private String overlayMovieName;

	private String overlayMoviePath;

	/**
	 * 5.3 seconds by default.
	 */
	private int durationInMillis = 5300;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGalleryImageName() {
		return galleryImageName;
	}

	public void setGalleryImageName(String galleryImageName) {
		this.galleryImageName = galleryImageName;
	}

	public String getOverlayImageName() {
		return overlayImageName;
	}

	public void setOverlayMoviePath(String overlayMoviePath) {
		this.overlayMoviePath = overlayMoviePath;
	}

	public String getOverlayMoviePath() {
		return overlayMoviePath;
	}

	public void setOverlayImageName(String effectImageName) {
		this.overlayImageName = effectImageName;
	}

	public String getOverlayMovieName() {
		return overlayMovieName;
	}

	public String getOverlayMovie() {
		// Joins folder and file name with a slash; if either is unset, String.format writes "null"
		// in its place.
		return String.format("%s/%s", overlayMoviePath, overlayMovieName);
	}

	public void setDurationInMillis(int durationInMillis) {
		this.durationInMillis = durationInMillis;
	}

	public int getDurationInMillis() {
		return durationInMillis;
	}

	public String getEffectThumbnailImageName() {
		return effectThumbnailImageName;
	}

	public void setEffectThumbnailImageName(String effectThumbnailImageName) {
		this.effectThumbnailImageName = effectThumbnailImageName;
	}

	public String getPreRecordImageName() {
		return preRecordImageName;
	}

	public void setPreRecordImageName(String preRecordImageName) {
		this.preRecordImageName = preRecordImageName;
	}

}
