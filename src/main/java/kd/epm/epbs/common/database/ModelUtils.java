package kd.epm.epbs.common.database;

import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Tables of data models.
 */
public class ModelUtils {

    /**
     * The physical table of a data model: its table field, or else its number.
     */
    public static String getTableFormModel(DynamicObject model, AbsDataSource ds) throws SQLException {
        String table = model.getDataEntityType().getProperties().containsKey("table") ? model.getString("table") : null;
        if (table == null || table.trim().isEmpty()) {
            table = model.getString("number");
        }
        if (table == null || table.trim().isEmpty()) {
            throw new SQLException("data model has no table: " + model.getPkValue());
        }
        return table.trim();
    }
}
