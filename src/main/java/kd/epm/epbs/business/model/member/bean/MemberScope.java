/*
 * Serializable value holder for a member's id, number, integer scope and a member flag. It is
 * built either through the no-argument constructor and setters or in one call through the static
 * factory. An instance left unset by the setters keeps scope 0, member false and null id and
 * number.
 */
package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

public class MemberScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private int scope;
	private boolean member;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getScope() {
        return scope;
    }

	public boolean isMember() {
		return member;
	}

	public void setMember(boolean member) {
		this.member = member;
	}

	public void setScope(int scope) {
        this.scope = scope;
    }

    /**
     * Sets all four fields through the setters, so the result matches one built by hand with the
     * same values.
     */
    public static MemberScope of(Long id, String number, int scope, boolean member) {
        MemberScope memberScope = new MemberScope();
        memberScope.setId(id);
        memberScope.setScope(scope);
		memberScope.setMember(member);
        memberScope.setNumber(number);
        return memberScope;
    }
}
