package cn.com.jit.license;

/**
 * Stand-in for the outside licence library's exception (the library itself is not available).
 */
public class LicenseException extends Exception
{
    public LicenseException(String msg)
    {
        super(msg);
    }
}
