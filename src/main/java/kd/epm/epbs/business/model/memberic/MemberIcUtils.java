/*
 * Static checks on a member's level and number suffix for intercompany handling. The suffixes
 * "_IC" and "_ICO" are tested separately, because endsWith("_IC") is false for a number ending in
 * "_ICO".
 */
package kd.epm.epbs.business.model.memberic;

import kd.epm.epbs.common.model.bean.MemberBean;

public class MemberIcUtils {

	/**
	 * Returns true for null, for any level other than 3, or for a number ending in "_ICO". A
	 * level-3 "A_IC" gives false, and a level-3 "A_ICO" gives true.
	 */
	public static boolean checkIcAddValidSelectAll(MemberBean member) {
		return checkIcAddValid(member) || checkIcAddValidSelect(member);
	}


	/**
	 * 成员为空或层级不为3时返回true
	 */
	public static boolean checkIcAddValid(MemberBean member) {
		if (member == null) return true;
		return member.getLevel() != 3;
	}

	/**
	 * 默认内部成员编码带有_ICO
	 */
	public static boolean checkIcAddValidSelect(MemberBean member) {
		if (member == null) return true;
		return member.getNumber().endsWith("_ICO");
	}

	/**
	 * Returns true only for a level-3 member whose number ends in "_IC" or "_ICO". A null member
	 * gives false, the opposite of the two checks above.
	 */
	public static boolean checkIcLevel3(MemberBean member) {
		Boolean flag = false;
		if (member == null) return flag;
		if (member.getLevel() == 3 && (member.getNumber().endsWith("_IC") || member.getNumber().endsWith("_ICO"))) {
			flag = true;
		}
		return flag;
	}
}
