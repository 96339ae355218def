package us.syroren.config;

/**
 * The messages section of config.yml: the texts broadcast when a player joins or leaves the network.
 */
public class Strings {
	private boolean enabled;
	private String silentPermission;
	private String login;
	private String logout;
	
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
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getLogout() {
		return logout;
	}
	public void setLogout(String logout) {
		this.logout = logout;
	}
}
