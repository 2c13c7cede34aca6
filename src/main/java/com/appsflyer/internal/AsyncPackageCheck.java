/*
 * Runs a subclass's compute() inside a FutureTask, but only when the content provider registered
 * under the given authority passes a signature check, and lets callers wait a bounded time for the
 * result. The task's call runs isAllowed first and returns compute()'s value, or null when the
 * check fails. Nothing here runs the task, since getResult only waits on it, so the task must be
 * started before or during that wait.
 */
package com.appsflyer.internal;

import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;

import com.appsflyer.AFLogger;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AsyncPackageCheck<T> {

    public final SdkComponents sdk;
    public final FutureTask<T> task;
    private final String[] allowedPackages;
    public final String authority;
    public final Context context;

    public AsyncPackageCheck(final Context context, final SdkComponents sdk, String authority, String... allowedPackages) {
        this.task = new FutureTask<>(new Callable<T>() {
            @Override
            public final T call() {
                if (isAllowed()) {
                    return compute();
                } else {
                    return null;
                }
            }
        });
        this.context = context;
        this.authority = authority;
        this.allowedPackages = allowedPackages;
        this.sdk = sdk;
    }

    public final boolean isAllowed() {
        try {
            Context context = this.context;
            PackageManager packageManager = context.getPackageManager();
            PackageItemInfo providerInfo = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
            if (providerInfo != null) {
                String packageName = providerInfo.packageName;
                // Passes only if the fingerprint from ContextUtils for the provider's package
                // equals one of the allowedPackages strings; an authority that does not resolve
                // falls through to false.
                return Arrays.asList(allowedPackages).contains(ContextUtils.getSignatureFingerprint(context.getPackageManager(), packageName));
            }
        } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException packageNameNotFound) {
            AFLogger.afErrorLog(packageNameNotFound.getMessage(), packageNameNotFound, false, true);
        }
        return false;
    }

    protected abstract T compute();

    public T getResult() {

        try {
            // Waits at most 500 ms, and on timeout, interruption or a failure in compute it logs
            // and returns null, the same value a failed isAllowed check gives.
            return task.get(500, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {

            AFLogger.afErrorLog(timeout.getMessage(), timeout, false, false);

        } catch (InterruptedException | ExecutionException taskException) {

            AFLogger.afErrorLog(taskException.getMessage(), taskException, false, true);

        }

        return null;
    }

}
