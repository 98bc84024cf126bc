/*
 * Derives a four-character user type code from an X.509 identity certificate plus an application
 * code and a local code supplied by the caller. The caller sets the certificate with setx509 and
 * sets both codes, then calls getUsertypeCode or getCommonUserTypeCode. Both run genCertCode,
 * which has parserDN split the subject DN into region and unit fields, reads two custom extensions
 * for the police type and post, and then walks a decision tree over these values. The DN fields
 * are not cleared between runs, so a value from an earlier certificate stays when a later DN lacks
 * that component. getExtensionMap separately turns the configured extensions into a name-to-text
 * map.
 */
package com.talvevo.attr;

import com.talvevo.exception.GACertParseException;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;

public class GenGACode {

    //X509证书
    private X509Certificate gax509Certificate = null;
    Logger logger = Logger.getLogger("pmsLogger");

    //[证书唯一性标识管理部分定义]国码代码
    private String gax509Fun = "";

    //[证书唯一性标识管理部分定义]单位码
    private String gax509Work = "";

    //[证书唯一性标识管理部分定义]岗位码
    private String gaxPost = "";

    //[证书唯一性标识管理部分定义]公安警种码
    private String policeType = "";

    //业务本地码之省码
    private String gaxS = "";

    //业务本地码之市码
    private String gaxLCity = "";

    //业务本地码之县码
    private String gaxLCounty = "";

    //业务码之检察系统码
    private String gaxOU78 = "";

    //业务码之警务区域码
    private String gaxOU9a = "";

    //毕查系统警种 码
    private String gaxOUbc = "";

    /**
     * Set by setAppCode. genCertCode rejects null or empty values and compares the first two
     * characters with policeType, so at least two characters are needed once those tests are
     * reached.
     */
    private String appCode = "";

    /**
     * Set by setLocalCode. genCertCode reads characters 0-2 as a province part, and in the city
     * branch also reads 2-4 and 2-6, so that branch needs at least six characters.
     */
    private String localCode = "";

    /**
     * Holds the DN text the last parserDN run actually split, which may have its OU and L pairs
     * swapped.
     */
    private String subjectDN = "";


    //扩展域专属部分
    private Map extInfoMap = new HashMap();


    /**
     * This getter and the five after it return values from the last parserDN run, or an empty
     * string before any run.
     */
    public String getgaxS() {
        return this.gaxS;
    }

    public String getgaxLCity() {
        return this.gaxLCity;
    }

    public String getgaxLCounty() {
        return this.gaxLCounty;
    }

    public String getgaxOU78() {
        return this.gaxOU78;
    }

    public String getgaxOU9a() {
        return this.gaxOU9a;
    }

    public String getgaxOUbc() {
        return this.gaxOUbc;
    }

    /**
     * The content of the DER OCTET STRING that getExtensionValue returns, read as UTF-8 text. An
     * absent extension gives null, and getOctets then throws.
     */
    private String extensionText(String oid) {
        // Characters at or below space are trimmed from both ends, so the post and police type
        // compare as bare codes in genCertCode and isLeader.
        return (new String(ASN1OctetString.getInstance(this.gax509Certificate.getExtensionValue(oid)).getOctets(),
            StandardCharsets.UTF_8)).trim();
    }

    /**
     * Each kz getter reads one extension under the 1.2.86.53525105.0 arc. JMConfig's default table
     * names .0.1 to .0.4 PositionLevel, Station, PoliceType and Position, and getkz3 and getkz4
     * feed policeType and gaxPost.
     */
    public String getkz1() {
        return extensionText("1.2.86.53525105.0.1");
    }
     public String getkz2() {
        return extensionText("1.2.86.53525105.0.2");
    }
     public String getkz3() {
        return extensionText("1.2.86.53525105.0.3");
    }
     public String getkz4() {
        return extensionText("1.2.86.53525105.0.4");
    }



