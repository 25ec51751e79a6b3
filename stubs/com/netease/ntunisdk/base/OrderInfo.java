// Stand-in for the UniSDK host's OrderInfo: one order of the game, with its product id per channel.
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class OrderInfo {
    private final String orderId;
    private final Map<String, String> sdkPids = new HashMap<>();
    private int orderStatus;

    public OrderInfo(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    /** Sets the product id the given channel (for example "dordetor") sells this order as. */
    public void setSdkPid(String channel, String productId) {
        sdkPids.put(channel, productId);
    }

    public Map<String, String> getSdkPids() {
        return sdkPids;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }
}
