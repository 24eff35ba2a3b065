/*
 * Describes an Excel import or export template and reads uploaded files against it. Subclasses
 * supply the header columns through getDefaultHeaderData, and createTemplateData wraps them with
 * localized titles built from getTemplateName. readExcelData parses each file, passes the header
 * row to checkWorkBookStyle (which rebuilds the import template and requires every template
 * column), and collects data rows up to the limit. excelDataList is a shared list in which callers
 * assemble converted records.
 */
package kd.epm.epbs.business.model.impor;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.ImportUtil;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;

/**
 * 下载/导入模板上下文
 * 依赖默认参数、控制最大导入数据量、导入模板、最大解析文件行数
 */
public abstract class ImportContext<T> {

    /**
     * Substituted for %s in the template and sheet titles; the default empty name leaves only the
     * fixed wording.
     */
    public String getTemplateName(){
        return "";
    }

    /**
     * 指定标题行数
     */
    private int headerRowIndex = 2;

    /**
     * 指定标题行
     */
    public int getHeaderRowIndex() {
        // Compared with each parsed row's number in readExcelData; data rows are still taken from
        // row 4 on, regardless of this value.
        return headerRowIndex;
    }

    /**
     * 指定标题行数
     */
    public void setHeaderRowIndex(int headerRowIndex) {
        this.headerRowIndex = headerRowIndex;
    }

    /**
     * 最大解析行数
     */
    private int limit = 500000;
    /**
     * 接口调用方式可以的取多大的范围
     */
    public int getLimit() {
        // Up to this many data rows are accepted per workbook; the row that makes the count exceed
        // it aborts the read, so with 500000 the 500001st data row throws.
        return this.limit;
    }

    /**
     * 设置接口调用可设置的最大范围
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * 操作类型
     */
    private MemberOperEnum operation = MemberOperEnum.ADD;

    public void setOperationType(MemberOperEnum operation) {
    	this.operation = operation;
    }

    public MemberOperEnum getOperationType() {
    	// A null value set through setOperationType falls back to ADD on the next read.
    	if (this.operation == null) {
    		this.operation = MemberOperEnum.ADD;
    	}
    	return this.operation;
    }

    /**
     * 返回模板文件
     *
     */
    public ImportEntity getTemplateData(boolean isImport){
    	// Each call builds a new template through createTemplateData.
    	return createTemplateData(isImport);
    }

