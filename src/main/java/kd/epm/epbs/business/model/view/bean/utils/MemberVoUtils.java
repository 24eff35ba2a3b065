/*
 * Turns imported rows, held as maps keyed by column names such as "number", "parent.number" and
 * "property.<property number>", into checked member value objects, and then turns those objects
 * into member records and property-value records for saving. Every method reads the one
 * SaveMemberContext given at construction: the root member, the members already in the view keyed
 * by number, the enum map, the properties, and the current user and time. Callers convert each row
 * with toMember first, then build records with toMemberObject, fillBaseMember or
 * fillNewBaseMember, and dealCustomProperty. Bad input stops a conversion through BizRequire
 * checks or a KDBizException.
 */
package kd.epm.epbs.business.model.view.bean.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.IMemberBean;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.MetaUtils;

public class MemberVoUtils {

    /**
     * Shared by all conversions; subclasses reach it through getContext.
     */
    private final SaveMemberContext context;
    protected SaveMemberContext getContext(){
        return this.context;
    }

    public MemberVoUtils(SaveMemberContext context){
        this.context=context;
    }


    /**
     * 查询字段
     */
    public String getFields(){
        // Select list for loading members. The enum column is added only when the dimension type
        // has a data type, the same condition toMemberObject uses before writing "enum".
        return "id,number,name,longnumber,shownumber,aggoprt,sourcetype,reftype,datatype,isleaf,level,dseq,description,modifier,modifytime,"
                +"parent.id,parent.number,"
                +"shortname,member,enable,dimension,storagetype"
                +(context.getDimType().hasDataType()?",enum":"");
    }

    /**
     * 基础成员字段。
     */
    protected final String[] BASE_MEMBER_FIELDS={"id","name","shortname","description","datatype","modifytime"};

    /**
     * 基础成员字段
     */
    public String getBaseFields(){
        // With a data type this gives "id,name,shortname,description,datatype,modifytime,enum";
        // without one the trailing ",enum" is left off.
        return String.join(",",BASE_MEMBER_FIELDS)+(context.getDimType().hasDataType()?",enum":"");
    }

    /**
     * Rejects an empty name, a name with CR or LF, and a name longer than the "name" field allows
     * in the member metadata.
     */
    protected void validName(String name){
        BizRequire.isFalse(StringUtils.isEmpty(name), () -> ResManager.loadKDString("名称为空。", "MemberVoUtils_23", "epm-epbs-business", new Object[0]));
        BizRequire.isFalse(org.apache.commons.lang3.StringUtils.containsAny(name, new CharSequence[]{"\r", "\n"}), () -> ResManager.loadKDString("名称存在换行符。", "MemberValidator_2", "epm-epbs-business", new Object[0]));
        BizRequire.isTrue(MetaUtils.verifyMetaLength(getMemberDT(), "name", name), () -> ResManager.loadKDString("名称过长。", "MemberValidator_3", "epm-epbs-business", new Object[0]));
    }

