/*
 * Shows that the delete checks for a business domain and for one of its dimensions take their
 * reference rules as hasRef arguments. With no rules passed the helpers find no reference. A
 * rule's failure result becomes a message naming the domain or dimension, the label of the rule's
 * reference type, and the referrer's number and name.
 */
package kd.epm.epbs.business.model.bizmodel.domainref;

import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.domain;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.domainId;
import static kd.epm.epbs.business.model.bizmodel.BizModelFixture.model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/** A business domain and its dimensions are checked by the rules the calling application registers. */
public class BizDomainDeleteRefHelperTest {

    /**
     * A domain rule that reports a model-type reference to R1 Report 1 for any ids it is given.
     */
    private static final IBizDomainDeleteRef REPORT = new IBizDomainDeleteRef() {
        @Override
        public BizDomainRefResult check(long id, long modelId) {
            return BizDomainRefResult.fail(new RefBean(id, "R1", "Report 1"));
        }

        @Override
        public RefBizTypeEnum getRefBizType() {
            return RefBizTypeEnum.MODEL;
        }
    };

    @Test
    public void aRuleFindingAReferenceNamesTheDomainOrTheDimension() {
        long m = 7405000L;
        model(m);
        domain(m, 0, 1, 2, 3);
        long id = domainId(m);
        BizDomainDeleteRefHelper helper = BizDomainDeleteRefHelper.getInstance(id, m);
        assertFalse(helper.hasRef().isHasRef());
        // The message joins the domain's number and name, the MODEL type label, and the referrer's
        // number and name.
        assertEquals("业务模型“D7405000 Sales domain”被“业务模型“R1 Report 1””引用，", helper.hasRef(REPORT).getMsg());
        // m + 12 is the dimension id checked here, and the message below shows it as Account
        // Account.
        BizDomainDimDeleteRefHelper dims = BizDomainDimDeleteRefHelper.getInstance(id, m + 12, m);
        assertFalse(dims.hasRef().isHasRef());
        assertEquals("维度“Account Account”被“基础资料“R1 Report 1””引用，", dims.hasRef(new IBizDomainDimDeleteRef() {
            @Override
            public BizDomainRefResult check(long domain, long dimid, long modelId) {
                return BizDomainRefResult.fail(new RefBean(dimid, "R1", "Report 1"));
            }

            @Override
            public RefBizTypeEnum getRefBizType() {
                return RefBizTypeEnum.BASEDATA;
            }
        }).getMsg());
        // A rule that returns null counts as no reference rather than as an error.
        assertFalse(dims.hasRef(new IBizDomainDimDeleteRef() {
            @Override
            public BizDomainRefResult check(long domain, long dimid, long modelId) {
                return null;
            }

            @Override
            public RefBizTypeEnum getRefBizType() {
                return RefBizTypeEnum.BASEDATA;
            }
        }).isHasRef());
    }
}
