package eelk.koguja.lib.dao;

import eelk.koguja.lib.model.DomBank;
import eelk.koguja.lib.search.BankExpression;
import eelk.koguja.lib.search.BankResult;

/**
 * Data access object of banks.
 */
public interface IBankDao extends IDao<DomBank, BankExpression, BankResult> {
}
