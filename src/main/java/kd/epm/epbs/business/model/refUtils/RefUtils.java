/*
 * Formats the referencing beans as separated quoted entries, appends them to the reference type
 * name and writes a two-slot template into the caller's builder.
 */
package kd.epm.epbs.business.model.refUtils;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.memberref.RefBean;

public class RefUtils {

    /**
     * A bean's message is used before its number and name, and beans with neither are skipped, so
     * an empty list leaves only the bare type name.
     */
    public static void buildErrorMsg(List<RefBean> hasRefList, String templateStr, String modelInfo, String refTypeName, StringBuilder stringBuilder) {

        StringBuilder link = new StringBuilder();
        for (RefBean refBean : hasRefList) {
            if(refBean.getBizMsg()!=null)  {
                link.append(String.format(ResManager.loadKDString("“%1$s”、", "RefUtils_1","epm-epbs-business")
                        ,  refBean.getBizMsg()));
            }
            else if (refBean.getBizNumber() != null) {
                link.append(String.format(ResManager.loadKDString( "“%1$s %2$s”、", "RefUtils_2","epm-epbs-business")
                        , refBean.getBizNumber(), refBean.getBizName()));
            }

        }
        //去掉末尾的分隔符
        if (link.length() > 0) {
            // Cuts the separator left after the final entry.
            refTypeName += link.substring(0, link.length() - 1);
        }
        stringBuilder.append(String.format(templateStr, modelInfo, refTypeName));
    }
}