    /**
     * 转换行成员对象
     */
    public MemberExcelVO toMember(int index, Map<String,Object> rowData){

        // A null row gives a null result, and the period subclass checks for it before using the
        // object.
        if(rowData ==null){
            return null;
        }
        // Goes through createExcelVo so that subclasses receive their own value-object type.
        MemberExcelVO member=createExcelVo();
        member.setRowIndex(index);
        String number=(String) rowData.get("number");
        validNumber(number);
        member.setNumber(number);

        Object name = rowData.get("name");
        // For a multilingual name, the combined text must be non-empty and each language value is
        // then checked with validName on its own.
        if (name instanceof ILocaleString) {
            BizRequire.isFalse(StringUtils.isEmpty(name.toString()), () -> ResManager.loadKDString("名称为空，或不是文本内容。", "MemberValidator_1", "epm-epbs-business", new Object[0]));
            ILocaleString localeString = (ILocaleString) name;
            localeString.forEach((key, value) -> {
                validName(value);
            });
            member.setName(localeString);
        } else {
            validName((String) name);
            member.setName((String) name);
        }
        member.transRefType((String)rowData.get("reftype"));


        String parentNumber=(String)rowData.get("parent.number");
        String longNumber=(String)rowData.get("longnumber");

        MemberBean rootMember = getContext().getRoot();
        // Rows for the root member take the else branch, where the root may have neither a parent
        // nor a long number other than its own number.
        if(!Objects.equals(number, rootMember.getNumber())){

            // A missing parent number defaults to the root, so such rows land directly under it.
            if(StringUtils.isEmpty(parentNumber)){
                parentNumber =rootMember.getNumber();
            }

            // A missing long number is built from the parent already stored in the view: parent
            // long number "R!A" and number "B" give "R!A!B". If the parent is not in that map, the
            // long number stays empty and the suffix check below is skipped.
            if(StringUtils.isEmpty(longNumber)){
                MemberBean parent=(MemberBean) getContext().getViewDbMemberMap().get(parentNumber);
                if(parent!=null){
                    longNumber=parent.getLongNumber()+'!'+number;
                }
            }

            // 13 and 10 are the char codes for CR and LF.
            BizRequire.isFalse(parentNumber.indexOf(13)>=0 || parentNumber.indexOf(10)>=0 || parentNumber.contains(" "), () -> ResManager.loadKDString("上级编码存在换行符或者空格。", "MemberExtExcelImportValidator_1", "epm-epbs-business", new Object[0]));
            // The comparison ignores case, so "a" under parent "A" is also rejected.
            BizRequire.isFalse(parentNumber.equalsIgnoreCase(number), () -> ResManager.loadKDString("上级编码不可与自身编码相同。", "MemberVoUtils_6", "epm-epbs-business", new Object[0]));
            if(StringUtils.isNotEmpty(longNumber)){
                final String finalParentNumber = parentNumber;
                // A given long number must end with parent, "!", number; for parent "A" and number
                // "B" it must end with "A!B".
                BizRequire.isFalse(!longNumber.endsWith(finalParentNumber+'!'+number),
                        ()->String.format(ResManager.loadKDString("长编码与上级编码不匹配，长编码末尾应是%s。", "MemberVoUtils_2", "epm-epbs-business", new Object[0])
                        ,(finalParentNumber+'!'+number)));
            }

        }else{
            // A root row must leave the parent empty. Its parent number is then stored as "" and
            // its long number must equal its own number.
            BizRequire.isFalse(!StringUtils.isEmpty(parentNumber), () -> ResManager.loadKDString("根节点不能设置上级编码。", "MemberVoUtils_14", "epm-epbs-business", new Object[0]));
            parentNumber ="";
            if(StringUtils.isEmpty(longNumber)){
                longNumber=number;
            }
            final String finalLongNumber = longNumber;
            BizRequire.isFalse(!Objects.equals(finalLongNumber,number), () -> ResManager.loadKDString("长编码不正确。", "MemberVoUtils_9", "epm-epbs-business", new Object[0]));
        }
        member.setParentNumber(parentNumber);

        // A null long number passes here; this happens when a non-root row's parent is not found
        // in the view.
        BizRequire.isFalse(longNumber != null && longNumber.length()>2000, () -> ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。", "MemberVoUtils_7", "epm-epbs-business", new Object[0]));

        member.setLongNumber(longNumber);

        String shortName=(String)rowData.get("shortname");
        // Checked against the metadata length of "shortname"; a null short name passes and is
        // stored as "".
        BizRequire.isTrue(MetaUtils.verifyMetaLength(getMemberDT(), "shortname", shortName), () -> ResManager.loadKDString("简称过长。", "MemberVoUtils_10", "epm-epbs-business", new Object[0]));
        member.setShortName(shortName == null ? "" : shortName);

        member.transDataType(context,(String) rowData.get("datatype"));
        // Only the enum data type needs the "enum" column. Its number is looked up in the context
        // enum map, and 0 marks a number that is not there.
        if(MemberDataTypeEnum.ENUMTP.getCode().equals(member.getDataType())){
            String enumValue=(String)rowData.get("enum");
            BizRequire.isFalse(StringUtils.isEmpty(enumValue), () -> ResManager.loadKDString("枚举值不能为空。", "MemberVoUtils_21", "epm-epbs-business", new Object[0]));
            member.setEnumId(getContext().getEnumMap().getOrDefault(enumValue ,0L));
            if(member.getEnumId() == 0){
                throw new KDBizException(String.format(ResManager.loadKDString("枚举不存在编码“%s”。", "MemberVoUtils_22", "epm-epbs-business", new Object[0]),enumValue));
            }
        }
        member.transAggoprt((String)rowData.get("aggoprt"));

        String description=(String)rowData.get("description");
        member.setDescription(description == null ? "" : description);

        member.setViewId(getContext().getViewId());

        member.transStorageType((String)rowData.get("storagetype"));

        // Each context property is read from column "property.<number>", and properties with no
        // value in the row are skipped.
        Collection<PropBean> props = getContext().getProperties();
        for (PropBean _property : props) {
            String colum="property."+_property.getNumber();
            String propValue=(String)rowData.get(colum);
            if(propValue!=null){
                BizRequire.isFalse(propValue.length() > 255, () -> ResManager.loadKDString("自定义属性值长度超过255。", "MemberVoUtils_18", "epm-epbs-business", new Object[0]));
                PropTypeEnum propType = _property.getPropType();
                // For property types with a value list, the text must match a defined value and is
                // replaced by that value's id as a string, so the id is what gets stored.
                if( _property.getPropType().isHasPropValue()){
                    IPropValue  propValueBean = _property.getPropValue(propValue);
                    if (propValueBean == null ) {
                        throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列不存在“%2$s”。", "MemberVoUtils_4", "epm-epbs-business", new Object[0]),colum,propValue));
                    }else{
                        propValue = String.valueOf(propValueBean.getId());
                    }
                }else{
                    // TIME values are parsed with the property's date format only to validate
                    // them; the original text is what is stored.
                    if(propType==PropTypeEnum.TIME){//日期属性判断格式
                        try{
                            SimpleDateFormat dataFormat = _property.getDataFormat();
                            dataFormat.parse(propValue);
                        }catch (Exception e){
                            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列“%2$s”格式不正确。", "MemberVoUtils_5", "epm-epbs-business", new Object[0]),colum,propValue));
                        }
                    }
                }

                member.addPropValue(_property.getNumber(),propValue );

            }
        }
        return member;
    }


    /**
     * 验证编码，不合法时抛出异常。
     */
    public void validNumber(String number){
        // Checks run in order: empty, CR, LF or space, metadata length of "number", then the
        // further rules in MemberSaveValidUtil.checkNumber.
        BizRequire.isFalse(StringUtils.isEmpty(number), () -> ResManager.loadKDString("编码为空，或不是文本内容。", "MemberVoUtils_11", "epm-epbs-business", new Object[0]));
        boolean numberContainLineBreakBoolean = org.apache.commons.lang3.StringUtils.containsAny(number, new CharSequence[]{"\r", "\n", " "});
        BizRequire.isFalse(numberContainLineBreakBoolean, () -> ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "MemberVoUtils_12", "epm-epbs-business", new Object[0]));
        boolean numberLengthCheck = MetaUtils.verifyMetaLength(getMemberDT(), "number", number);
        BizRequire.isTrue(numberLengthCheck, () -> ResManager.loadKDString("编码过长。", "MemberVoUtils_13", "epm-epbs-business", new Object[0]));
        MemberSaveValidUtil.checkNumber(number);
    }

