/*
 * Runs one operation over a set of business records in a fixed order. doAction loads the records
 * when the action was built from ids, then calls the subclass's beforeAction to validate them and
 * record per-row errors. It collects the rows with no error as successes, then calls beginAction
 * and afterAction unless the action was cancelled. Errors are kept per id in insertion order, and
 * each one is prefixed with that row's bill number. The success lists, error map, cancel flag and
 * cached bill numbers are instance state shared by these steps; the outcome is built into an
 * EpbsOperationResult and shown when a view is present.
 */
package kd.epm.epbs.business.model.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.OperationLogUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  执行业务操作行为
 */
public abstract class AbstractAction {
    protected static final Log log = LogFactory.getLog(AbstractAction.class);
    private String entityKey;
    private final IFormView view;  // 可能没有
    private final long modelId;
    /**
     * Set only by the id constructor; it stays null when the action is built from objects, which
     * makes doAction skip loading.
     */
    private Long[] pkIds;
    /**
     * 业务操作对象
     */
    private DynamicObject[] dynamicObjects;

    @Nullable
    protected IFormView getView() {
        return this.view;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    /**
     * 成功的数据标识
     */
    private final List<Long> successPkIds = new ArrayList<>(10);
    /**
     * Rows that passed validation, filled by doAction in the same order as successPkIds.
     */
    private final List<DynamicObject> successDynamicObjects = new ArrayList<>(10);

    public long getModelId() {
        return modelId;
    }

    public List<Long> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Long successPkId) {
        this.successPkIds.add(successPkId);
    }

    public List<DynamicObject> getSuccessDynamicObjects() {
        return successDynamicObjects;
    }