    public Map getExtensionMap()
    {
        // The map is cleared first so it holds only this certificate's entries. The same map
        // object is returned on every call, so a reference a caller keeps changes on the next
        // call.
        this.extInfoMap.clear();
        // Only non-critical extensions are considered; a certificate without any returns an empty
        // map.
        Set critSet = this.gax509Certificate.getNonCriticalExtensionOIDs();
        if (critSet != null && !critSet.isEmpty()) {
            Iterator i = critSet.iterator();
            while(i.hasNext()) {
            	  String strOID = (String)i.next();
            	  // Calling getInstance makes sure JMConfig's constructor has filled the static
            	  // table before the lookup. OIDs not listed there are skipped, and a listed one
            	  // is stored under its configured name; for example, 1.2.86.53525105.0.3 becomes
            	  // PoliceType with the default table.
            	  if(JMConfig.getInstance().extInfoMap.containsKey(strOID))
            	  {
            	      extInfoMap.put(JMConfig.getInstance().extInfoMap.get(strOID.trim()),
            	      extensionText(strOID));
            	  }
            }
        }
        return this.extInfoMap;
    }



    /**
     * Must be called before parserDN or any getter that reads the certificate; until then the
     * field is null.
     */
    public void setx509 (X509Certificate gax509Certificate) {
        this.gax509Certificate = gax509Certificate;
    }

    //端口系统应用代码
    public void setAppCode (String appCode) {
        this.appCode = appCode;
    }
    //端口系统本地码
    public void setLocalCode (String localCode) {
        this.localCode = localCode;
    }
    //得到用户类型码

    public String getUsertypeCode() throws GACertParseException{
        // genCertCode is evaluated before policeType is read, so the police type comes from the
        // same run. Example: 1121 with police type 02 gives 11210200. Any failure, including a
        // GACertParseException from genCertCode, is logged and replaced by a generic one.
        try{return String.valueOf(genCertCode()) + policeType + "00";
        } catch(Exception e) {
            logger.error("无法解析出用户类型码" + e.toString());
            throw new GACertParseException("无法解析出用户类型码");
        }
    }

    //得到通用的用户类型码

    public String getCommonUserTypeCode() throws GACertParseException{
        // Same derivation, padded with 0000 instead of the police type; exceptions from
        // genCertCode pass through without being wrapped.
        return String.valueOf(genCertCode()) + "0000";
    }

    /**
     * Both extensions must be present, because extensionText throws when one is absent.
     */
    private void getX509Value(){
        policeType = getkz3();
        gaxPost = getkz4();
    }

    //处理C在后的DN

    private void forwardParser(Vector tempPartDN) throws GACertParseException {
        // Walks the trimmed DN components in CN-first order. An OU component and the one after it
        // fill gaxOUbc and then gaxOU9a, an O component fills gaxOU78, an L component and the next
        // one fill gaxLCounty and then gaxLCity, and a component starting with ST fills gaxS.
        // Anything else, such as CN or C, is skipped. The OU, O and L tests match anywhere in the
        // component, but the ST test matches only at its start.
        try {
            for (int i = 0; i < tempPartDN.size(); i++) {
                String tempgax = (String) tempPartDN.get(i);
                if(tempgax.indexOf("OU=") <= -1 && tempgax.indexOf("ou=") <= -1 &&
		tempgax.indexOf("OU =") <= -1 && tempgax.indexOf("ou =") <= -1) {
                    if(tempgax.indexOf("O=") <= -1 && tempgax.indexOf("o=") <= -1 &&
		    tempgax.indexOf("O =") <= -1 && tempgax.indexOf("o =") <= -1) {
                        if(tempgax.indexOf("L=") <= -1 && tempgax.indexOf("l=") <= -1 &&
			tempgax.indexOf("L =") <= -1 && tempgax.indexOf("l =") <= -1) {
                            if(tempgax.indexOf("ST=") == 0 || tempgax.indexOf("st=") == 0 ||
			    tempgax.indexOf("ST =") == 0 || tempgax.indexOf("st =") == 0) {
                                // The value is everything after the first equals sign; for
                                // example, ST=11 gives 11.
                                gaxS = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                            }
                        } else {
                            gaxLCounty = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                            // The L pair must be adjacent. An L as the last component makes
                            // get(i+1) throw, which ends up as GACertParseException.
                            String tempgax1 = (String) tempPartDN.get(i + 1);
                            gaxLCity = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
                            // Skips the partner component so it is not classified again on its
                            // own.
                            i++;
                        }
                    } else {
                        gaxOU78 = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                    }
                } else {
                    // Example: OU=03 followed by OU=00 sets gaxOUbc to 03 and gaxOU9a to 00.
                    String tempgax1 = (String) tempPartDN.get(i + 1);
                    gaxOUbc = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                    gaxOU9a = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
                    i++;
                }
            }
        } catch(Exception e) {
            logger.error("无法正确解析该身份证书" + e.toString());
            throw new GACertParseException("无法正确解析该身份证书");
        }
    }

