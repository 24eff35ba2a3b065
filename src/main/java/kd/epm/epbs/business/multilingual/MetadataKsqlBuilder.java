/*
 * Builds a KSQL script from the stored records of one form. On first use, `init` reads the entity
 * metadata and resolves the requested fields into a `TableTree`: the main table, `_l` locale
 * tables, multi-basedata tables, entry tables and table-group side tables. `genKsql` loads the
 * records with the set filter and order, and for each record emits statements through
 * `KsqlExportUtil.getKsql`, first for the main table and then for its children when recursion is
 * on. Unless deletes are enabled, each `DELETE FROM` line is rewritten into an `IF NOT EXISTS`
 * guard. `init` runs only once per builder, so `setFields` must be called before the first
 * `genKsql`.
 */
package kd.epm.epbs.business.multilingual;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.paramsetting.KsqlExportUtil;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

import org.apache.commons.lang.StringUtils;

public class MetadataKsqlBuilder {

    /**
     * `parseKSql` fills the placeholder with a `DELETE` statement after dropping its leading
     * keyword and its last character.
     */
    private static String KSQL_TEMPLATE = "IF NOT EXISTS (SELECT 1%s)";
    private String appNum;
    private String formId;
    private QFilter[] qFilter;
    /**
     * Lower-cased top-level field keys in first-seen order; null until `setFields` runs, or until
     * `init` fills it with every property name.
     */
    private List<String> fieldList;
    /**
     * Maps an entry key to the sub-field names given in dotted form such as `entry.qty`; once
     * `setFields` has run, `resolve` uses it in place of all entry properties.
     */
    private Map<String, List<String>> childFields;
    private String orderby;
    /**
     * Only one interceptor is kept; a later `addInterceptorHandler` call replaces the earlier one.
     */
    private Consumer<KsqlHandlerModel> handler;
    /**
     * When false, `genKsql` emits only the main table and skips all child tables.
     */
    private boolean recursion = true;
    private boolean isEnableDelelte = false;
    private String language;

    /**
     * Non-null after `init`, and its presence is what stops `init` from resolving the tree again.
     */
    protected DBRoute dbRoute;
    /**
     * Null when the entity has no alias or no fields, in which case `genKsql` returns an empty
     * string.
     */
    protected TableTree mainTable;
    public MetadataKsqlBuilder(String formId) {
        // The app number is used only to build the export file name.
        this(AppTypeEnum.EPBS.getAppNum(), formId);
    }

    public MetadataKsqlBuilder(String appNum, String formId) {
        this.appNum = appNum;
        this.formId = formId;
    }


    public void setRecursion(boolean recursion) {
        this.recursion = recursion;
    }

    public MetadataKsqlBuilder setFields(String fields) {
        // `"name, entry.qty, entry.price"` gives `fieldList` [`name`, `entry`] and `childFields`
        // {`entry`=[`qty`, `price`]}. Keys are trimmed and lower-cased, and repeated top-level
        // keys are kept once.
        fieldList = new ArrayList<>(10);
        childFields = new HashMap<>();
        for (String f : fields.split(",")) {
            String[] split = f.split("\\.");
            String key = split[0].toLowerCase(Locale.ENGLISH)
                    .trim();
            if (split.length > 1) {
                childFields.computeIfAbsent(key, k -> new ArrayList<>(10))
                        .add(split[1].toLowerCase(Locale.ENGLISH)
                                .trim());
            }
            if (!fieldList.contains(key)) {
                fieldList.add(key);
            }
        }
        return this;

    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage(){
        // Falls back to the current request language and caches it, so later language changes do
        // not affect this builder.
        if (language == null) {
            language =  Lang.get()
                    .name();
        }
        return language;
    }
    public MetadataKsqlBuilder setFilter(QFilter[] qf) {
        this.qFilter = qf;
        return this;
    }

    public MetadataKsqlBuilder setOrderBy(String orderby) {
        this.orderby = orderby;
        return this;
    }

    public MetadataKsqlBuilder addInterceptorHandler(Consumer<KsqlHandlerModel> handler) {
        this.handler = handler;
        return this;
    }

    private void init() {
        if (dbRoute == null) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            String appId = dataEntityType.getAppId();
            dbRoute = DBRoute.of(appId);
            // Without `setFields`, every property of the entity is exported.
            if(fieldList==null) {
                fieldList = dataEntityType.getProperties()
                        .stream()
                        .map(e -> e.getName())
                        .collect(Collectors.toList());
            }
            this.mainTable = resolve(fieldList,dataEntityType);
        }
    }


