/*
 * Turns one spreadsheet row into an EnumVO and checks each field on the way. A failed check throws
 * a KDBizException, either through BizRequire or directly. headMap maps a field key to a column
 * index, and rowData maps that index to the cell text. The context supplies the enum bean, the
 * text flag and the entity id. The entity type used for length checks is loaded once per instance
 * and cached.
 */
package kd.epm.epbs.business.model.enumman.enumimport;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumVO;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.MetaUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

public class EnumVoUtils
{
    /**
     * Returns null for a null row. Otherwise it checks the number, then the name (text type only),
     * then the parent code, then the enum item column. The first failing check throws, so a partly
     * filled EnumVO is never returned.
     */
    public EnumVO toEnum(int index,
                                Map<Integer, String> rowData,
                                Map<String, Integer> headMap) {
        if (rowData == null) {
            return null;
        }

        EnumVO enumVO = new EnumVO();
        enumVO.setRowIndex(index);

        String number = rowData.get(headMap.get("number"));
        validNumber(number);
        enumVO.setNumber(number);

        String name = rowData.get(headMap.get("name"));
        // The name is checked and stored only when the bean's data type is TXT. For other types
        // the EnumVO's name is left unset.
        EnumBean enumBean = getContext().getEnumBean();
        EnumManDataTypeEnum dataType = enumBean.getDataType();
        if (dataType == EnumManDataTypeEnum.TXT) {
            validNameBase(name);
            enumVO.setName(name);

        }

        enumVO.setEnable(true);

        // An empty parent code makes the row a root. For non-text enums every row is a root with
        // an empty parent number.
        if (context.isTxt()) {
            String parentNum = rowData.get(headMap.get("parent.number"));
            if (StringUtils.isEmpty(parentNum)) {
                enumVO.setRoot(true);
            } else {
                validParentNum(parentNum, number);
                enumVO.setParentNumber(parentNum);
            }
        } else {
            enumVO.setRoot(true);
            enumVO.setParentNumber("");
        }

        // The enum item cell must be present and must match the selected bean's name string
        // exactly. String.equals is case-sensitive, so a cell that differs only in case is
        // rejected.
        String enumitemidName = rowData.get(headMap.get("enumitemid.name"));
        if (StringUtils.isEmpty(enumitemidName)) {
            throw new KDBizException(ResManager.loadKDString("枚举项不能为空。", "EnumVoUtils_10", "epm-epbs-business", new Object[0]));
        }

        if (!enumitemidName.equals(context.getEnumBean().getNameString())) {
            throw new KDBizException(ResManager.loadKDString("输入的枚举项与当前选中的枚举项不一致。", "EnumVoUtils_7", "epm-epbs-business", new Object[0]));
        }
        return enumVO;
    }

    /**
     * Rejects an empty name and any CR or LF, then checks the length against the entity metadata's
     * "name" field. Spaces are not in the containsAny set here, so a name may contain spaces.
     */
    private void validNameBase(String name)
    {
        BizRequire.isFalse(StringUtils.isEmpty(name), () -> ResManager.loadKDString("名称为空。", "EnumVoUtils_1", "epm-epbs-business", new Object[0]));

        boolean numberContainLineBreakBoolean = org.apache.commons.lang3.StringUtils.containsAny(name, new CharSequence[]{"\r", "\n"});
        BizRequire.isFalse(numberContainLineBreakBoolean, () -> ResManager.loadKDString("请重新输入名称，避免使用换行符或空格。", "EnumVoUtils_8", "epm-epbs-business", new Object[0]));

        // 长度校验
        boolean numberLengthCheck = MetaUtils.verifyMetaLength(getEntityDT(), "name", name);
        BizRequire.isTrue(numberLengthCheck, () -> ResManager.loadKDString("名称过长。", "EnumVoUtils_9", "epm-epbs-business", new Object[0]));
    }

    /**
     * 13 and 10 are the character codes for CR and LF. A space is also rejected.
     */
    private void validParentNum(String parentNumber, String number)
    {
        // 父原数不能包括换行或者空格
        boolean parentNumBoolean = parentNumber.indexOf(13) >= 0 || parentNumber.indexOf(10) >= 0 || parentNumber.contains(" ");
        BizRequire.isFalse(parentNumBoolean, () -> ResManager.loadKDString("上级编码存在换行符或者空格。", "MemberExtExcelImportValidator_1", "epm-epbs-business", new Object[0]));

        // The parent is compared with the row's own number while ignoring case. For example,
        // parent "a01" with number "A01" is refused. Only a direct self-reference is caught here.
        if (parentNumber.equalsIgnoreCase(number)) {
            BizRequire.isFalse(parentNumber.equalsIgnoreCase(number), () -> ResManager.loadKDString("上级编码不可与自身编码相同。", "MemberVoUtils_6", "epm-epbs-business", new Object[0]));
        }
    }

    /**
     * Checks run in a fixed order, and each one throws on failure. They are: empty, any CR, LF or
     * space, metadata length of the "number" field, MemberSaveValidUtil.checkNumber, and finally
     * NumberRuleUtils.checkNumberV2. For that last check the thrown message comes from
     * getMessageV2.
     */
    public void validNumber(String number)
    {
        BizRequire.isFalse(StringUtils.isEmpty(number), () -> ResManager.loadKDString("编码为空，或不是文本内容。", "MemberVoUtils_11", "epm-epbs-business", new Object[0]));

        boolean numberContainLineBreakBoolean = org.apache.commons.lang3.StringUtils.containsAny(number, new CharSequence[]{"\r", "\n", " "});
        BizRequire.isFalse(numberContainLineBreakBoolean, () -> ResManager.loadKDString("请重新输入编码，避免使用换行符或空格。", "MemberVoUtils_12", "epm-epbs-business", new Object[0]));

        // 长度校验
        boolean numberLengthCheck = MetaUtils.verifyMetaLength(getEntityDT(), "number", number);
        BizRequire.isTrue(numberLengthCheck, () -> ResManager.loadKDString("编码过长。", "MemberVoUtils_13", "epm-epbs-business", new Object[0]));

        MemberSaveValidUtil.checkNumber(number);

        if (!NumberRuleUtils.checkNumberV2(number)) {
            throw new KDBizException(NumberRuleUtils.getMessageV2());
        }
    }

    /**
     * Loaded on the first length check and reused for every later row handled by this instance.
     */
    private DynamicObjectType dt = null;
    private final EnumImportContext context;

    /**
     * Resolves the entity type from the context's entity id. It is fetched only while dt is still
     * null.
     */
    private DynamicObjectType getEntityDT()
    {
        if (dt == null) {
            dt = EntityMetadataCache.getDataEntityType(getContext().getEntityId());
        }
        return dt;
    }

    public EnumVoUtils(EnumImportContext context)
    {
        this.context = context;
    }


    protected EnumImportContext getContext()
    {
        return context;
    }
}
