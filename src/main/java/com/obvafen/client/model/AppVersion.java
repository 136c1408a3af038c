/*
 * Holds a version-check response: a maintenance flag, minimum and live version strings, and an
 * optional update title and message, each bound to a short JSON key, with unknown keys ignored.
 * convertToInteger turns a version string into an int by keeping only its digits.
 * getShortMinVersion applies that to minVersion and pads short results to three digits.
 */
package com.obvafen.client.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppVersion {

	public boolean isInMaintenanceMode() {
		return inMaintenanceMode;
	}

	public void setInMaintenanceMode(boolean inMaintenanceMode) {
		this.inMaintenanceMode = inMaintenanceMode;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public String getLiveVersion() {
		return liveVersion;
	}

	public void setLiveVersion(String liveVersion) {
		this.liveVersion = liveVersion;
	}

	public String getUpdateTitle() {
		return updateTitle;
	}

	public void setUpdateTitle(String updateTitle) {
		this.updateTitle = updateTitle;
	}

	public String getUpdateMessage() {
		return updateMessage;
	}

	public void setUpdateMessage(String updateMessage) {
		this.updateMessage = updateMessage;
	}

    public boolean hasMinVersion() {
        return !TextUtils.isEmpty(minVersion);
    }

	public boolean hasUpdateText() {
		// True only when both the title and the message are non-empty.
		return !TextUtils.isEmpty(updateMessage) && !TextUtils.isEmpty(updateTitle);
	}

	/**
	 * Pads short results by one digit: "1.2" parses to 12, which is under 100 and becomes 120,
	 * matching "1.2.0". "1.2.3" parses to 123 and stays. A missing or unparsable minVersion gives
	 * 0, and 0 times 10 is still 0.
	 */
	public int getShortMinVersion() {
		int smin = convertToInteger(minVersion);
		if (smin < 100) {
			smin *= 10;
		}
		return smin;
	}

	/**
	 * Drops every non-digit, so "v2.10.1" becomes 2101. A null or empty string returns 0 without
	 * parsing. A string with no digits, or with more digits than an int holds, makes
	 * Integer.valueOf throw; that is printed and the method also returns 0.
	 */
	public static int convertToInteger(String val) {
		int version = 0;
		if (!TextUtils.isEmpty(val)) {
			try {
				version = Integer.valueOf(val.replaceAll("[^\\d]", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return version;
	}

	@JsonProperty("sm")
	private boolean inMaintenanceMode;
	@JsonProperty("mv")
	private String minVersion;
	@JsonProperty("lv")
	private String liveVersion;
	@JsonProperty("title")
	private String updateTitle;
	@JsonProperty("message")
	private String updateMessage;
}