    public void addSuccessDynamicObject(DynamicObject dynamicObject) {
        this.successDynamicObjects.add(dynamicObject);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    private String actionKey = null;

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getActionKey() {
        return actionKey;
    }

    /**
     * 是否在执行结束后显示成功消息
     */
    private boolean showSuccessMsg = true;
    /**
     * Loaded on first use by getModelCache from modelId.
     */
    private EpbsModelCache modelCache;

    public void setShowSuccessMsg(boolean showSuccessMsg) {
        this.showSuccessMsg = showSuccessMsg;
    }

    public AbstractAction(IFormView view, long modelId, @NotNull Long[] pkIds) {
        this.view = view;
        this.modelId = modelId;
        // Selections larger than 50000 fail at construction with a localized message, so doAction
        // never loads more than 50000 ids.
        if (pkIds.length > 50000) {
            throw new KDBizException(ResManager.loadKDString("单次最多操作50000条数据。", "AbstractAction_2", "epm-epbs-business"));
        }
        this.pkIds = pkIds;

    }

    /**
     * Uses the given objects as they are; pkIds stays null, so doAction loads nothing and only
     * substitutes an empty array when this argument is null.
     */
    public AbstractAction(IFormView view, long modelId, @NotNull DynamicObject[] dynamicObjects) {
        this.view = view;
        this.modelId = modelId;

        this.dynamicObjects = dynamicObjects;
    }

    /**
     * Resolved once and then reused; getBizAppId and subclasses reach the model through it.
     */
    public EpbsModelCache getModelCache() {
        if (modelCache == null) {
            modelCache = EpbsModelCacheHelper.get(modelId);
        }
        return modelCache;
    }

    /**
     * 用于存储错误信息
     */
    private final Map<Long, String> errorMessageMap = new LinkedHashMap<>(10);

    /**
     * Stores the message under pkId with the row's bill number in front, so number M001 and
     * message X become "M001：X"; an id with no known number gets an empty prefix. A second message
     * for the same id replaces the first, and getBillNos needs the records to be loaded already.
     */
    public void addErrorMessage(long pkId, String errorMessage) {
        // 显示为单据编号
        Map<Object, String> billNos = getBillNos();
        String number = billNos.get(pkId);
        errorMessageMap.put(pkId, String.format("%1$s：%2$s", number != null ? number : "", errorMessage));

        // When every row must succeed, one error cancels the whole action, so doAction records no
        // successes and skips beginAction.
        if (isMustAllSuccess()) {
            setCancel(true);
        }
    }

    public Map<Long, String> getErrorMessageMap() {
        return errorMessageMap;
    }

    /**
     * Set through setCancel, either by addErrorMessage or by subclasses, and checked at each stage
     * of doAction.
     */
    boolean isCancel = false;
    /**
     * Cache for getBillNos, built once from the loaded records.
     */
    protected Map<Object, String> billNoMap;
    private EpbsOperationResult operationResult;

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    /**
     * 必须全部成功才执行，有数据校验失败时取消操作
     */
    public boolean isMustAllSuccess() {
        // Subclasses return true to make any recorded error cancel the whole operation.
        return false;
    }

    protected abstract void beforeAction();

    protected abstract void beginAction() throws IOException;

    /**
     * Never throws: any exception from loading or from the subclass steps is logged and turned
     * into a failed result marked as an exception, and that result is shown through showMsg.
     */
    public final EpbsOperationResult doAction() {
        try {
            // With no ids, the objects given to the constructor are used, or an empty array if
            // none were given.
            if (pkIds == null || pkIds.length == 0) {
                if (dynamicObjects == null) {
                    dynamicObjects = new DynamicObject[0];
                }
            } else {
                int batchSize = 50_000;
                // Ceiling division; because the constructor caps pkIds at 50000, any non-empty id
                // array gives one batch, e.g. 120 ids give (120 + 49999) / 50000 = 1.
                int numBatches = (pkIds.length + batchSize - 1) / batchSize; // 计算批次数
                IntStream.range(0, numBatches)
                        .parallel()
                        .forEach(batchIndex -> {
                            int start = batchIndex * batchSize;
                            int end = Math.min(start + batchSize, pkIds.length);
                            Long[] batch = Arrays.copyOfRange(pkIds, start, end);
                            // Only the id, number and name fields are loaded, and rows come back
                            // only for ids that exist.
                            DynamicObject[] _dynamicObjects = BusinessDataServiceHelper.load(
                                    this.getEntityKey(),
                                    "id,number,name",
                                    new QFilter[]{
                                            new QFilter("id", "in", batch)
                                    }
                            );
                            // The first batch is assigned directly; a later batch is appended
                            // after the records already held.
                            if (dynamicObjects == null) {
                                dynamicObjects = _dynamicObjects;
                            } else {
                                dynamicObjects = Stream.concat(Arrays.stream(dynamicObjects), Arrays.stream(_dynamicObjects)).toArray(DynamicObject[]::new);
                            }
                        });
            }

            // Validation runs before successes are collected, so any error it records keeps that
            // row out of the success lists.
            beforeAction();

            // This is the same map as the field, read here by id.
            Map<Long, String> errorMessageMap = this.getErrorMessageMap();
            for (DynamicObject dynamicObject : this.getDynamicObjects()) {
                long id = dynamicObject.getLong("id");
                // A row counts as successful only when the action is not cancelled and no error was
                // recorded for its id.
                if (!this.isCancel() && errorMessageMap.get(id) == null) {
                    addSuccessDynamicObject(dynamicObject);
                    addSuccessPkId(id);
                }
            }

            // beginAction runs only if validation did not cancel, and afterAction only if
            // beginAction did not cancel either; the default afterAction shows the outcome.
            if (!this.isCancel()) {
                beginAction();

                if (!this.isCancel()) {
                    afterAction();
                }
            }

            // A cancelled action never reaches afterAction, so the outcome is shown here;
            // getOperationResult builds the result on demand for showMsg.
            if (this.isCancel()) {
                this.showMsg();
            }

            // The result is rebuilt after any earlier showMsg call, so the returned result
            // reflects the final success and error lists.
            initOperationResult();
        } catch (Exception e) {
            log.error("error:" + CommonServiceHelper.getStackTraceStr(e));
            // Replaces any partial result with an empty success list and no row errors, so
            // showOperationResult shows only the exception message as a tip.
            operationResult = new EpbsOperationResult();
            operationResult.setMessage(e.getMessage());
            operationResult.setSuccess(false);
            operationResult.setSuccessPkIds(new ArrayList<>(10));
            operationResult.setException(true);
            this.showMsg();
        }

        return operationResult;
    }

    /**
     * Produces one line per recorded error in the order they were added, each ending with a
     * newline, or an empty string when there are none.
     */
    public String getErrorMsg() {

        StringBuilder msg = new StringBuilder();
        for (Map.Entry<Long, String> entry : this.getErrorMessageMap().entrySet()) {
            msg.append(entry.getValue()).append("\n");
        }
        return msg.toString();

    }

    protected abstract MultiLangEnumBridge getOpName();

    /**
     * 获取对象获取单据编号
     */
    protected Map<Object, String> getBillNos() {
        // Keys are the records' long ids. Values are the number field when the entity type defines
        // one, otherwise the id as text, and duplicate ids keep their first entry.
        if (billNoMap == null) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getEntityKey());
            boolean hasNumber = dataEntityType.getProperties().stream().anyMatch(o -> o.getName().equals("number"));
            if (hasNumber) {
                billNoMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("number"), (o1, o2) -> o1));
            } else {
                billNoMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("id"), (o1, o2) -> o1));
            }
        }

        return billNoMap;
    }

    protected void afterAction() {
        this.showMsg();
    }

    /**
     * @desc 默认返回体系对应的来源应用
     * getAppId 这个优先级更高
     */
    public String getBizAppId() {
        // Uses the app id of the open form when there is a view, otherwise the source app number
        // of the cached model.
        if (this.view != null) {
            return view.getFormShowParameter().getAppId();
        } else {
            return ((ModelBean) this.getModelCache().getModel()).getSrcAppNum();
        }
    }

    public String getBizEntityNumber() {
        // Uses the entity name of the form's data model when there is a view, otherwise entityKey.
        if (this.view != null) {
            return this.view.getModel().getDataEntityType().getName();
        } else {
            return this.entityKey;
        }
    }

    public void writeLog(OperationTypeInfo operationTypeInfo, MultiLangEnumBridge opDescriotion) {
        OperationLogUtil.writeLog(getBizAppId(), this.getBizEntityNumber(), operationTypeInfo, opDescriotion);
    }


    protected void showMsg() {

        if (view != null) {
            // A success notification appears only when the result succeeded, no row errors exist
            // and showSuccessMsg is still true; every other case goes to showOperationResult.
            // Without a view nothing is shown.
            if (getOperationResult().isSuccess() && errorMessageMap.isEmpty()) {
                if (showSuccessMsg) {
                    view.showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "AbstractAction_1", "epm-epbs-formplugin"), this.getOpName().getDescription()));
                }
            } else {
                // 显示失败了的消息
                showOperationResult();
            }
        }
    }

    public EpbsOperationResult getOperationResult() {
        // Built here when doAction has not built it yet, for example when showMsg runs after a
        // cancel.
        if (operationResult == null) {
            initOperationResult();
        }
        return operationResult;
    }

    /**
     * 返回成功和失败数据及消息
     */
    private void initOperationResult() {
        // Success is true only when errorMessageMap is empty; the bill count is the number of
        // loaded records, whether or not they succeeded.
        this.operationResult = new EpbsOperationResult();

        String opName = getOpName().getDescription();
        Map<Object, String> billNos = this.getBillNos();
        operationResult.setBillNos(billNos);
        operationResult.setBillCount(dynamicObjects.length);

        // The ids are widened to a list of Object for setSuccessPkIds.
        List<Object> successPkIds = this.getSuccessPkIds().stream().map(o -> (Object) o).collect(Collectors.toList());
        operationResult.setSuccessPkIds(successPkIds);

        if (!this.errorMessageMap.isEmpty()) {
            this.operationResult.setSuccess(false);
            this.operationResult.setMessage(ResManager.loadKDString("数据校验发现错误。", "AbstractAction_1", "epm-epbs-business"));
            ValidateResultCollection validateResultList = this.operationResult.getValidateResult();

            // Collects the failing ids in the error map's insertion order.
            HashSet<Object> errorPks = new LinkedHashSet<>(errorMessageMap.size());
            // 所有错误合并到一个校验结果中
            ValidateResult validateResult = new ValidateResult();
            validateResult.setBillCount(dynamicObjects.length);
            validateResult.setBillNos(billNos);
            validateResult.setSuccessPkIds(successPkIds);

            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            for (Map.Entry<Long, String> entry : errorMessageMap.entrySet()) {
                // Each entry becomes an error-level item with a fixed code and the row id, titled
                // with the operation name; all of them go into the single validate result
                // registered under that name.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, entry.getKey());
                operateErrorInfo.setMessage(entry.getValue());
                operateErrorInfo.setTitle(opName);
                operateErrorInfo.setEntityKey(this.getEntityKey());
                allErrorInfo.add(operateErrorInfo);
                errorPks.add(entry.getKey());
            }

            validateResultList.addValidateError(opName, validateResult);
            validateResultList.setErrorPkIds(errorPks);
        } else {
            this.operationResult.setSuccess(true);
        }
    }

    public void showOperationResult() {
        IFormView view = this.getView();
        if (view != null) {
            EpbsOperationResult operationResult = this.getOperationResult();
            // A success, or a failure with row errors, opens the full result display; a failure
            // without row errors, such as a caught exception, shows only its message as a tip.
            if (operationResult.isSuccess() || !errorMessageMap.isEmpty()) {
                view.showOperationResult(operationResult, getOpName().getDescription());
            } else {
                view.showTipNotification(operationResult.getMessage());
            }
        }
    }

    public String getBaseDataDisplayName() {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getEntityKey());
        // Returns an empty string when entityKey has no metadata.
        return dataEntityType != null ? dataEntityType.getDisplayName().toString() : "";
    }
}
