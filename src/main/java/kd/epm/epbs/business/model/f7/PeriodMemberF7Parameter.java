/*
 * Holds the parameters of a period F7 that also depends on a year dimension. It keeps the year
 * dimension id, builds the filters used to load year members, and returns a
 * PeriodDynamicTreeBuilder for the tree. selectedListRows turns the selected year/period pairs
 * into list rows keyed by freshly generated ids and records each id's YearPeriod in
 * yearPeriodIdMap, so a selected row can later be mapped back to its year and period.
 */
package kd.epm.epbs.business.model.f7;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearPeriod;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.QFBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * description: 期间F7公共参数
 *
 */
public abstract class PeriodMemberF7Parameter extends MemberF7Parameter {

    private long yearDimId;

    public long getYearDimId() {
        return yearDimId;
    }

    public void setYearDimId(long yearDimId) {
        this.yearDimId = yearDimId;
    }

    public PeriodMemberF7Parameter() {
        super();
    }

    public PeriodMemberF7Parameter(@NotNull Long modelId, @NotNull Long yearDimId, @NotNull Long periodDimId) {
        super(modelId, periodDimId);
        this.yearDimId = yearDimId;
    }

    /**
     * Resolves the year dimension id from its number through the model cache; the period dimension
     * number is passed to the parent constructor.
     */
    public PeriodMemberF7Parameter(@NotNull Long modelId, @NotNull String yearDimNumber, @NotNull String periodDimNumber) {
        super(modelId, periodDimNumber);

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        this.yearDimId = modelCache.getDimension(yearDimNumber).getId();
    }


    @Override
    protected Set<Long> loadPermission() {
        return null;
    }

    @Override
    public PeriodDynamicTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new PeriodDynamicTreeBuilder(f7Parameter);
    }

    /**
     * The model, year dimension and standard-member conditions apply in every case.
     */
    public QFBuilder getYearDimFilters() {
        log.info("begin-filters.");
        QFBuilder builder = new QFBuilder();

        builder.add(getModelFilter());
        builder.add("dimension", "=", yearDimId);
        builder.add("isstandard", "=", true);
        //启用停用
        if (!this.isShowNotEnable()) {
            builder.add("enable", "=", "1");
        }
        // Showing disabled members removes the enable condition even when it was added just above,
        // so both enabled and disabled members are loaded.
        if (this.isShowDisable()) {
            builder.remove("enable");
        }
        builder.add("level", ">", 1);//只需要年节点
        if (this.getSelectRangeIds() != null) {
            Set<Long> tmpIds = new HashSet<>(this.getSelectRangeIds());
            // An empty range is replaced by {0}, so the in condition never receives an empty set.
            if (tmpIds.isEmpty()) {
                tmpIds.add(0L);
            }
            // A null range applies no restriction by primary key.
            builder.add(this.pkField(), "in", tmpIds);
        }

        return builder;
    }

    /**
     * 列表selectedRows存储是借用id存临时id,这个map是存储id和对象的映射
     */
    private final Map<Long, YearPeriod> yearPeriodIdMap = new HashMap<>(16);

    public Map<Long, YearPeriod> getYearPeriodIdMap() {
        return yearPeriodIdMap;
    }

    @Override
    public ListSelectedRowCollection selectedListRows() {
        // Starts empty, so when there are no selected members an empty collection is returned.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();

        //反写 默认选中节点
        List<SelectedData> selectedMembers = this.getSelectedMembers();
        // Year members are looked up in the year dimension's member cache to fill in the year
        // number.
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(this.getModelId(), this.getYearDimId());
        if (selectedMembers != null) {
            for (SelectedData selectedData : selectedMembers) {
                long id = GlobalIdUtil.genGlobalLongId();//借用id存临时id

                YearPeriod yearPeriod = new YearPeriod(selectedData.getYearId(), selectedData.getId());

                // When the year member is not in the cache, the YearPeriod is left without a year
                // number.
                MemberBean member = epbsMemberCache.getMember(selectedData.getYearId());
                if (member != null) {
                    yearPeriod.setYearNumber(member.getNumber());
                }

                // Entries are added on each call and are not cleared here.
                yearPeriodIdMap.put(id, yearPeriod);
                ListSelectedRow row = new ListSelectedRow(id);
                Map<String, Object> dataMap = new HashMap<>();
                // Only the selection scope is carried in the row data; the year and period are
                // reached through the id map.
                dataMap.put("scope", selectedData.getScope());
                row.setDataMap(dataMap);

                rows.add(row);
            }
        }

        return rows;
    }
}
