/*
 * Parses distinguished-name strings with BouncyCastle's X509Name, using a lookup table that also
 * accepts S as the province attribute. It can check a DN, return its normalized form, list the
 * values of one attribute and compare two names. An instance holds one parsed name in x509, set by
 * the String constructor or replaced by each DNConvert or dnSort call. getDNInfo, tostring and
 * equals(String) read that name, while dnCheck and equals(String) parse their own input without
 * touching x509.
 */
package com.talvevo.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * DN解析及转换类
 */
public class DNTool {
    private X509Name x509 = null;
    /** X509Name的默认关键字，另将S作为省(ST)读取 */
    private static final Hashtable LOOKUP = new Hashtable(X509Name.DefaultLookUp);
    static {
        LOOKUP.put("s", X509Name.ST);
    }

    public DNTool() {
    }

    /**
     * 构造函数
     *
     * @param dn
     *            输入的DN字串
     */
    public DNTool(String dn) {
        // The input is trimmed first; a DN that X509Name rejects makes the constructor throw.
        x509 = new X509Name(false, LOOKUP, dn.trim());
    }

    /**
     * DN检查函数。在严格按照X500标准情况下,空格，左括号和各属性之间分隔符-逗号前都可以存在任意数量的空格。
     * 在这几种位置使用其它的separator，或使用非法的关键字或重复的关键字时会抛出异常，默认支持的关键字有：
     * OID,CN,L,ST,O,OU,C
     * ,STREET,EMAILADDRESS,E,DC,UID,SURNAME,GIVENNAME,INITIALS,
     * GENERATION,T,SN,UNSTRUCTUREDNAME,UNSTRUCTUREDADDRESS,DATEOFBIRTH
     * ,PLACEOFBIRTH,GENDER,
     * COUNTRYOFCITIZENSHIP,COUNTRYOFRESIDENCE,NAMEANDSTREETADDRESSOFEMPLOYER,POSTALCODE
     * ,BUSINESSCATEGORY
     * 不区分大小写。
     *
     * @param dn
     *            输入的dn字串
     * @return 符合DN结构化要求时返回true，反之返回false
     * @exception Exception
     */
    public boolean dnCheck(String dn) throws Exception {
        try {
            // The parsed result is discarded and only whether parsing throws matters, so a null dn
            // also yields false.
            new X509Name(false, LOOKUP, dn.trim());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 从DN对象中得到所需属性。
     *
     * @param dnName
     *            属性名
     * @return 属性名对应的值
     */
    public List getDNInfo(String dnName) {
        if (x509 == null) {
            return null;
        }
        int index = 0;
        List list = new ArrayList();

        dnName = dnName.toUpperCase();

        Vector values = x509.getValues();
        Vector oids = x509.getOIDs();
        // The lookup keys are lower-case, so the name matches case-insensitively: ST, st and S all
        // map to the province OID.
        Object oid = LOOKUP.get(dnName.toLowerCase());
        // An unknown attribute name returns null rather than an empty list; a known one absent
        // from the DN returns an empty list.
        if (oid == null) {
            return null;
        }

        // Collects every value whose OID matches, in DN order, so repeated attributes all appear.
        for (; index != oids.size(); index++) {
            if (oid.equals(oids.get(index))) {
                list.add(values.elementAt(index));
            }
        }
        return list;
    }

    /**
     * 把DN转换为X500标准格式。
     *
     * @param dn
     *            待转换的DN字串
     * @return X500标准格式的DN字串
     */
    public String dnSort(String dn) throws Exception {
        return DNConvert(dn);
    }

    /**
     * 把DN转换为X500标准格式。
     *
     * @param dn
     *            待转换的DN字串
     * @return X500标准格式的DN字串
     */
    public String DNConvert(String dn) throws Exception {
        X509Name name = new X509Name(false, LOOKUP, dn.trim());
        // Replaces this instance's stored name as a side effect, so later getDNInfo, tostring and
        // equals calls use the converted DN.
        x509 = name;
        return name.toString().trim();
    }

    public boolean equals(Object dn) {
        if (this == dn) {
            return true;
        }
        if (!(dn instanceof DNTool)) {
            return false;
        }
        // Compares using the other instance's string form; when that instance holds no DN, the
        // string is null and equals(String) returns false.
        return equals(((DNTool) dn).tostring());
    }

    /**
     * 判断输入的DN字串和本实例的DN是否相等。
     * 首先把传入的DN转化成标准格式，然后与X509Name类中的toString()所得到的字串进行比对。
     *
     * @param dn
     *            待比较的DN
     * @return 相等时返回true，反之返回false
     */
    public boolean equals(String dn) {
        String tmp = null;
        try {
            // 不能用DNConvert，它会覆盖本实例的DN
            tmp = new X509Name(false, LOOKUP, dn.trim()).toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False when either side is missing, that is, when the input failed to parse or this
        // instance holds no DN.
        return tmp != null && x509 != null && tmp.equals(x509.toString().trim());
    }

    public String tostring() {
        if (x509 == null) {
            return null;
        }
        return x509.toString().trim();
    }

    public static void main(String[] args) throws Exception {
        String dn1 = "cn=张三,  o=示例公司,ou=kdk ," + "e=zs@mail.example,c=cn";
        String dn2 =
                "cn=张三,o=示例公司," +
                "ou=kdk,e=zs@mail.example,c=cn";
        String dn3 = "CN=ABC, O=ACME ,C=CN,OU=123";
        String dn4 = "ou=123,c=cn,o=acme,cn=abc";
        String dn5 = "s=123,e=cn,t=jit,c=cn,s=qqq";


        DNTool tool = new DNTool();

        System.out.println("old1:");
        System.out.println(dn1);
        System.out.println("new1:");
        System.out.println(tool.DNConvert(dn1));
        System.out.println("old3:");
        System.out.println(dn3);
        System.out.println("new3:");
        System.out.println(tool.DNConvert(dn3));

        System.out.println("old4:");
        System.out.println(dn4);
        System.out.println("new4:");
        System.out.println(tool.DNConvert(dn4));

        System.out.println("old5:");
        System.out.println(dn5);
        System.out.println("new5:");
        System.out.println(tool.DNConvert(dn5));

        String dn = "cn=ABC, o=ACME ,c=CN,ou=123";
        DNTool tool2 = new DNTool(dn);
        System.out.println("this is the dn: " + tool2.tostring());
        // tool2 keeps its own parsed DN here, because equals(String) parses the argument
        // separately.
        if (tool2.equals("CN=ABC,O=ACME,C=CN,OU=123")) {
            System.out.println("the two dn is equals");
        } else {
            System.out.println("the two dn is not equals");
        }
        // tool last converted dn5, so this lists the values given under S in dn5.
        List list = tool.getDNInfo("s");
		for (int i = 0; i < list.size(); i++) {
        	System.out.println(list.get(i).toString());
		}
    }
}
