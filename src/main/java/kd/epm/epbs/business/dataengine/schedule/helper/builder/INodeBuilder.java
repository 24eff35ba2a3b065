/*
 * A generic contract that turns an expression of type P into a node of type R, with or without row
 * metadata.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import kd.bos.algo.RowMeta;

public interface INodeBuilder<R, P> {

    R build(P express, RowMeta rowMeta);

    R build(P express);

}