    /**
     * 构建导入模板数据模型
     */
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = new ImportEntity();
        importData.setShowNumberRow(true);
        // 模板配置名称
        if (isImport) {
            // Import and export use different localized wording, each with the template name
            // filled in for %s.
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导入模板", "ImportTemplateHeader_26", "epm-epbs-formplugin",
                            new Object[0]), getTemplateName()));
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导入", "ImportTemplateHeader_25", "epm-epbs-formplugin", new Object[0]), getTemplateName()));//导入
        } else {
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导出数据", "ImportTemplateHeader_24", "epm-epbs-formplugin",
                            new Object[0]), getTemplateName()));//导出
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导出", "ImportTemplateHeader_23", "epm-epbs-formplugin", new Object[0]), getTemplateName()));
        }
        // Columns come from getHeaderData, which subclasses may override; the default delegates to
        // getDefaultHeaderData.
        importData.setSheetHeaderMap(getHeaderData());
        return importData;
    }

    protected Map<String, Header> getHeaderData(){
        return getDefaultHeaderData();
    }
    protected abstract Map<String, Header> getDefaultHeaderData();

    /**
     * 得到模板代码抬头的索引
     */
    protected Map<String, Integer> getHeaderMap(ImportEntity importData) {
        // Inverts the header map: each header's column value becomes the key, and the original
        // key, parsed as an integer, becomes the value. For example, key "3" with column "number"
        // gives "number" → 3; a non-numeric key throws NumberFormatException.
        Map<String, Integer> headerMap = Maps.newHashMapWithExpectedSize(importData.getSheetHeaderMap().size());
        for (Map.Entry<String, Header> _header : importData.getSheetHeaderMap().entrySet()) {
            headerMap.put(_header.getValue().getColumnNum(), Integer.parseInt(_header.getKey()));
        }
        return headerMap;
    }
    /**
     * 组装数据用
     */
    private final List<T> excelDataList = new ArrayList<>(10);

    /**
     * The live list is returned, so callers add to and read the same instance.
     */
    public List<T> getExcelDataList() {
        return this.excelDataList;
    }

    /**
     * If the template has this field, its column gets a yes/no drop-down whose options are the
     * localized labels formatted with 1 and 0; fields the template lacks are left untouched.
     */
    protected void inputYesAndNo(Map<Integer, String[]> comboBoxList, Map<String, Integer> headerMap, String field) {
        Integer index = headerMap.get(field);
        if (index != null) {
            comboBoxList.put(index,
                    new String[] {String.format(ResManager.loadKDString("是(%s)", "RelationFieldImportContext_2",
                                    "epm-epbs-business", new Object[0]), "1"),
                            String.format(ResManager.loadKDString("否(%s)", "RelationFieldImportContext_3", "epm-epbs-business",
                                    new Object[0]), "0")});
        }
    }

    /**
     * 读取导入文件
     */
    public List<WorkBookData> readExcelData(List<String> urls) {
        // Fails before any stream is opened when no file is given.
        checkInputStream(urls);
        ExcelReader reader = new ExcelReader();
        List<WorkBookData> workBookDataList = new ArrayList<>(10);
        List<InputStream> inputStreams = ImportUtil.getImportStreams(urls);
        try {
            // Each file gets its own row list and WorkBookData, and rows from all of its
            // non-hidden sheets go into that one list.
            for (InputStream inputStream : inputStreams) {
                // 获取excel里面数据
                List<Map<Integer, String>> rows = new ArrayList<>(10000);
                WorkBookData workBookData = new WorkBookData(rows);
                try {
                    SheetHandler sheetHandler = new SheetHandler() {
                        public void handleRow(SheetHandler.ParsedRow parsedRow) {
                            // 跳过以'_SYS_HIDEN_'标记的隐藏sheet
                            if (getSheetName().startsWith("_SYS_HIDEN_")) {
                                return;
                            }
                            Map<Integer, String> data = parsedRow.getData();
                            int rowNum = parsedRow.getRowNum();
                            // 读到标题行时校验表头
                            if (rowNum == ImportContext.this.getHeaderRowIndex()) {
                                workBookData.setHeadMap(data);
                                ImportContext.this.checkWorkBookStyle(workBookData);
                            }

                            // 数据行
                            if (rowNum >= 4) {
                                rows.add(data);
                                int limit = ImportContext.this.getLimit();
                                if (rows.size() > limit) {
                                    throw new KDBizException(
                                            String.format(ResManager.loadKDString("最多可以导入%s行数据。",
                                                    "ImportBeforeDoCheck_2", "epm-epbs-business", new Object[0]), limit));
                                }
                            }
                        }
                    };
                    sheetHandler.setReadOriginalNum(Boolean.TRUE);
                    sheetHandler.setInterrupt(false);
                    reader.read(inputStream, sheetHandler);
                } catch (Exception ex) {
                    // A non-Office-XML file is reported as an expired cache, a KDBizException
                    // reaching here is rethrown unchanged, and any other failure becomes a
                    // wrong-format message.
                    if (ex instanceof NotOfficeXmlFileException) {
                        throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。",
                                "DimMemImportBasePlugin_5", "epm-epbs-formplugin", new Object[0]));
                    }
                    if (ex instanceof KDBizException) {
                        throw (KDBizException) ex;
                    }
                    throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。",
                            "DimMemImportBasePlugin_6", "epm-epbs-formplugin", new Object[0]));
                }

                workBookDataList.add(workBookData);
            }
        } finally {
            // Runs whether or not reading failed, closing every opened stream.
            POIUtils.safeClose(inputStreams);
        }
        return workBookDataList;
    }


    /**
     * A null or empty url list is rejected with a prompt to upload a file.
     */
    protected void checkInputStream(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。",
                    "DimMemImportBasePlugin_8", "epm-epbs-formplugin", new Object[0]));
        }
    }

    /**
     * 校验导入模板表头是否合法
     *
     */
    protected void checkWorkBookStyle(WorkBookData workBookData) {
        // Every column value of the import template must appear somewhere in the header row; order
        // and extra columns are not checked. Any failure, including the errors thrown here, is
        // rethrown as a KDBizException carrying the original message.
        try {
            // 表头检验
            Map<Integer, String> headRow = workBookData.getHeadMap();
            if (headRow == null) {
                throw new KDBizException(ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。",
                        "DimMemImportBasePlugin_9", "epm-epbs-formplugin", new Object[0]));
            }
            // The import template is stored on the workbook alongside its head map.
            ImportEntity importHead = getTemplateData(true);
            workBookData.setImportHead(importHead);
            Map<String, Header> sheetHeaderMap = importHead.getSheetHeaderMap();
            //判断excel首行和所需模板是否ok
            for (Header header : sheetHeaderMap.values()) {
                if (!headRow.containsValue(header.getColumnNum())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("上传文件缺少%s列，请下载正确的格式模板。", "ImportContext_17", "epm-epbs-business",
                                    new Object[0]),
                            header.getColumnNum()));
                }
            }
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        }
    }
}