    //处理C在前的DN
    private void reverseParser(Vector tempPartDN) throws GACertParseException {
        // Mirrors forwardParser for C-first order with the roles inside each pair swapped. The
        // first L goes to gaxLCity and the second to gaxLCounty, and the first OU goes to gaxOU9a
        // and the second to gaxOUbc.
        try {
            for (int i = 0; i < tempPartDN.size(); i++) {
                String tempgax = (String) tempPartDN.get(i);
                if(tempgax.indexOf("OU=") <= -1 && tempgax.indexOf("ou=") <= -1 &&
		tempgax.indexOf("OU =") <= -1 && tempgax.indexOf("ou =") <= -1) {
                    if(tempgax.indexOf("O=") <= -1 && tempgax.indexOf("o=") <= -1 &&
		    tempgax.indexOf("O =") <= -1 && tempgax.indexOf("o =") <= -1) {
                        if(tempgax.indexOf("L=") <= -1 && tempgax.indexOf("l=") <= -1 &&
			tempgax.indexOf("L =") <= -1 && tempgax.indexOf("l =") <= -1) {
                            if(tempgax.indexOf("ST=") == 0 || tempgax.indexOf("st=") == 0 ||
			    tempgax.indexOf("ST =") == 0 || tempgax.indexOf("st =") == 0) {
                                gaxS = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                            }
                        } else {
                            String tempgax1 = (String) tempPartDN.get(i + 1);
                            gaxLCity = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                            gaxLCounty = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
                            i++;
                        }
                    } else {
                        gaxOU78 = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                    }
                } else {
                    String tempgax1 = (String) tempPartDN.get(i + 1);
                    gaxOU9a = tempgax.substring(tempgax.indexOf("=") + 1, tempgax.length());
                    gaxOUbc = tempgax1.substring(tempgax1.indexOf("=") + 1, tempgax1.length());
                    i++;
                }
            }
        } catch(Exception e) {
            logger.error("无法正确解析该身份证书" + e.toString());
            throw new GACertParseException("无法正确解析该身份证书");
        }
    }

