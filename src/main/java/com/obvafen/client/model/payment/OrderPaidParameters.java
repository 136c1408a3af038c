/*
 * Sugar ORM record that stores the details of a paid order: order ID, shipping address ID, payment
 * gateway, MolPay channel, and the gateway's raw response. Because it extends SugarRecord, its
 * fields are persisted through that library's table mapping. All the accessors read or write the
 * fields directly.
 */
package com.obvafen.client.model.payment;

import com.orm.SugarRecord;

public class OrderPaidParameters extends SugarRecord {

    // region Member Variables
    private String orderId;
    private String shippingAddressID;
    private String gateway;
    private String molpayChannel;
    /**
     * Kept as one unparsed string, exactly as received from the gateway.
     */
    private String gatewayRawResponse;
    // endregion

    // region Getters & Setters
    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getGatewayRawResponse() {
        return gatewayRawResponse;
    }

    public void setGatewayRawResponse(String gatewayRawResponse) {
        this.gatewayRawResponse = gatewayRawResponse;
    }

    public String getMolpayChannel() {
        return molpayChannel;
    }

    public void setMolpayChannel(String molpayChannel) {
        this.molpayChannel = molpayChannel;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getShippingAddressID() {
        return shippingAddressID;
    }

    public void setShippingAddressID(String shippingAddressID) {
        this.shippingAddressID = shippingAddressID;
    }
    // endregion
}
