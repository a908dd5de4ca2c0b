/*
 * Contract for supplying rows for vectorizing in three ways: a page after a given id, a page
 * changed after a given time, and rows for given business ids.
 */
package kd.bd.sbd.vector.helper.config.databuilder;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 向量库数据构建器
 * 用于从业务表查询出来的数据中拼接出向量化所需数据
 * 业务可根据自身需求实现该接口，返回构建后的 DynamicObjectCollection
 */
public interface DataBuilder {

    DynamicObjectCollection buildAll(long lastId, int pageSize);

    DynamicObjectCollection buildIncrement(Date lastSyncTime, int pageSize);

    DynamicObjectCollection buildByIds(List<String> bizIds);

}