    public String genKsqlDownloadUrl(String ksql) {

        // An empty script, which `genKsql` returns when there is no tree or no matching record,
        // makes the download fail with this error.
        if (StringUtils.isEmpty(ksql)) {
            throw new KDBizException(ResManager.loadKDString("导出失败,请检查数据。", "MetadataKsqlBuilder_1", "epm-epbs-business", new Object[0]));
        }

        // The script's UTF-8 bytes go into the temporary file cache under a name built from the
        // app number and entity name, and the cache URL is returned.
        String fileName =  KsqlExportUtil.genKsqlFileName(appNum, MetadataServiceHelper.getDataEntityType(formId).getName());
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(ksql.getBytes(StandardCharsets.UTF_8)), 5000);
    }


    public String genKsqlDownloadUrl() {
        return genKsqlDownloadUrl(genKsql());
    }

    public MetadataKsqlBuilder setEnableDelelte(boolean enableDelelte) {
        this.isEnableDelelte = enableDelelte;
        return this;
    }

    public String genKsql() {
        init();
        if (mainTable ==null) return "";
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        // Removed from the shared list before loading, after `init` has already resolved the tree;
        // the removal persists for later calls.
        fieldList.remove("multilanguagetext");
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, String.join(",", fieldList), qFilter, orderby);
       String fid = null;
        for (DynamicObject dy : load) {
            // String ids are quoted and escaped, other ids are used as they are: id 42 gives
            // `fid=42`, id `a'b` gives `fid='a''b'`.
            if(dy.get("id") instanceof String){
                fid = "fid='" + escapeLiteral(dy.getString("id")) + "'";
            }else{
                fid = "fid=" + dy.getString("id");
            }
            // The main row is emitted before its child tables, so the script lists parent
            // statements first.
            parseKSql(new KsqlHandlerModel(mainTable, fid,dy), sj);
            if (recursion)
                recursionKsql(mainTable.getChilds(), dy, fid, sj);
        }
        return sj.toString();
    }


    /**
     * Handles each child table according to the kind of property it was created for, narrowing the
     * parent's condition: locale rows by `flocaleid`, multi-basedata rows by their pkids, entry
     * rows by entry ids, and table-group rows by the parent condition alone. A child whose key is
     * not a property of the record's type matches no branch and is skipped.
     */
    protected void recursionKsql(List<TableTree> childs, DynamicObject dy, String where, StringJoiner sj) {
        for (TableTree child : childs) {
            DynamicProperty property = dy.getDynamicObjectType()
                    .getProperty(child.getKey());
            if (property instanceof MuliLangTextProp) {
                String tempWhere = where;
                // With an empty language, all locale rows of the record are exported.
                if(kd.bos.util.StringUtils.isNotEmpty(getLanguage())){
                    tempWhere = String.format("%1$s and flocaleid='%2$s'", where,escapeLiteral(getLanguage()));
                }
                parseKSql(new KsqlHandlerModel(child, tempWhere,dy,true), sj);
            } else if (property instanceof MulBasedataProp) {
                // The pkids are joined without quotes; an empty collection produces no statement.
                String pkid = dy.getDynamicObjectCollection(child.getKey())
                        .stream()
                        .map(e -> e.getString("pkid"))
                        .collect(Collectors.joining(","));
                if (kd.bos.util.StringUtils.isNotEmpty(pkid)) {
                    String wherestr = where + " and fpkid in(" + pkid + ")";
                    parseKSql(new KsqlHandlerModel(child, wherestr,dy), sj);
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection dys = dy.getDynamicObjectCollection(child.getKey());
                // A leaf entry table is exported with one `IN` condition over all its rows, for
                // example `fid=7 and fentryid in(11,12)`.
                if (child.getChilds()
                        .isEmpty()) {
                    if (!dys.isEmpty()) {
                        String fentryid = dys.stream()
                                .map(e -> {
                                    Object idValue = e.get("id");
                                    if (idValue instanceof String) {
                                        return "'" + escapeLiteral((String) idValue) + "'";
                                    }
                                    return idValue.toString();
                                })
                                .collect(Collectors.joining(","));
                        String wheres = where + " and fentryid in(" + fentryid + ")";
                        parseKSql(new KsqlHandlerModel(child, wheres,dy), sj);
                    }
                    continue;
                }
                // Entries with nested tables are handled row by row: each entry row is selected by
                // `fentryid`, and its own children use that same id as `fid` in place of the
                // parent condition.
                for (DynamicObject dyc : dys) {
                    Object o = dyc.get("id");
                    String w = o.toString();
                    if(o instanceof String){
                        w = "'"+escapeLiteral((String) o)+"'";
                    }
                    parseKSql(new KsqlHandlerModel(child,  "fentryid=" + w,dyc ), sj);
                    recursionKsql(child.getChilds(), dyc, "fid=" + w, sj);
                }
            } else if (property != null) {
                // Side table of a table group: its rows share the parent's key.
                parseKSql(new KsqlHandlerModel(child, where, dy), sj);
            }
        }
    }

    /**
     * Doubles single quotes so a value can be placed inside a SQL string literal; null is returned
     * unchanged.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    protected void parseKSql(KsqlHandlerModel model, StringJoiner sj) {
        // The interceptor runs first, so any change it makes to the table node or the condition
        // shapes the generated statements.
        if (handler != null) {
            handler.accept(model);
        }

        // The route here comes from the form's DB route key, not from the `dbRoute` that `init`
        // derived from the app id.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        String ksql = KsqlExportUtil.getKsql(DBRoute.of(dataEntityType.getDBRouteKey()),  model.getTableTree()
                .getTable(),
                model.getTableTree()
                        .getFields()
                        .stream()
                        .collect(Collectors.joining(",")),
                model.getWhere());
        if (!isEnableDelelte) {
            // Works line by line, so the rewrite only catches a `DELETE` that starts a line split
            // by the platform line separator.
            String[] split = ksql.split(System.lineSeparator());
            for (String s : split) {
                if (kd.bos.util.StringUtils.isNotEmpty(s) && s.startsWith("DELETE FROM")) {
                    // `"DELETE FROM T WHERE fid=1;"` becomes `"IF NOT EXISTS (SELECT 1 FROM T
                    // WHERE fid=1)"`, so existing rows are no longer removed.
                    s = String.format(KSQL_TEMPLATE, s.substring("DELETE".length(), s.length() - 1));

                }
                sj.add(s);
            }
        } else {
            sj.add(ksql);
        }
        // A blank line separates the statements of each table.
        sj.add("");
    }


    /**
     * 解析字段，构建表结构树
     */
    protected TableTree resolve(List<String> fieldList, EntityType dataType) {
        // Returning null here makes the caller skip entry types without alias or without listed
        // fields.
        if (kd.bos.util.StringUtils.isEmpty(dataType.getAlias()) || CollectionUtils.isEmpty(fieldList)) {
            return null;
        }
        TableTree tableTree = new TableTree(dataType.getAlias(), dataType.getName());
        for (String field : fieldList) {
            DynamicProperty prop = dataType.getProperty(field);
            // The column is added to the base table only if that table really has it, and it is
            // always added to the `<table>_l` child; that child gets `FID`, `FPKID` and
            // `FLOCALEID` only while it still has no fields.
            if (prop instanceof MuliLangTextProp && kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                List<String> columnNames = DB.getColumnNames(DBRoute.of(dataType.getDBRouteKey()), tableTree.getTable());
                if (columnNames.stream()
                        .anyMatch(e -> e.equalsIgnoreCase(prop.getAlias())))
                    tableTree.addField(prop.getAlias());
                TableTree child = tableTree.createChild(tableTree.getTable() + "_l", prop.getName());
                if (child.getFields()
                        .isEmpty())
                    child.addFields(Arrays.asList("FID", "FPKID", "FLOCALEID"));
                child.addField(prop.getAlias());
            } else if (prop instanceof MulBasedataProp && kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                // The child uses the item type's table with `FID`, `FBASEDATAID` and `FPKID`.
                tableTree.createChild(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType()
                        .getAlias(), prop.getName())
                        .addFields(Arrays.asList("FID", "FBASEDATAID", "FPKID"));
            } else if (prop instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                List<String> childList;
                // With `setFields`, an entry listed without sub-fields passes a null list.
                if (childFields == null) {
                    childList = entryType.getProperties()
                            .stream()
                            .map(e -> e.getName())
                            .collect(Collectors.toList());
                } else {
                    childList = childFields.get(field);
                }
                TableTree resolve = resolve(childList, entryType);
                if (resolve == null) {
                    continue;
                }

                // The check is case-sensitive, so lower-case `fid` is added unless that exact name
                // is already present.
                if (!resolve.getFields()
                        .contains("fid"))
                    resolve.addField("fid");
                tableTree.addChild(resolve);
            } else if (kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {

                // Grouped fields go to a `<table>_<group>` side table keyed by `FID`; other
                // aliased fields become columns of this table, and fields without an alias add
                // nothing.
                if (kd.bos.util.StringUtils.isNotEmpty(prop.getTableGroup())) {
                    TableTree groupChild = tableTree.createChild(tableTree.getTable() + "_" + prop.getTableGroup(), prop.getName());
                    if (groupChild.getFields()
                            .isEmpty())
                        groupChild.addField("FID");
                    groupChild.addField(prop.getAlias());
                } else {
                    tableTree.addField(prop.getAlias());
                }
            }
        }
        return tableTree;

    }
}
