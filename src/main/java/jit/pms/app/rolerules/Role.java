/*
 * An immutable description of one role as returned by RoleMatcher. The type is a plain int with no
 * range check, so any value passes through unchanged.
 */
package jit.pms.app.rolerules;

/**
 * 角色：编码、名称及类型(0：全局 1：扩展 2：自定义)
 */
public class Role
{
    private String code = null;
    private String name = null;
    private int type = 0;

    public Role(String code, String name, int type)
    {
        this.code = code;
        this.name = name;
        this.type = type;
    }

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }
}
