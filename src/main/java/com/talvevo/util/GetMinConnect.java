/*
 * Picks the LDAP server that answers fastest. getConnection opens and closes a JNDI context to
 * each host/port pair in turn, times each attempt, and returns the pair with the smallest nonzero
 * time. For a pki lookup it also stores the server list, with the chosen server moved to the
 * front, in the static refer list that getReferParam returns. refer and pmirefer are static, so
 * every instance shares them.
 */
package com.talvevo.util;

import com.talvevo.exception.LDAPException;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class GetMinConnect {
    private static Logger logger = Logger.getLogger("pmsLogger");
    private static List refer;
    private static List pmirefer;

    /**
     * 设置存储ldap地址清单的链表
     * @param v ldap地址清单，所选地址排在首位
     */
    public void setReferParam(List v){
    	// An instance method, but it writes the static field, so the list is shared across
    	// instances.
    	refer=v;
    }
    
    public static List getReferParam()
    {
        return refer;
    }

    /**
     * Sets the PMI directory parameters.
     *
     * @param list the PMI directory parameters
     */
    public static void setPMIParam(List list)
    {
        pmirefer = list;
    }

    /**
     * Get the previous settings of PMI directory parameters.
     */
    public static List getPMIParam()
    {
        return pmirefer;
    }
    /**
     * 得到连接速度最快的ldap。
     *
     * @return a String array containing two elements. The first the IP address, the second the
     * port of the ldap.
     *
     * @throws Exception
     */
    public String[] getConnection(String[][] ldapInfo, String whichLdap) throws
            Exception {
        DirContext ctx = null;
        try {
            // Zero marks a host that could not be reached; each row of ldapInfo holds the host,
            // then the port.
            long[] connectTime = new long[ldapInfo.length];
            int minIndex = 0;
            int canConnectNumber = 0;
            java.util.List vector = new Vector();
            int i = 0;
            for (i = 0; i < ldapInfo.length; i++) {
                vector.add(ldapInfo[i]);
                Date beginTime = new Date();
                long temp1 = beginTime.getTime();
                Hashtable ldapconnect = new Hashtable();
                try {
                    ldapconnect.put("java.naming.factory.initial",
                                    "com.sun.jndi.ldap.LdapCtxFactory");
                    ldapconnect.put("java.naming.provider.url", "ldap://" +
                                    ldapInfo[i][0] + ":" +
                                    ldapInfo[i][1]);
                    ldapconnect.put("java.naming.security.authentication",
                                    "simple");
                    // Limits the connect wait for each host to 500 ms.
                    ldapconnect.put("com.sun.jndi.ldap.connect.timeout", "500");
                    ctx = new InitialDirContext(ldapconnect);
                    if (ctx != null) {
                        Date endTime = new Date();
                        long temp2 = endTime.getTime();
                        // Elapsed milliseconds from just before the context was created until it
                        // succeeded.
                        connectTime[i] = temp2 - temp1;
                        ctx.close();
                        canConnectNumber++;
                    } else {
                        connectTime[i] = 0;
                        ctx.close();
                    }
                } catch (Exception e) {
                    connectTime[i] = 0;
                }
            }
            if (canConnectNumber == 0) {
                logger.info("所有给定LDAP都无法连接！");
                throw new Exception("所有给定LDAP都无法连接！");
            }

            // Worked example: times 0, 30, 12 give minIndex 0 first (minTime is 0), then 1 because
            // minTime is still 0, then 2 because 12 is below 30, so the third server wins.
            long minTime = connectTime[0];
            for (i = 0; i < connectTime.length; i++) {
                if ((minTime == 0) ||
                    ((connectTime[i] != 0) &&
                     (minTime > connectTime[i]))) {
                    minIndex = i;
                    minTime = connectTime[i];
                }
            }
            if (whichLdap.equals("pki")) {
                logger.info("所选PKI LDAP为：" + ldapInfo[minIndex][0]);
            } else {
                logger.info("所选PMI LDAP为：" + ldapInfo[minIndex][0]);

            }
            String[] result = {
                    ldapInfo[minIndex][0], ldapInfo[minIndex][1]};

            // 把备用地址传到地址链中
            if (whichLdap.equals("pki")) {
                List newList = new Vector();
                // List [A,B,C] with C fastest becomes [C,A,B]: the chosen entry first, then the
                // rest in their original order.
                newList.add(vector.remove(minIndex));
                for (i = 0; i < vector.size(); i++) {
                    newList.add(vector.get(i));
                }
                this.setReferParam(newList);
            }

            return result;

        } catch (Exception e) {
            logger.info("LDAP连接异常" + e.toString());
            // Any failure, including the case where no server is reachable, is logged and rethrown
            // as an LDAPException that carries only a fixed message.
            throw new LDAPException("LDAP连接异常");
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

}