    /**
     * Member entity type, resolved on first use from the dimension type's member tree model and
     * reused afterwards.
     */
    private DynamicObjectType dt=null;
    private DynamicObjectType getMemberDT(){
        if(dt==null){
            DimTypeBean dimType = getContext().getDimension().getDimType();
            dt=EntityMetadataCache.getDataEntityType(dimType.getMemberTreemodel());
        }
        return dt;
    }

    /**
     * 填充基础成员。
     */
    public void fillBaseMember(DynamicObject baseMember, DynamicObject saveMember){
        // Copies every base field except "id", so the base member keeps its own id, and copies
        // "enum" only when the dimension type has a data type.
        if(baseMember==null || saveMember==null){
            return;
        }
        for (String baseMemberField : BASE_MEMBER_FIELDS) {
            if(!"id".equals(baseMemberField)){
                baseMember.set(baseMemberField, saveMember.get(baseMemberField));
            }
        }
        if(getContext().getDimType().hasDataType()){
            baseMember.set("enum", saveMember.get("enum"));
        }
    }
    /**
     * Identity fields that are copied only when a base member is new.
     */
    private final String[] MEMBER_FIELDS={"dimension","number","shownumber","sourcetype"};
    /**
     * 填充基础成员。
     */
    public void fillNewBaseMember(DynamicObject baseMember, DynamicObject saveMember){
        // Copies the identity fields first, then the shared base fields through fillBaseMember.
        if(baseMember==null || saveMember==null){
            return;
        }
        for (String baseMemberField : MEMBER_FIELDS) {
            baseMember.set(baseMemberField, saveMember.get(baseMemberField));
        }
        fillBaseMember(baseMember,saveMember);
    }

    /**
     * 虚方法，允许子类自己扩展ExcelVo
     */
    public MemberExcelVO createExcelVo(){
        return new MemberExcelVO();
    }

