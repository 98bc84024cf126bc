/*
 * Loads role rules from GA43RoleRules.xml in the working directory, matches them against a fixed
 * set of attribute values, and prints each matched role's code, name and type. A missing file
 * raises FileNotFoundException, which the generic handler catches. A rule error prints its
 * description before its stack trace.
 */
package test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import jit.pms.app.rolerules.GARoleMatcher;
import jit.pms.app.rolerules.MatchException;
import jit.pms.app.rolerules.Role;
import jit.pms.app.rolerules.RoleMatcher;

public class Demo {
  public Demo() {
  }

  public static void main(String[] args) {
    try {

      InputStream rule = new FileInputStream("GA43RoleRules.xml");

      RoleMatcher matcher = new GARoleMatcher(rule);

      // Keys that are not set, such as City or County, are absent, so any EQ or UNEQ condition on
      // them evaluates to false.
      HashMap valueMap = new HashMap();
      valueMap.put(GARoleMatcher.APPLICATION_CODE, "13000");
      valueMap.put(GARoleMatcher.LOCAL_CODE, "010000");
      valueMap.put(GARoleMatcher.PROVINCE, "01");
      valueMap.put(GARoleMatcher.DIRECT_ORGANIZATION, "00");
      valueMap.put(GARoleMatcher.POSITION, "0001");

      Role[] res = matcher.match(valueMap);
      // A null result means no role matched.
      if (res != null) {
        for (int i = 0; i < res.length; i++) {
          System.out.println(res[i].getCode() + " " + res[i].getName() +
                             " " +
                             res[i].getType());
        }
      }

    } catch (MatchException ex) {
      System.out.println(ex.getDesc());
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
