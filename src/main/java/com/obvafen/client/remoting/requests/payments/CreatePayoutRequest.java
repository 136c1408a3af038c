/*
 * Asks the server to create a payout of a given amount and currency for the signed-in user, and
 * returns the resulting Payout. The constructor stores the four payout arguments unchanged.
 * doRequest forwards them with the inherited credentials and passes the raw reply to
 * convertResult, while deserializeResult reads JSON into a Payout.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Payout;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.math.BigDecimal;

public class CreatePayoutRequest extends AbstractRequest<Payout> {

    /**
     * BigDecimal keeps the amount exact, so 10.10 reaches the client as 10.10 and not as a binary
     * approximation.
     */
    private BigDecimal amount;

    private String currency;

    private String mode;

    private String icNumber;

    public CreatePayoutRequest(VizaarApplication application, RESTClient client, BigDecimal amount, String currency, String mode, String icNumber,
            DataRequestCallback<Payout> callback) {
        super(application, client, callback);
        this.amount = amount;
        this.currency = currency;
        this.mode = mode;
        this.icNumber = icNumber;
    }

    @Override
    public Payout doRequest() {
        // The argument order must match the client's createPayout signature: amount, currency,
        // mode, icNumber.
        return convertResult(client.createPayout(authUserId, authAccessToken, amount, currency, mode, icNumber));
    }

    @Override
    protected Payout deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, Payout.class);
    }

}
