/*
 * Pairs a transaction log row with its decoded list of steps. fromLogBean parses the step JSON
 * stored in the row. TxnRunner then uses the row's id and current op id together with this list to
 * run or resume the steps.
 */
package com.sensorsdata.analytics.batchloader.daemon.txn;

import com.sensorsdata.analytics.common.db.bean.LoaderTxnLogBean;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Txn {
    private static final Logger logger = LoggerFactory.getLogger(Txn.class);
    private LoaderTxnLogBean bean;
    private List<OpChk> opChkList;

    public LoaderTxnLogBean getBean() {
        return bean;
    }

    public void setBean(LoaderTxnLogBean bean) {
        this.bean = bean;
    }

    public List<OpChk> getOpChkList() {
        return opChkList;
    }

    public void setOpChkList(List<OpChk> opChkList) {
        this.opChkList = opChkList;
    }

    public static Txn fromLogBean(LoaderTxnLogBean logBean) throws IOException {
        Txn txn = new Txn();
        txn.setBean(logBean);

        // Malformed stored JSON raises IOException here, and no Txn is returned.
        List<OpChk> deserializedOpChkList = OpChkSerde.deserializeList(logBean.getTxnOps());
        logger.debug("deserialize txn by txn bean from loader txn log table. [txnCurrentOpId='{}', OpChkNum='{}']",
                logBean.getCurrentOpId(), deserializedOpChkList.size());

        txn.setOpChkList(deserializedOpChkList);
        return txn;
    }
}
