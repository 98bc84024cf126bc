/*
 * Checked exception for rule errors that keeps a description and a reason and also joins both into
 * its message.
 */
package jit.pms.app.rolerules;

public class MatchException extends Exception {
	private String desc  = null;
	private String reason = null;



	public MatchException(String desc, String reason)
	{
		 super("描述:["+desc+"] 原因:["+reason+"]");
		 this.desc = desc;
		 this.reason = reason;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getReason()
	{
		return reason;
	}
}
