/*
 * Holds five mutable settings, three ints and two strings, each read and written through a plain
 * getter and setter pair without validation.
 */
package cn.com.selralor.tstar.rp.driver;

public class AppConfig {
	/**
	 * Until a setter runs, the int fields read as 0 and the String fields as null; setters accept
	 * any value, negatives and null included.
	 */
	private int workNum;
	private int inputNum;
	private String topic;
	private int reliable;
	private String terminalType;

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public int getInputNum() {
		return inputNum;
	}

	public void setInputNum(int inputNum) {
		this.inputNum = inputNum;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getWorkNum() {
		return workNum;
	}

	public void setWorkNum(int workNum) {
		this.workNum = workNum;
	}

	public int getReliable() {
		return reliable;
	}

	public void setReliable(int reliable) {
		this.reliable = reliable;
	}
}
