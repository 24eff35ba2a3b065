/*
 * Serializable holder of one account's id, number, name, account type, dc value, exchange type and
 * catalog id, filled through setters. The check code reads number, account type and exchange type
 * back through the getters shown here.
 */
package kd.epm.epbs.business.check;

import java.io.Serializable;

import kd.epm.epbs.common.check.AccountTypeEnum;
import kd.epm.epbs.common.check.ExchangeTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;

/**
 * An account as the check functions use it. Held in maps that AccountServiceHelper stores in the
 * temporary global cache, keyed by number.
 */
public class AccountInfo implements Serializable {

    /**
     * Kept fixed so that serialized copies, such as those held in the global cache named in the
     * class comment, still deserialize after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private long id;

    private String number;

    private String name;

    private AccountTypeEnum accountType;

    private DrCRDirectEnum dc;

    private ExchangeTypeEnum exchangeType;

    private long catalogId;

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccountTypeEnum getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountTypeEnum accountType) {
        this.accountType = accountType;
    }

    public void setDc(DrCRDirectEnum dc) {
        this.dc = dc;
    }

    public ExchangeTypeEnum getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(ExchangeTypeEnum exchangeType) {
        this.exchangeType = exchangeType;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }
}
