package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class EpbsDBUtils {

    /**
     * Sets fields of an entity's rows in one statement. The values are keyed by field; the where
     * consumer writes the condition (with "?" placeholders) and adds its parameters.
     */
    public static void update(Map<String, Object> values, String entity, BiConsumer<StringBuilder, List<Object>> where) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        StringBuilder sql = new StringBuilder("update ").append(type.getAlias()).append(" set ");
        List<Object> params = new ArrayList<>(values.size() + 8);
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty p = type.getProperties().get(e.getKey());
            if (!first) {
                sql.append(",");
            }
            sql.append(p.getAlias()).append("=?");
            params.add(e.getValue());
            first = false;
        }
        StringBuilder condition = new StringBuilder();
        where.accept(condition, params);
        if (condition.length() > 0) {
            sql.append(" where ").append(condition);
        }
        DB.execute(ProjectConstant.DB_ROUTE, sql.toString(), params.toArray());
    }

    /**
     * Sets fields of one row by id, and its modifier and modify time to the current user and now.
     */
    public static void updateWithUserTimeById(Long id, Map<String, Object> values, String entity) {
        Map<String, Object> all = new LinkedHashMap<>(values);
        all.put("modifier", UserUtils.getUserId());
        all.put("modifytime", TimeServiceHelper.now());
        update(all, entity, (where, params) -> {
            where.append("fid = ?");
            params.add(id);
        });
    }
}
