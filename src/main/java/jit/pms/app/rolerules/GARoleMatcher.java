/*
 * Role matcher that hands all parsing and matching to an AllRoleMatcher and defines constants
 * naming the value-map keys. Each key must equal an element name used in the rule XML, because EQ
 * and UNEQ conditions look up values by element name.
 */
package jit.pms.app.rolerules;

import java.io.InputStream;
import java.util.HashMap;

public class GARoleMatcher implements RoleMatcher
{
    public static final String APPLICATION_CODE = "ApplicationCode";
    public static final String LOCAL_CODE = "LocalCode";
    public static final String PROVINCE = "Province";
    public static final String CITY = "City";
    public static final String COUNTY = "County";
    public static final String DIRECT_ORGANIZATION = "DirectOrganization";
    public static final String DIRECT1_ORGANIZATION = "Direct1Organization";
    public static final String DIRECT2_ORGANIZATION = "Direct2Organization";
    public static final String POSITION_LEVEL = "PositionLevel";
    public static final String STATION = "Station";
    public static final String POLICE_TYPE = "PoliceType";
    public static final String POSITION = "Position";

    /**
     * Set by both constructors; if the rules are null or fail to parse, construction throws, so
     * match is never reached with a null matcher.
     */
    RoleMatcher matcher = null;

    public GARoleMatcher(String xmlRules) throws MatchException{
    	matcher = new AllRoleMatcher(xmlRules);
    }

    public GARoleMatcher(InputStream xmlRules) throws MatchException{
    	matcher = new AllRoleMatcher(xmlRules);
    }

	/**
	 * Returns null when no role matches, as AllRoleMatcher does.
	 */
	public Role[] match(HashMap valueMap) throws MatchException{
		return matcher.match(valueMap);
	}
}
