/*
 * Holds the process-wide directory address: the setters on any instance write static fields. While
 * host is null or port is 0, the getters fall back to the first comma-separated PMIIP and PMIPort
 * settings.
 */
package jit.pms.certdistribution;

import com.talvevo.attr.JMConfig;
import com.talvevo.util.LDAPReader;

/**
 * 所有PMIDataWorker共用的PMI目录参数，未设置时取配置文件中的第一个PMIIP及PMIPort
 */
public class LDAPConfig
{
    private static String host = null;
    private static int port = 0;

    public void setHost(String host)
    {
        LDAPConfig.host = host;
    }

    public void setPort(int port)
    {
        LDAPConfig.port = port;
    }

    static String getHost()
    {
        if (host == null)
            return LDAPReader.strSplit(JMConfig.getInstance().getParam("PMIIP", "127.0.0.1"), ",")[0];
        return host;
    }

    static String getPort()
    {
        // Zero means unset, so setPort(0) brings back the configured port.
        if (port == 0)
            return LDAPReader.strSplit(JMConfig.getInstance().getParam("PMIPort", "389"), ",")[0];
        return String.valueOf(port);
    }
}
