/*
 * Exception that carries a reason, a position and an optional description. The three constructors
 * that take a log4j Category write these fields to it at error level while the exception is built,
 * and the first of them also writes the given stack frames. The two constructors without a
 * Category only store the fields. getDescription turns a missing description into an empty string,
 * while getReason and getPosition return what was stored, which may be null.
 */
package jit.pms;

import org.apache.log4j.Category;

public class PMSException extends Exception
{
  private String m_Reason = null;
  private String m_Position = null;
  private String m_Description = null;

  /**
   * Logs the three fields, then one line per frame in the form Class.method(File:line); p_Stack
   * and log must be non-null, or construction ends in a NullPointerException.
   */
  public PMSException(String p_Reason, String p_Position, String p_Description, StackTraceElement[] p_Stack, Category log)
  {
    m_Reason = p_Reason;
    m_Position = p_Position;
    m_Description = p_Description;

    log.error("reason:" + p_Reason);
    log.error("position:" + p_Position);
    log.error("Description:" + p_Description);
    log.error("发生异常时Stack情况:");
    for(int i=0;i<p_Stack.length;i++)
    {
      log.error(p_Stack[i].getClassName()+"."+p_Stack[i].getMethodName()+
                 "("+p_Stack[i].getFileName()+":"+p_Stack[i].getLineNumber()+")");
    }
  }

  public PMSException(String p_Reason, String p_Position,  String p_Description, Category log)
  {
    m_Reason = p_Reason;
    m_Position = p_Position;
    m_Description = p_Description;

    log.error("reason:" + p_Reason);
    log.error("position:" + p_Position);
    log.error("Description:" + p_Description);
  }

  /**
   * The description stays null here, so getDescription will return an empty string.
   */
  public PMSException(String p_Reason, String p_Position, Category log)
  {
    m_Reason = p_Reason;
    m_Position = p_Position;

    log.error("reason:" + p_Reason);
    log.error("position:" + p_Position);
  }

  /**
   * Stores the fields without logging; nothing is passed to Exception, so getMessage() stays null
   * for every constructor.
   */
  public PMSException(String p_Reason, String p_Position,  String p_Description)
  {
    m_Reason = p_Reason;
    m_Position = p_Position;
    m_Description = p_Description;
  }

  public PMSException(String p_Reason, String p_Position)
  {
    m_Reason = p_Reason;
    m_Position = p_Position;
  }

  public String getDescription()
  {
    if(m_Description==null)
    	return "";
	return m_Description;
  }

  public String getPosition()
  {
    return m_Position;
  }

  public String getReason()
  {
    return m_Reason;
  }
}
