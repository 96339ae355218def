/*
 * Holds the two message sections of config.yml, which SnakeYAML fills through these setters when
 * loading the file as a bean.
 */
package us.syroren.config;

public class Configuration {
	private Strings messages;
	private Switch switchMessages;
	
	public Strings getMessages() {
		return messages;
	}
	public void setMessages(Strings messages) {
		this.messages = messages;
	}
	public Switch getSwitchMessages() {
		return switchMessages;
	}
	public void setSwitchMessages(Switch switchMessages) {
		this.switchMessages = switchMessages;
	}
}
