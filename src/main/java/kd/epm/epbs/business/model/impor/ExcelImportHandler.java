/*
 * Drives an import over parsed workbooks: for each workbook, the subclass first converts the rows
 * into typed records and then saves them. The context supplies configuration shared by the whole
 * run.
 */
package kd.epm.epbs.business.model.impor;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;

public abstract class ExcelImportHandler<T extends ImportContext<ExcelData>,ExcelData>  implements Serializable {
    public final static Log log = LogFactory.getLog(ExcelImportHandler.class);

    /**
     * 导入/导出配置上下文
     */
    @JsonIgnore
    private final T context;

    public T getContext() {
        return context;
    }

    public ExcelImportHandler(T context) {
        this.context = context;
    }


    /**
     * Converts one workbook's rows and records row problems in the given result.
     */
    protected abstract List<ExcelData> transDataList(WorkBookData workBookData, ValidResult<String> valid);

    public abstract void save(List<ExcelData> nodes);


    public void execute(WorkBookData workBookData) {
        this.execute(Collections.singletonList(workBookData));
    }

    /**
     * A null or empty list does nothing. Each workbook gets a fresh ValidResult attached before
     * conversion, so transDataList can record problems on it; save is then called with the
     * converted list whatever the result holds.
     */
    public void execute(List<WorkBookData> workBookDataList) {
        if (workBookDataList == null || workBookDataList.isEmpty()) {
            return;
        }
        for (WorkBookData workBookData : workBookDataList) {
            ValidResult<String> valid = new ValidResult<>();
            workBookData.setValidResult(valid);
            List<ExcelData> nodes = this.transDataList(workBookData, valid);
            this.save(nodes);
        }

    }

}
