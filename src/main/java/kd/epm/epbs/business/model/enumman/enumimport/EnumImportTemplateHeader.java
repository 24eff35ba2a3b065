/*
 * Builds the spreadsheet template for importing or exporting the rows of one enum item. It fills
 * an ImportEntity with a template name, a sheet title, a note and an ordered column header map.
 * getTemplateData hands off to createTemplateData, which picks import or export wording from
 * isImport and takes its columns from getHeaderData. By default getHeaderData returns
 * getDefaultHeaderData, whose columns depend on the context's isTxt flag. The protected methods
 * can be overridden to change the wording, the columns or the parent-code tip.
 */
package kd.epm.epbs.business.model.enumman.enumimport;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class EnumImportTemplateHeader {
    private final EnumImportContext context;

    /**
     * Builds a new instance on every call. Nothing is cached between calls.
     */
    public static EnumImportTemplateHeader get(EnumImportContext context) {
        return new EnumImportTemplateHeader(context);
    }

    protected EnumImportContext getContext()
    {
        return context;
    }

    public EnumImportTemplateHeader(EnumImportContext context)
    {
        this.context = context;
    }

    public ImportEntity getTemplateData(boolean isImport) {
        return createTemplateData(isImport);
    }

    /**
     * The template name and the sheet title are both made by placing the context's enum item name
     * into a localized pattern through String.format. Each pattern therefore has to keep exactly
     * one %s placeholder.
     */
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = new ImportEntity();
        importData.setShowNumberRow(true);

        if (isImport) {
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导入模板", "ImportTemplateHeader_26", "epm-epbs-formplugin", new Object[0]), getContext().getEnumItemName()));
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导入", "ImportTemplateHeader_25", "epm-epbs-formplugin", new Object[0]), getContext().getEnumItemName()));
        } else {
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导出数据", "ImportTemplateHeader_24", "epm-epbs-formplugin", new Object[0]), getContext().getEnumItemName()));
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导出", "ImportTemplateHeader_23", "epm-epbs-formplugin", new Object[0]), getContext().getEnumItemName()));
        }
        // The default getHeaderData does not read isImport, so import and export templates get the
        // same columns unless a subclass overrides it.
        importData.setSheetHeaderMap(getHeaderData(isImport));
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。", "EnumImportBasePlugin_1", "epm-epbs-formplugin", new Object[0]));
        return importData;
    }

    protected Map<String, Header> getHeaderData(boolean isImport) {
        Map<String, Header> headerData = getDefaultHeaderData();
        return headerData;
    }

    protected Map<String, Header> getDefaultHeaderData() {
        // Keys are the column positions "0", "1", ... taken from the running counter. The
        // LinkedHashMap keeps them in insertion order, so columns come out in the order they are
        // added. For a text enum the columns are number 0, name 1, enumitemid.name 2,
        // parent.number 3, modifier.name 4 and modifytime 5. Otherwise the parent column is
        // skipped, so modifier.name is 3 and modifytime is 4.
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        int size = 0;
        headerData.put(String.valueOf(size++),
                new Header("number", ResManager.loadKDString("*编码", "ImportTemplateHeader_5", "epm-epbs-formplugin", new Object[0]) ,
                        ResManager.loadKDString("必填项。", "ImportTemplateHeader_6", "epm-epbs-formplugin", new Object[0])));
        headerData.put(String.valueOf(size++),
                new Header("name", ResManager.loadKDString("*名称", "ImportTemplateHeader_7", "epm-epbs-formplugin", new Object[0]) ,
                        ResManager.loadKDString("必填项。", "ImportTemplateHeader_6", "epm-epbs-formplugin", new Object[0])));
        headerData.put(String.valueOf(size++),
                new Header("enumitemid.name", ResManager.loadKDString("*枚举项", "EnumImportBasePlugin_10", "epm-epbs-formplugin", new Object[0]),
                        ResManager.loadKDString("必填项，内容必须与当前选中的枚举项一致。", "EnumImportBasePlugin_11", "epm-epbs-formplugin", new Object[0])));

        // The parent-code column is added only when the context reports a text enum. That is the
        // only enum type whose rows can form a hierarchy.
        if (context.isTxt()) {
            headerData.put(String.valueOf(size++),
                    new Header("parent.number", ResManager.loadKDString("上级编码", "ImportTemplateHeader_8", "epm-epbs-formplugin", new Object[0]) ,
                            getParentNumberTips()));
        }

        // The two audit columns that follow share this one note string.
        String comment = ResManager.loadKDString("仅供查看，导入无效。", "ImportTemplateHeader_15", "epm-epbs-formplugin", new Object[0]);
        headerData.put(String.valueOf(size++),
                new Header("modifier.name", ResManager.loadKDString("最后修改人", "ImportTemplateHeader_18", "epm-epbs-formplugin", new Object[0]) , comment));
        headerData.put(String.valueOf(size++),
                new Header("modifytime", ResManager.loadKDString("最后修改时间", "ImportTemplateHeader_19", "epm-epbs-formplugin", new Object[0]), comment));
        return headerData;
    }

    /**
     * Tip shown for the parent-code column. Subclasses can override it to describe a different
     * default parent.
     */
    protected String getParentNumberTips() {
        return ResManager.loadKDString("非必填项，默认根节点。", "ImportTemplateHeader_22", "epm-epbs-formplugin", new Object[0]);
    }
}
