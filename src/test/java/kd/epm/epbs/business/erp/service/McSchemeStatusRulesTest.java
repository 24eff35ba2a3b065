/*
 * Checks the pure status rules on the record, scheme and notice enums and on
 * McSchemeRecordService, with no data set up: which record status lists let a scheme run or count
 * as failed, and which scheme status follows from a set of record statuses.
 */
package kd.epm.epbs.business.erp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeStatusEnum;

/**
 * The status rules the distribution rests on: when a scheme may run again, what counts as failed,
 * and the scheme status derived from its records' statuses.
 */
public class McSchemeStatusRulesTest {

    private static String schemeStatus(String... records) {
        // The arguments go into a HashSet, so repeated codes collapse and their order does not
        // matter.
        return McSchemeRecordService.getInstance().getSchemeStatusByRecordStatus(new HashSet<>(Arrays.asList(records)));
    }

    @Test
    public void schemeMayRunAgainOnlyFromFinishedOrEarlyFailedRecords() {
        assertTrue(McSchemeRecordStatusEnum.canDistribute(Arrays.asList("0", "9", "10")));
        assertTrue(McSchemeRecordStatusEnum.canDistribute(Arrays.asList("1", "2")));
        assertFalse(McSchemeRecordStatusEnum.canDistribute(Arrays.asList("0", "1")));
        assertFalse(McSchemeRecordStatusEnum.canDistribute(Arrays.asList("7")));
        // A "6" or a "9" in the list marks failure, while 3, 5 and 7 do not.
        assertTrue(McSchemeRecordStatusEnum.isFail(Arrays.asList("9", "6")));
        assertFalse(McSchemeRecordStatusEnum.isFail(Arrays.asList("3", "5", "7")));
        assertTrue(McSchemeRecordStatusEnum.isDistributing("5"));
        assertFalse(McSchemeRecordStatusEnum.isDistributing("7"));
    }

    @Test
    public void schemeStatusFollowsItsRecords() {
        // A "4" beside a "9" makes the whole scheme a distribution failure.
        assertEquals(McSchemeStatusEnum.DISTRUBATE_FAIL.getCode(), schemeStatus("9", "4"));
        assertEquals(McSchemeStatusEnum.ALL_RECEIVE.getCode(), schemeStatus("9"));
        assertEquals(McSchemeStatusEnum.WAIT_RECEIVE.getCode(), schemeStatus("7"));
        assertEquals(McSchemeStatusEnum.WAIT.getCode(), schemeStatus("9", "10"));
        assertEquals(McSchemeStatusEnum.DISTRUBATING.getCode(), schemeStatus("3", "5"));
        assertEquals(McSchemeStatusEnum.PORTION_RECEIVE.getCode(), schemeStatus("8", "9"));
        // A null set is accepted and gives the waiting status.
        assertEquals(McSchemeStatusEnum.WAIT.getCode(), McSchemeRecordService.getInstance().getSchemeStatusByRecordStatus(null));
    }

    @Test
    public void unknownNoticeCodeMeansWaitingForConfirmation() {
        assertEquals(McSchemeNoticeStatusEnum.FINISH_CONFIRM, McSchemeNoticeStatusEnum.getByCode("2"));
        // An unknown code falls back to WAIT_CONFIRM instead of returning null.
        assertEquals(McSchemeNoticeStatusEnum.WAIT_CONFIRM, McSchemeNoticeStatusEnum.getByCode("x"));
    }
}
