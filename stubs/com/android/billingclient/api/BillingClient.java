package com.android.billingclient.api;

import java.util.Collections;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.billing.BillingResult;

/**
 * Stand-in for Play Billing's client (names as the code calls them): there is no Play Store to
 * connect to, so every request answers that billing is unavailable and nothing is bought.
 */
public class BillingClient {

    private static final String UNAVAILABLE = "Billing is not available";

    private final y1.i_2 listener;

    private BillingClient(y1.i_2 listener) {
        this.listener = listener;
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResult.BILLING_UNAVAILABLE, UNAVAILABLE);
    }

    /** Runs a store's answer on the main thread after the call that asked it, as Play Billing does. */
    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** A builder for a client. */
    public static Builder g(Context context) {
        return new Builder();
    }

    /** Builds a client. */
    public static final class Builder {
        private y1.i_2 listener;

        /** Sets the purchases-updated listener. */
        public Builder d(y1.i_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /** Acknowledges a purchase. */
    public void a(y1.a_2 params, y1.b_2 listener) {
        listener.a(unavailable());
    }

    /** Consumes a purchase. */
    public void b(y1.d_2 params, y1.e_2 listener) {
        listener.a(unavailable(), params.getPurchaseToken());
    }

    /** Ends the connection. */
    public void c() {
    }

    /** Whether a feature is supported. */
    public BillingResult d(String feature) {
        return unavailable();
    }

    /** True when connected. */
    public boolean e() {
        return false;
    }

    /** Launches the purchase flow; the purchase listener hears that it failed. */
    public BillingResult f(Activity activity, BillingFlowParams params) {
        BillingResult result = unavailable();
        if (listener != null) {
            later(() -> listener.a(result, Collections.<Purchase>emptyList()));
        }
        return result;
    }

    /** Queries product details. */
    public void h(QueryProductDetailsParams params, y1.g_2 listener) {
        later(() -> listener.a(unavailable(), Collections.<ProductDetails>emptyList()));
    }

    /** Queries the purchases owned. */
    public void i(y1.j_2 params, y1.h_2 listener) {
        later(() -> listener.a(unavailable(), Collections.<Purchase>emptyList()));
    }

    /** Starts the connection; its setup finishes at once, unavailable. */
    public void j(y1.c_2 listener) {
        listener.a(unavailable());
    }
}
