/*
 * Describes which business-admin records a user holds: an admin type, a user id and the app types
 * the records must cover. genQFilter turns these into a filter on the user's related ids, the
 * admin type and the comma-wrapped appnums field. getCacheKey builds a string from the same three
 * inputs so that query results can be cached per combination. The user id is filled in from the
 * request context when it was not set or is not positive.
 */
package kd.epm.epbs.business.permission.admin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.util.QFBuilder;

public class AdminContext {
	
	/**
	 * Zero or negative means unset, and getUserId then takes the current request's user.
	 */
	private long userId;
	
	// 管理员类型
	private BizAdminTypeEnum adminType;

	// 适用的模型类型
	private AppTypeEnum[] appTypes;
	
	/**
	 * @param appTypes 为null时，默认是不包含报表
	 */
	public AdminContext(BizAdminTypeEnum adminType, AppTypeEnum ...appTypes) {
		this.appTypes = appTypes;
		this.adminType = adminType;
	}

	/**
	 * @param appTypes 为null时，默认是不包含报表
	 */
	public AdminContext(BizAdminTypeEnum adminType, long userId, AppTypeEnum ...appTypes) {
		this(adminType, appTypes);
		this.userId = userId;
	}
	
	public long getUserId() {
		if(userId <= 0) {
			userId = RequestContext.get().getCurrUserId();
		}
		return userId;
	}

	/**
	 * getter for 管理员类型 @return the adminType
	 */
	public BizAdminTypeEnum getAdminType() {
		return adminType;
	}

	/**
	 * setter for 管理员类型 @param adminType the adminType to set
	 */
	public void setAdminType(BizAdminTypeEnum adminType) {
		this.adminType = adminType;
	}

	/**
	 * getter for 适用的模型类型 @return the appTypes
	 */
	public AppTypeEnum[] getAppTypes() {
		return appTypes;
	}

	protected QFilter genQFilter() {
		Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(getUserId());
		// The user column is matched against the id set the helper returns for this user, not only
		// the user id itself.
		QFilter qFilter = new QFilter("user", QCP.in, groupIds);
		if(getAdminType() != null) {
			qFilter.and("admintype", QCP.equals, getAdminType().getValue());
		}
		if(getAppTypes() != null) {
			QFBuilder qfBuilder = new QFBuilder();
			for(AppTypeEnum appType : appTypes) {
				// appnums is stored wrapped in commas, such as ",a,b,", so "%,b,%" matches only a
				// whole entry; the ORs let any one listed app type match.
				qfBuilder.or("appnums", QCP.like, "%," + appType.getAppNum() + ",%");
			}
			qFilter.and(qfBuilder.toFilter());
		} else {
			// With no app types given, only records whose appnums lack the report app number
			// match.
			qFilter.and("appnums", QCP.not_like, "%," + AppTypeEnum.RPT.getAppNum() + ",%");
		}

		return qFilter;
	}
	
	/**
	 * For example, two app types give "a|b". Null app types give "!" followed by the report app number.
	 */
	private String getAppNums() {
		getAppTypes();
		return getAppTypes() != null
				?  Arrays.stream(getAppTypes()).map(e -> e.getAppNum()).collect(Collectors.joining("|"))
				: "!" + AppTypeEnum.RPT.getAppNum() ;
	}
	
	/**
	 * The key reads the field rather than getUserId, so an unset id stays 0 in the key; for
	 * example, admin value X with app types a and b gives "0$X$a|b".
	 */
	protected String getCacheKey() {
		return userId + "$"
				+ (adminType == null ? "" : adminType.getValue()) + "$"
				+ getAppNums();
	}
}
