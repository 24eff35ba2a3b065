package kd.epm.epbs.business.permission.data.service;

import kd.epm.epbs.business.permission.data.context.IPermContext;

/**
 * 数据权限服务接口，Data Permission Service
 * 提供各种权限的处理方法
 *
 */
public interface IPermService<T extends IPermContext> {
}
