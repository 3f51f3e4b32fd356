/*
 * Holds current, latest and minimum version strings, each with a getter and setter.
 */
package app.model;

public class VersionInfo {
	/**
	 * Each version starts as the text 0.0, so a getter never returns null unless a setter stores
	 * null.
	 */
	private String currentVersion="0.0";
	private String latestVersion="0.0";
	private String minimumVersion="0.0";
	public String getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public String getMinimumVersion() {
		return minimumVersion;
	}
	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}
	public String getLatestVersion() {
		return latestVersion;
	}
	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}
}
