/*
 * Pairs a success flag with a description string, set either through the constructor or through
 * the setters.
 */
package cn.com.selralor.tstar.op.bean;

public class TStarResult {
	private boolean ok;
	private String describ;
	
	public TStarResult(){}
	public TStarResult(boolean ok, String describ) {
		super();
		this.ok = ok;
		this.describ = describ;
	}
	
	public boolean isOk() {
		return ok;
	}
	public void setOk(boolean ok) {
		this.ok = ok;
	}
	public String getDescrib() {
		return describ;
	}
	public void setDescrib(String describ) {
		this.describ = describ;
	}
}
