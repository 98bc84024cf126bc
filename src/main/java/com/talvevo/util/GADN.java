/*
 * Splits a comma-separated subject DN into name, ID number and unit string by field position; a DN
 * with fewer than eight parts leaves all three empty.
 */
package com.talvevo.util;

/**
 * 该类针对公安业务DN，用于对公安证书DN规整及部分属性取得。
 */
public class GADN {
    /** 姓名 */
    public String name = "";
    /** 民警身份证号 */
    public String idn = "";
    /** 单位串 */
    public String uid = "";

    public GADN() {
    }

    /**
     * DN传入并开始解析。
     */
    public GADN(String dn) {
        parserDN(dn.split(","));
    }

    /**
     * DN字段分割并规整为姓名、身份证号、组织机构串。
     */
    public void parserDN(String[] parts) {
        if (null == parts || parts.length < 8) {
            return;
        }
        int index = 0;
        int i = 0;
        int j = 0;
        for (i = 0; i < parts.length; i++) {
            // If no part starts with CN, index stays 0 and the first part is used.
            if (parts[i].trim().startsWith("CN")) {
                index = i;
                break;
            }
        }
        // 取等号后部分
        name = parts[index].split("=")[1].trim();
        // 姓名+身份证号整体赋值name变量
        // 拆分姓名身份证号
        if ((i = name.indexOf(" ")) != -1) {
            // A CN value of NAME 1234 splits at its first space into name NAME and idn 1234;
            // without a space, idn stays empty.
            idn = name.substring(i + 1).trim();
            name = name.substring(0, i).trim();
        }
        for (i = 0; i < parts.length; i++) {
            // The first part starting with S wins, which includes ST or STREET; if none matches,
            // index keeps the CN position.
            if (parts[i].trim().startsWith("S")) {
                index = i;
                break;
            }
        }
        // 从S字段起向前拼接6个字段的值
        for (j = 0, i = index; j < 6; j++, i--) {
            // Values are appended from index back to index-5, so with S at position 7 the uid
            // joins parts 7, 6, 5, 4, 3 and 2.
            uid += parts[i].split("=")[1].trim();
        }
    }
}