    //CN在前的DN：交换第2、3个及第5、6个成分
    private String reverseDnStartWithCN(String dn){
        // Tokens are not trimmed here, so spaces after commas stay in the rejoined text until
        // parserDN trims them. The DN needs at least six components, or get throws.
        List vector = new Vector();
        StringTokenizer st = new StringTokenizer(dn,",");
        while(st.hasMoreTokens()){
            vector.add(st.nextToken());
        }

        // Example: CN=a, OU=x, OU=y, O=z, L=p, L=q becomes CN=a, OU=y, OU=x, O=z, L=q, L=p, so
        // forwardParser then assigns each pair the other way round.
        String tempstr = (String)vector.get(1);
        vector.set(1,vector.get(2));
        vector.set(2,tempstr);
         tempstr = (String)vector.get(4);
        vector.set(4,vector.get(5));
        vector.set(5,tempstr);
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<vector.size();i++){
            sb.append(vector.get(i)).append(",");
        }
        // Drops the comma appended after the last component.
        return sb.toString().substring(0,sb.toString().lastIndexOf(","));
    }

    //C在前的DN：交换第3、4个及第6、7个成分
    private String reverseDnStartWithC(String dn){
        // Same idea for the C-first layout; at least seven components are needed.
        List vector = new Vector();
        StringTokenizer st = new StringTokenizer(dn,",");
        while(st.hasMoreTokens()){
            vector.add(st.nextToken());
        }

        // Example: in C=c, ST=s, L=a, L=b, O=z, OU=x, OU=y, the L pair at indexes 2 and 3 and the
        // OU pair at indexes 5 and 6 change places. The two swaps touch separate indexes, so their
        // order does not matter.
        String tempstr = (String)vector.get(5);
        vector.set(5,vector.get(6));
        vector.set(6,tempstr);
         tempstr = (String)vector.get(2);
        vector.set(2,vector.get(3));
        vector.set(3,tempstr);
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<vector.size();i++){
            sb.append(vector.get(i)).append(",");
        }
        return sb.toString().substring(0,sb.toString().lastIndexOf(","));
    }

    public void setSubjectDN(String dn){
        this.subjectDN = dn;
    }

    public String getSubjectDN(){
        return this.subjectDN;
    }

    //校验DN：根据DN字段调整解析方法
    public void parserDN() throws GACertParseException {
        try {
                String tempDN = gax509Certificate.getSubjectDN().toString();

	//判断颁发时间是否在过渡期内，此期间内的部分证书需调整DN成分顺序
                Date date= gax509Certificate.getNotBefore();
                // Only year, month and day are set, so both bounds keep the current time of day
                // and milliseconds from getInstance. The window spans one calendar month.
                Calendar ca=Calendar.getInstance();
                ca.set(2004,Calendar.NOVEMBER,1);
                long startTime = ca.getTime().getTime();
                ca.set(2004,Calendar.DECEMBER,1);
                long endTime = ca.getTime().getTime();
                // Both bounds are compared inclusively with the certificate's notBefore.
                long certTime= date.getTime();

                String l1 = "";
                String l2 = "";
                String whichMethod="";  //代表使用 那个方法

                // CN= does not contain C=, so the two indexOf calls find different components.
                // When no C= is present, indexOf gives -1 and the else branch runs.
                if(tempDN.indexOf("CN=") < tempDN.indexOf("C=")){
                    //CN在前
                    l2 = tempDN.substring(tempDN.indexOf("L=")+2,tempDN.indexOf("L=")+4);
                    l1 = tempDN.substring(tempDN.indexOf("L=")+8,tempDN.indexOf("L=")+10);
                    whichMethod = "reverseDNtartWithCN";
                }else{
                    //CN在后
                    l1 = tempDN.substring(tempDN.indexOf("L=")+2,tempDN.indexOf("L=")+4);
                    l2 = tempDN.substring(tempDN.indexOf("L=")+8,tempDN.indexOf("L=")+10);
                    whichMethod = "reverseDNtartWithC";
                }

                // Reorders only when all three conditions hold: the pair is not city 01 with
                // county 05, the DN contains ST=11, and notBefore is inside the window. Example:
                // l1=02 and l2=05 with ST=11 inside the window reorders; l1=01 and l2=05 keeps the
                // DN as given.
                if((!l1.equals("01") || !l2.equals("05")) && tempDN.indexOf("ST=11") != -1 &&
                  certTime >= startTime && certTime <= endTime){
                    if(whichMethod.equals("reverseDNtartWithCN")){
                       setSubjectDN(reverseDnStartWithCN(tempDN));
                    }else{
                       setSubjectDN(reverseDnStartWithC(tempDN));
                    }
                }else{
                    setSubjectDN(tempDN);

                }

                //切分字段（一个一个字段）
                StringTokenizer st = new StringTokenizer(getSubjectDN(), ",");
                Vector tempPartDN = new Vector();

                //逐个取得并切分字段并去掉空白字符
                while (st.hasMoreTokens()) {
                    // Trimming removes the space after each comma, so tests such as indexOf("ST=")
                    // == 0 can match at the start of a component.
                    String dnPart = st.nextToken();
                    //去掉空白字符
                    dnPart = dnPart.trim();
                    tempPartDN.add(dnPart);
                }

                //分别处理C=在前还是在后

                if(tempDN.indexOf("C=") <= tempDN.indexOf("CN=") && tempDN.indexOf("C =") <= tempDN.indexOf("CN =")) {
                    // The layout is judged on the original tempDN, not on the reordered text. When
                    // neither the spaced form C = nor CN = appears, both of those indexOf calls
                    // give -1, so only the unspaced comparison decides.
                    reverseParser(tempPartDN);
                } else {
                    forwardParser(tempPartDN);
                }
        } catch(Exception e) {
            // Any failure above, including index errors from short or unexpected DNs, is logged
            // and rethrown as one generic GACertParseException.
            logger.error("无法正确解析该身份证书" + e.toString());
            throw new GACertParseException("无法正确解析该身份证书");
        }
    }




    //认证码生成：
    private String genCertCode() throws GACertParseException {
        // parserDN runs first so that gaxS and the other DN fields describe this certificate. The
        // app and local codes are checked only after parsing and reading the extensions succeed.
        parserDN();
        getX509Value();
        if (appCode == null || appCode.equals("")) {
            throw new GACertParseException("请设置应用代码！");
        }
        if (localCode == null || localCode.equals("")) {
            throw new GACertParseException("请设置本地码！");
        }


        //省系统注册
        if (gaxS.equals("01")) {
            //省检察
            if (gaxOU78.equals("00")) {
                // With gaxS 01 the code starts with 1 whatever localCode holds. An OU78 of 00
                // decides at once: post 0001 gives 1111, and any other post gives 1133.
                if (isLeader(gaxPost)) {
                    return("1111");
                } else {
                    return("1133");
                }
            }
            //非省检察
            //基层单位：按照code第一、二字节的警种对应
            if (policeType.equals(appCode.substring(0, 2))) {
                //归属区县
                if (gaxOU9a.equals("00")) {
                    // Reached when policeType equals the first two characters of appCode, such as
                    // police type 02 with an appCode starting 02. gaxOU9a 00 is tested before
                    // gaxOUbc 00, so when both are 00 the OU9a result wins; for example, post 0001
                    // gives 1121.
                    if (isLeader(gaxPost)) {
                        return("1121");
                    } else {
                        return("1123");
                    }
                }
                //归属总队支队，对应的岗位是支队或者总队领导：可登陆区县车管所也可登陆总队支队
                else if (gaxOUbc.equals("00")) {
                    if (isLeader(gaxPost)) {
                        return("1122"); //登陆支队//省车管所
                    } else {
                        return("1123");
                    }
                } else {
                    return("1123");
                }
            } else {
                //归属区县
                if (gaxOU9a.equals("00")) {
                    if (isLeader(gaxPost)) {
                        return("1131");
                    } else {
                        return("1133");
                    }
                }
                //归属区县
                else if (gaxOUbc.equals("00")) {
                    if (isLeader(gaxPost)) {
                        return("1132");
                    } else {
                        return("1133");
                    }
                } else {
                    return("1133");
                }
            }
        }
        //市系统注册
        //省注册单位为市，OU9a或者OUbc对应岗位是支队或者总队领导：可登陆区县车管所、也可登陆总队支队
        else if ((gaxS.equals(localCode.substring(0, 2)))
                 || (localCode.substring(0, 2).equals("01"))) {
            //归属系统全部为0
            if ((gaxLCity + gaxLCounty).equals("0000")) {
                // Codes starting with 2 apply when gaxS equals the first two characters of
                // localCode, or when localCode itself starts with 01. A localCode starting with 01
                // therefore sends every province here except 01, which was handled above. City and
                // county both 00 give a second digit of 1.
                if (gaxOU78.equals("00")) {
                    if (isLeader(gaxPost)) {
                        return("2111");
                    } else {
                        return("2133");
                    }
                }
                // policeType is compared with appCode only when gaxOU78 is not 00, because that
                // case has already returned.
                if (policeType.equals(appCode.substring(0, 2))) {
                    //归属区县
                      if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2121");
                        } else {
                            return("2123");
                        }
                    }
                    //归属总队支队，对应的岗位是支队或者总队领导：可登陆区县车管所也可登陆市总队支队
                    else if (gaxOUbc.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2122"); //登陆市支队
                        } else {
                            return("2123");
                        }
                    } else {
                        return("2123");
                    }
                } else {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2131");
                        } else {
                            return("2133");
                        }
                    } else if (gaxOUbc.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2132");
                        } else {
                            return("2133");
                        }
                    } else {
                        return("2133");
                    }

                }

            } //归属系统为市或者县都可以
            else if(gaxLCity.equals(localCode.substring(2,4)) || localCode.substring(0,2).equals("01")
            || localCode.substring(2,6).equals("0000")){   //管理局管理市级信息
                //县级车管所 ：只能登陆市总队或市支队
                if ((gaxOU78.equals("00")) && (gaxLCounty.equals("00"))) {
                    // Reached when the city equals characters 2-4 of localCode, when localCode
                    // starts with 01, or when characters 2-6 are 0000. Example: localCode 110100,
                    // city 01, county 05, OU78 00 and post 0002 give 2212.
                    if (isLeader(gaxPost)) {
                        return("2211");
                    } else {
                        return("2213");
                    }
                } else if ((gaxOU78.equals("00")) && !(gaxLCounty.equals("00"))) {
                    if (isLeader(gaxPost)) {
                        return("2212");
                    } else {
                        return("2213");
                    }
                }

                if (policeType.equals(appCode.substring(0, 2))) {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2221");
                        } else {
                            return("2223");
                        }
                    }
                    //归属总队支队，对应的岗位是支队或者总队领导：可登陆区县车管所也可登陆市总队支队
                    else if (gaxOUbc.equals("00")){
                        if (isLeader(gaxPost)) {
                            return("2222"); //登陆支队//省车管所
                        } else {
                            return("2223");
                        }
                    } else {
                        return("2223");
                    }
                }else if(policeType.equals("99")){ //该车管所为检察所时
                    // The 99 police type is tested only after the appCode match fails, so an
                    // appCode starting with 99 takes the branch above instead.
                    if(isLeader(gaxPost)){
                        return ("2241");  //省检察车管所检察长或者处长
                    }else {
                        return ("2243");
                    }
                } else {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2231");
                        } else {
                            return("2233");
                        }
                    }else {
                        //归属区县
                        if (gaxOUbc.equals("00")) {
                            if (isLeader(gaxPost)) {
                                return("2232");
                            } else {
                                return("2233");
                            }
                        } else {
                            return("2233");
                        }

                    }
                }
            }
            //属于本省的其他市
            else {
                // For another city in the same province, only OU78 and county both at 00 return
                // directly. OU78 00 with any other county falls through to the police type tests.
                if ((gaxOU78.equals("00")) && (gaxLCounty.equals("00"))) {
                    if (isLeader(gaxPost)) {
                        return("2311");
                    } else {
                        return("2333");
                    }
                }
                if (policeType.equals(appCode.substring(0, 2))) {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2321");
                        } else {
                            return("2323");
                        }
                    }
                    //归属总队支队
                    else if (gaxOUbc.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2322");
                        } else {
                            return("2323");
                        }
                    } else {
                        return("2333");
                    }
                } else {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("2331");
                        } else {
                            return("2333");
                        }
                    } else {
                        return("2333");
                    }
                }
            }
        }

        else { //该个人属于其他地区

            //全部0时为刑侦或者其他部门，却属于其他地区，一般情况下是不会发生这种情况的
            if ((gaxLCity + gaxLCounty).equals("0000")) {
                // Codes starting with 3 apply when gaxS matches neither 01 nor localCode's
                // province part and localCode does not start with 01. Example: gaxS 12, localCode
                // 110100, city and county 0000, OU78 00 and post 0001 give 3111.
                if (gaxOU78.equals("00")) {
                    if (isLeader(gaxPost)) {
                        return("3111");
                    } else {
                        return("3133");
                    }
                }
                //对应的警种处理
                if (policeType.equals(appCode.substring(0, 2))) {
                    //警种为号牌证件信息管理
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("3121");
                        } else {
                            return("3123");
                        }
                    }
                    //归属总队支队，对应的岗位是支队或者总队领导：可登陆区县车管所也可登陆总队支队
                    else if (gaxOUbc.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("3122"); //登陆支队//省车管所
                        } else {
                            return("3123");
                        }
                    } else {
                        return("3123");
                    }
                } else {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("3131");
                        } else {
                            return("3133");
                        }
                    } else {
                        return("3133");
                    }
                }
            } else if ((gaxLCounty.equals("00")) && (gaxOU78.equals("00"))) {
                //属于某市，但是属于市车管所
                if (isLeader(gaxPost)) {
                    // Reached when county and OU78 are both 00 but city and county together are
                    // not 0000.
                    return("3211");
                } else {
                    return("3233");
                }
            } else {
                //属于某县
                if (policeType.equals(appCode.substring(0, 2))) {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        // Covers every remaining case, including OU78 00 with a county other than
                        // 00, and county 00 with OU78 not 00.
                        if (isLeader(gaxPost)) {
                            return("3221");
                        } else {
                            return("3223");
                        }
                    }
                    //归属总队支队，对应的岗位是支队或者总队领导：可登陆区县车管所也可登陆总队支队
                    else if (gaxOUbc.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("3222"); //登陆支队//省车管所
                        } else {
                            return("3223");
                        }
                    } else {
                        return("3223");
                    }
                } else {
                    //归属区县
                    if (gaxOU9a.equals("00")) {
                        if (isLeader(gaxPost)) {
                            return("3231");
                        } else {
                            return("3233");
                        }
                    } else {
                        return("3233");
                    }

                }
            }
        }
    }

   //判断是否为领导
    private boolean isLeader(String theValue) {
        // Exact match only, so the trimmed post text from getkz4 must be 0001 or 0002.
        if (theValue.equals("0001") || theValue.equals("0002")) {
            return true;
        } else {
            return false;
        }
    }

}//类结束