    /**
     * 转换成字典对象，或更新对象。
     */
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects){
        // Returns null for rows that are neither added nor updated, for new shared members, and
        // for new members under a shared parent.
        if(!(excelVO.isAddNew() || excelVO.isUpdate())){
            return null;
        }
        if(excelVO.isAddNew() && excelVO.isShare()){
            return null;
        }
        IMemberBean parent = excelVO.getParent();
        if(excelVO.isAddNew() && parent!=null && parent.isShare()){
            return null;
        }
        DynamicObject object=getObject(excelVO,updateObjects);

        // Updates change the loaded record, which keeps its model, view, number, creator and
        // source type; new records get those fields set below.
        if(excelVO.isUpdate()){
            object.set("id",excelVO.getId());
        }else{
            object.set("id",excelVO.getId());
            dealAddNewBasePropInfo(excelVO,object);
            object.set("creator", getContext().getUserId());
            object.set("createtime", getContext().getTime());
            // File imports are marked FILEIMPORT; every other import type is marked API_ADD.
            MemberSourceTypeEnum memberSourceType = getContext().getMemberImportTypeEnum() == MemberImportTypeEnum.FILE ? MemberSourceTypeEnum.FILEIMPORT : MemberSourceTypeEnum.API_ADD;
            object.set("sourcetype", memberSourceType.getValue());

            object.set("reftype", "0");
            // Both values are defaults for new records; "datatype" is set again from the value
            // object further down.
            object.set("datatype", MemberDataTypeEnum.DEFAULT.getCode());

            object.set("dseq",excelVO.getSeq());
            object.set("parent", excelVO.getParentId());
            object.set("enable", excelVO.isEnable() ? "1" : "0");
        }
        dealBasePropInfo(excelVO, object);

        object.set("description", excelVO.getDescription());
        object.set("shortname", excelVO.getShortName());
        object.set("isleaf", excelVO.isLeaf());
        object.set("level", excelVO.getLevel());
        object.set("longnumber", excelVO.getLongNumber());
        object.set("storagetype", excelVO.getStorageType());
        object.set("datatype", excelVO.getDataType());
        if(context.getDimType().hasDataType()){
            object.set("enum", excelVO.getEnumId());
        }
        object.set("aggoprt", excelVO.getAggoprt());

        object.set("modifier", getContext().getUserId());
        object.set("modifytime", getContext().getTime());
        return object;
    }

    /**
     * 构建或返回对象
     */
    protected DynamicObject getObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        // For updates the record must already be in updateObjects under the member id; new members
        // get a blank record of the context member model.
        return excelVO.isUpdate() ? updateObjects.get(excelVO.getId()):DynamicObjectUtils.newDynamicObject(getContext().getMemberModel());
    }

    /**
     * Set only for new members, so an update never changes number, model, dimension or view.
     */
    protected void dealAddNewBasePropInfo(MemberExcelVO excelVO, DynamicObject object){
        object.set("model",getContext().getModel().getId());
        object.set("dimension",getContext().getDimensionId());
        object.set("view",getContext().getViewId());
        object.set("viewgp",getContext().getViewGp().getId());
        object.set("number", excelVO.getNumber());
    }
    /**
     * Runs for both new and updated members; shownumber follows the number on each save.
     */
    protected void dealBasePropInfo(MemberExcelVO excelVO, DynamicObject object) {
        object.set("name", excelVO.getName());
        object.set("shortname", excelVO.getShortName());
        object.set("longnumber", excelVO.getLongNumber());
        object.set("shownumber", excelVO.getNumber());
        object.set("modifier",getContext().getUserId());
    }
    /**
     * 处理自定义属性
     */
    public void dealCustomProperty(MemberExcelVO excelVO, long baseMemberId, List<DynamicObject> propValList) {
        // Builds one epbs_membpropval record for each stored property value whose key names a
        // property in the cache and whose value is non-empty, and appends it to the caller's list.
        // Unknown keys are skipped.
        EpbsPropCache propCache = getContext().getPropCache();
        Map<String, String> propValues = excelVO.getPropValues();
        if (propValues != null) {
            for (Map.Entry<String, String> entry : propValues.entrySet()) {
                PropBean prop = propCache.getProp(entry.getKey());
                if (prop != null) {
                    String value = entry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }
                    DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject(getContext().getModelCache().getMetaDataEntity("epbs_membpropval"));
                    dynamicObject.set("model", getContext().getModel().getId());
                    dynamicObject.set("dimension", getContext().getDimensionId());
                    dynamicObject.set("memberid", baseMemberId);
                    dynamicObject.set("propertydefined", prop.getId());

                    dynamicObject.set("propval", entry.getValue());
                    propValList.add(dynamicObject);
                }
            }
        }
    }
}
