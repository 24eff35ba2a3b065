package kd.epm.epbs.business.bd.manage.task.dto;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Input of one base-data export or import: the grid configuration, the base-data object id, the
 * file name and, for an import, the uploaded file's URL. The parsed workbook data is filled in by
 * the import and cleared before the input is handed back.
 */
public class DivisionBaseDataInput {
    /**
     * "export" exports; any other value imports.
     */
    private String type;
    private String id;
    private String fileName;
    private String url;
    private ModelEntryGrid modelEntryGrid;
    private Workbook workBook;
    private WorkBookData workBookData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ModelEntryGrid getModelEntryGrid() {
        return modelEntryGrid;
    }

    public void setModelEntryGrid(ModelEntryGrid modelEntryGrid) {
        this.modelEntryGrid = modelEntryGrid;
    }

    /**
     * A workbook is not carried through JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    public Workbook getWorkBook() {
        return workBook;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setWorkBook(Workbook workBook) {
        this.workBook = workBook;
    }

    public WorkBookData getWorkBookData() {
        return workBookData;
    }

    public void setWorkBookData(WorkBookData workBookData) {
        this.workBookData = workBookData;
    }
}
