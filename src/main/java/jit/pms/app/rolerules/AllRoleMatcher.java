/*
 * Parses an XML role-rule document once, at construction, and evaluates it against a map of
 * attribute values to decide which roles apply. match looks under root/RoleSet for the
 * GlobalRoleSet, ExtendedRoleSet and CustomRoleSet groups and tests each role element in them with
 * the recursive doMatch. Each match becomes a Role of type 0, 1 or 2, built from the element's
 * Code and Name attributes. doMatch reads the value map through a field that match sets first, so
 * doMatch is only valid inside a match call.
 */
package jit.pms.app.rolerules;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AllRoleMatcher implements RoleMatcher {
  /**
   * Built by either constructor and only read afterwards, so every match call shares the same
   * parsed rules.
   */
  private Document m_document = null;
  /**
   * Maps a rule element name to the caller's value for it; replaced on each match call.
   */
  private HashMap m_valueMap = new HashMap();

  /**
   * A null string is reported as a MatchException rather than a NullPointerException.
   */
  public AllRoleMatcher(String xmlRules) throws MatchException {
    if (xmlRules == null) {
      throw new MatchException("角色匹配规则XML为空！", "空指针异常！");
    }
    Reader is = null;
    try {
    	// Read as characters, so non-ASCII rules do not depend on the platform default charset.
    	is = new StringReader(xmlRules);
    }
    catch (Exception ex) {
      throw new MatchException("加载角色匹配规则XML错误！", ex.toString());
    }

    // Any parse failure, including malformed XML, is wrapped in a MatchException that carries the
    // parser's message as its reason.
    try {
      SAXBuilder saxBuilder = new SAXBuilder();
      // do not resolve external entities
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      m_document = saxBuilder.build(is);
    }
    catch (Exception ex) {
      throw new MatchException("角色匹配规则XML不符合格式！", ex.toString());
    }
  }

  public AllRoleMatcher(InputStream xmlRules) throws MatchException {
  	if(xmlRules==null)
  		throw new MatchException("角色匹配规则XML为空！", "空指针异常！");

    try {
      SAXBuilder saxBuilder = new SAXBuilder();
      // do not resolve external entities
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      m_document = saxBuilder.build(xmlRules);
    }
    catch (Exception ex) {
      throw new MatchException("角色匹配规则XML不符合格式！", ex.toString());
    }

  }

   public synchronized Role[] match(HashMap valueMap) throws MatchException{
   	// The map is stored in a field because doMatch reads it through recursion; synchronized, so
   	// threads sharing this matcher (one per appCode@localCode in DataKeeper) do not swap it midway.
   	m_valueMap = valueMap;
   	ArrayList roleCodeList = new ArrayList();

    Element root = m_document.getRootElement();
    // Every lookup uses the root's namespace, so RoleSet and the group elements must share it; a
    // missing RoleSet or group adds no roles for that group rather than failing.
    Element roleSet = root.getChild("RoleSet", root.getNamespace());
    Element global = null;
    Element extended = null;
    Element custom = null;
    if(roleSet!=null)
    {
    	global = roleSet.getChild("GlobalRoleSet", root.getNamespace());
    	extended = roleSet.getChild("ExtendedRoleSet", root.getNamespace());
    	custom = roleSet.getChild("CustomRoleSet", root.getNamespace());
	}

    List globalRoleNodeList = null;
    List extendedRoleNodeList = null;
    List customRoleNodeList = null;

    if(global!=null)
    	globalRoleNodeList = global.getChildren();
    if(extended!=null)
    	extendedRoleNodeList = extended.getChildren();
    if(custom!=null)
    	customRoleNodeList = custom.getChildren();


  	if(globalRoleNodeList!=null)
    {
    	for(int i=0;i<globalRoleNodeList.size();i++)
    	{
    		// Each role element needs its own Operater attribute and holds its conditions as
    		// children; for example a role with Operater="AND" and one child <Province
    		// Operater="EQ">01</Province> matches when Province maps to "01".
    		if(doMatch((Element)globalRoleNodeList.get(i)))
    		{
    			Element tmp = (Element)globalRoleNodeList.get(i);
    			// Code and Name are required on each role that matches; if either is absent,
    			// getAttribute returns null and this line throws a NullPointerException.
    			String roleCode = tmp.getAttribute("Code").getValue();
				String roleName = tmp.getAttribute("Name").getValue();
				// Type 0 marks global roles, 1 marks extended roles and 2 marks custom roles,
				// following the order of the three loops.
				int type = 0;
    			Role role = new Role(roleCode, roleName, type);
    			roleCodeList.add(role);
    		}
    	}
    }

    if(extendedRoleNodeList!=null)
    {
    	for(int i=0;i<extendedRoleNodeList.size();i++)
    	{
    		if(doMatch((Element)extendedRoleNodeList.get(i)))
    		{
    			Element tmp = (Element)extendedRoleNodeList.get(i);
    			String roleCode = tmp.getAttribute("Code").getValue();
				String roleName = tmp.getAttribute("Name").getValue();
				int type = 1;
    			Role role = new Role(roleCode, roleName, type);
    			roleCodeList.add(role);
    		}
    	}
    }

    if(customRoleNodeList!=null)
    {
    	for(int i=0;i<customRoleNodeList.size();i++)
    	{
    		if(doMatch((Element)customRoleNodeList.get(i)))
    		{
    			Element tmp = (Element)customRoleNodeList.get(i);
    			String roleCode = tmp.getAttribute("Code").getValue();
				String roleName = tmp.getAttribute("Name").getValue();
				int type = 2;
    			Role role = new Role(roleCode, roleName, type);
    			roleCodeList.add(role);
    		}
    	}
    }
    // When nothing matches, the result is null rather than an empty array, so callers must check
    // for null.
    if(roleCodeList.size()>0)
    {
    	Role[] res = new Role[roleCodeList.size()];
    	roleCodeList.toArray(res);
    	return res;
	}
	else
		return null;

  }

  private boolean doMatch(Element node) throws MatchException
  {
  	if(node == null)
    	return true;
   	String eleName = node.getName();
  	String operater = node.getAttributeValue("Operater");
  	if(operater == null)
    	throw new MatchException(node.getName()+"未指定Operater属性值",
    							 node.getName()+"未指定Operater属性值");

    // The operator is compared case-insensitively; any other value, including an empty one, stops
    // the whole match with a MatchException.
    if (!operater.equalsIgnoreCase("OR") &&
        !operater.equalsIgnoreCase("AND") &&
        !operater.equalsIgnoreCase("EQ")&&
       !operater.equalsIgnoreCase("UNEQ")) {
      throw new MatchException(node.getName() + " Operater=" +
                               operater +
                               "，Operater值只能是OR或AND或EQ或UNEQ！",
                               node.getName() + " Operater=" +
                               operater +
                               "，Operater值只能是OR或AND或EQ或UNEQ！");
    }

	// AND stops at the first failing child, so later children, including any with an invalid
	// Operater, are not checked; with no children it returns true.
	if(operater.equalsIgnoreCase("AND"))
    {
    	List childNodeList = node.getChildren();
    	for(int i=0;i<childNodeList.size();i++)
    	{
    		Element childNode = (Element)childNodeList.get(i);
    		if(!doMatch(childNode))
    			return false;
    	}

    	return true;
    }
    else if(operater.equalsIgnoreCase("OR"))
    {
    	List childNodeList = node.getChildren();
    	for(int i=0;i<childNodeList.size();i++)
    	{
    		Element childNode = (Element)childNodeList.get(i);
    		if(doMatch(childNode))
    			return true;
    	}

    	return false;
    }
    else if(operater.equalsIgnoreCase("EQ"))
    {
    	// The element name is the map key, and its text is compared exactly, without trimming, so
    	// surrounding whitespace in the XML prevents a match; a map value that is not a String
    	// throws ClassCastException.
    	String content = node.getText();
    	String value = (String)m_valueMap.get(eleName);

		if(content == null||value==null)
			return false;

    	return content.equals(value);
    }
    else if(operater.equalsIgnoreCase("UNEQ"))
    {
    	// A missing key yields false, not true: with text 01, Province→"02" gives true but an
    	// absent Province gives false.
    	String content = node.getText();
    	String value = (String)m_valueMap.get(eleName);

		if(content == null||value==null)
			return false;
    	return !content.equals(value);
    }
    else
        return false;
    }

}
