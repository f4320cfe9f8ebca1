/*
 * Holds one message channel: its id is fixed when the object is made, and its name, type and order
 * id are set afterwards.
 */
package com.miviria.ionsport.datas;

/**
 * A conversation with the shop, about one order.
 */
public class MyMessageChannel {
    /**
     * Final and set only by the constructor, so a channel's id cannot change once the object
     * exists.
     */
    private final long channelId;
    private String channelName;
    /**
     * Only a setter exists for the type, so nothing here reads it back.
     */
    private long channelType;
    private String orderId;

    public MyMessageChannel(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelType(long channelType) {
        this.channelType = channelType;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
