/*
 * Contract for rule-based role lookup, keyed by a raw HashMap of values.
 */
package jit.pms.app.rolerules;

import java.util.HashMap;

/**
 * 角色匹配接口：按值表匹配角色规则，返回匹配到的角色(无匹配时为null)
 */
public interface RoleMatcher
{
    public Role[] match(HashMap valueMap) throws MatchException;
}
