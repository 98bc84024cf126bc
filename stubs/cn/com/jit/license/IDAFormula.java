package cn.com.jit.license;

/**
 * Stand-in for the outside licence library: it has no licence server and no keys, so it always
 * refuses; every call throws LicenseException.
 */
public class IDAFormula
{
    private IDAFormula()
    {
    }

    public static IDAFormula getInstance(String licenceFile) throws LicenseException
    {
        throw new LicenseException("licence refused: [" + licenceFile + "] (stand-in library)");
    }

    public String getSystemValue1() throws LicenseException
    {
        throw new LicenseException("licence refused (stand-in library)");
    }

    public String getCustomValue(String name) throws LicenseException
    {
        throw new LicenseException("licence refused (stand-in library)");
    }
}
