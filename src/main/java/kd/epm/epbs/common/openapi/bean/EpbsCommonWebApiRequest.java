package kd.epm.epbs.common.openapi.bean;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.D;

/**
 * The parameters of a common data query through the web API, read from the call's map: formId,
 * appNum, modelId, fields, orderBy, start, limit, count, and filter, either a serialized filter or
 * a list of conditions {"property", "cp", "value"} that all must hold.
 */
public class EpbsCommonWebApiRequest {

    private final Map<String, Object> params;

    public EpbsCommonWebApiRequest(Map<String, Object> params) {
        this.params = params;
    }

    public String getFormId() {
        return (String) params.get("formId");
    }

    public String getAppNum() {
        return (String) params.get("appNum");
    }

    public long getModelId() {
        return D.l(params.get("modelId"));
    }

    /**
     * The selected fields, comma separated; id when none is given.
     */
    public String getFields() {
        Object fields = params.get("fields");
        if (fields instanceof List) {
            return String.join(",", (List<String>) fields);
        }
        return fields == null ? "id" : fields.toString();
    }

    public String getOrderBy() {
        return (String) params.get("orderBy");
    }

    public int getStartIndex() {
        Object start = params.get("start");
        return start == null ? 0 : Integer.parseInt(start.toString());
    }

    /**
     * The most rows returned; -1, all rows, when none is given.
     */
    public int getLimit() {
        Object limit = params.get("limit");
        return limit == null ? -1 : Integer.parseInt(limit.toString());
    }

    public boolean isCount() {
        Object count = params.get("count");
        return count != null && Boolean.parseBoolean(count.toString());
    }

    /**
     * The filter of the query, or null without one.
     */
    public QFilter getQFilter() {
        Object filter = params.get("filter");
        if (filter == null || filter instanceof QFilter) {
            return (QFilter) filter;
        }
        if (filter instanceof String) {
            return QFilter.fromSerializedString((String) filter);
        }
        QFilter result = null;
        for (Object item : (List<?>) filter) {
            Map<String, Object> condition = (Map<String, Object>) item;
            QFilter qf = new QFilter((String) condition.get("property"), (String) condition.get("cp"),
                    condition.get("value"));
            result = result == null ? qf : result.and(qf);
        }
        return result;
    }
}
