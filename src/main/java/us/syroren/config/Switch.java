/*
 * Holds one section of settings as a plain mutable bean: an on/off flag, a permission name and two
 * message texts, each read and written through its own getter and setter with no checks.
 */
package us.syroren.config;

/**
 * The switchMessages section of config.yml: the texts broadcast when a player moves between servers.
 */
public class Switch {
	/**
	 * Java's default makes this false until setEnabled is called.
	 */
	private boolean enabled;
	private String silentPermission;
	private String connect;
	private String disconnect;
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getSilentPermission() {
		return silentPermission;
	}
	public void setSilentPermission(String silentPermission) {
		this.silentPermission = silentPermission;
	}
	public String getConnect() {
		return connect;
	}
	public void setConnect(String connect) {
		this.connect = connect;
	}
	public String getDisconnect() {
		return disconnect;
	}
	public void setDisconnect(String disconnect) {
		this.disconnect = disconnect;
	}
}
