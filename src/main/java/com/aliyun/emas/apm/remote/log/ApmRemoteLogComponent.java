/*
 * Marks the remote-log product for the options' component list and reports the product id "tlog".
 */
package com.aliyun.emas.apm.remote.log;

import com.aliyun.emas.apm.BaseComponent;

public class ApmRemoteLogComponent extends BaseComponent {

    @Override
    @androidx.annotation.NonNull
    public String getProductId() {
        return "tlog";
    }
}
