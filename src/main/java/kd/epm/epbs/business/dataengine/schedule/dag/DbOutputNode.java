/*
 * Parses a database output from JSON and produces a DbOutput. buildRowMeta validates the route, an
 * optional UPDATE statement and the table, reads row metadata, and generates an INSERT with one
 * placeholder per non-system field. buildAlgoOutput then uses either the UPDATE with the full
 * rowMeta or the INSERT with insertMeta. Subclasses call buildRowMeta first and reuse these
 * protected fields.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.DbOutputSaveTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * Output
 * route:分库标识
 * table:存储表名
 * update:更新sql语句，为空则使用table
 * rowMeta：数据行元数据
 */
public class DbOutputNode extends OutputNode {

    protected String routeKey;

    /**
     * Generated by buildRowMeta, and it stays null when rowMeta is null.
     */
    protected String insert = null;

    protected String update;

    protected DbOutputSaveTypeEnum type;

    protected String table;

    /** rowMeta without the system environment fields: the columns the insert binds. */
    protected RowMeta insertMeta;
    @Override
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        routeKey = jsonObject.getString("route");
        if(StringUtils.isEmpty(routeKey)){
            throw new KDBizException(ResManager.loadKDString("请配置Output的数据路由标识。", "DbOutputNode_1",
                    "epm-epml-business", new Object[0]));
        }

        update = jsonObject.getString("update");
        // The statement must begin with UPDATE followed by a space, in any letter case, with no
        // leading whitespace.
        if(!StringUtils.isEmpty(update) && !update.toUpperCase(Locale.ROOT).startsWith("UPDATE ")){
            throw new KDBizException(ResManager.loadKDString("update语句配置无效。", "DbOutputNode_2",
                    "epm-epml-business", new Object[0]));
        }

        if(!StringUtils.isEmpty(update)){
            type = DbOutputSaveTypeEnum.UPDATE;
        }else {
            type = DbOutputSaveTypeEnum.INSERT;
        }

        table = jsonObject.getString("table");
        // A table name is required only for inserts; with an update statement it may be empty.
        if(StringUtils.isEmpty(update) && StringUtils.isEmpty(table)){
            throw new KDBizException(ResManager.loadKDString("请配置Output的写入表名。", "DbOutputNode_3",
                    "epm-epml-business", new Object[0]));
        }
        rowMeta = ScheduleUtils.jsonObjectToRowMeta(jsonObject,"rowMeta");

        //根据rowMeta组装insert语句，跳过系统环境字段
        if(null != rowMeta){
            int size = rowMeta.getFieldCount();
            StringBuilder sqlBuilder = new StringBuilder();
            List<Field> columns = new ArrayList<>(size);
            for (int i=0;i<size;i++){
                String field = rowMeta.getFieldName(i);
                if(StringUtils.isEmpty(field)){
                    field = rowMeta.getFieldAlias(i);
                }
                // A field is skipped when its name, or its alias if the name is empty, starts with
                // FuncEnv.SYS_ENV_KEY after upper-casing. Skipped fields are left out of both the
                // statement and insertMeta.
                if(field.toUpperCase(Locale.ROOT).startsWith(FuncEnv.SYS_ENV_KEY)){
                    continue;
                }
                columns.add(rowMeta.getField(i));
                // The first kept field opens the statement. For table t with fields fid and fname
                // plus one system field, the result is INSERT INTO t(fid,fname) VALUES (?,?).
                if(columns.size() == 1){
                    sqlBuilder.append("INSERT INTO ").append(table).append("(").append(field);
                }else {
                    sqlBuilder.append(",").append(field);
                }
            }
            sqlBuilder.append(") VALUES (");
            for(int i=0;i<columns.size();i++){
                if(i == 0){
                    sqlBuilder.append("?");
                }else {
                    sqlBuilder.append(",").append("?");
                }
            }
            sqlBuilder.append(")");
            insert = sqlBuilder.toString();
            // insertMeta keeps the fields in statement order, so each placeholder binds to the
            // field at the same position.
            insertMeta = new RowMeta(columns.toArray(new Field[0]));
        }
        // Fails when there is neither an update statement nor a generated insert, for example when
        // rowMeta is null and no update is set.
        if(StringUtils.isEmpty(update) && StringUtils.isEmpty(insert)){
            throw new KDBizException(ResManager.loadKDString("构建INSERT语句失败，请检查rowMeta配置是否合法。", "DbOutputNode_4",
                    "epm-epml-business", new Object[0]));
        }
        return rowMeta;
    }
    @Override
    public Output buildAlgoOutput() {
        if(type == DbOutputSaveTypeEnum.UPDATE){
            return new DbOutput(routeKey,update,rowMeta);
        }
        return new DbOutput(routeKey,insert,insertMeta);
    }



}
