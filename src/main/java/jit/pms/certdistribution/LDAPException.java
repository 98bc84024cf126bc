/*
 * PMSException subtype for directory failures; it passes the reason, position and description
 * through unchanged.
 */
package jit.pms.certdistribution;

import jit.pms.PMSException;

/**
 * PMI目录访问异常
 */
public class LDAPException extends PMSException
{
    public LDAPException(String reason, String position, String description)
    {
        super(reason, position, description);
    }
}
