package com.sensorsdata.analytics.batchloader.daemon.txn.function;

import com.sensorsdata.analytics.batchloader.daemon.txn.arg.ArgDefinitionBase;

import java.util.List;

/************************************************
 * desc: 定义一个正常的函数，你至少需要得到一个函数名，函数参数是什么样的
 ************************************************/
public interface FunctionBase {
    /**
     维护函数参数
     */
    List<ArgDefinitionBase> getArgDefinitionBaseList();

    /**
     函数名
     */
    String getFunctionName();
}
