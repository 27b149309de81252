package com.evvania.kaltura.kmssdk;

import android.content.Context;
import android.os.AsyncTask;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.webkit.ClientCertRequest;

/**
 * Reads the private key and certificate chain of the alias the user chose off the main thread and
 * answers the WebView's client certificate request with them.
 */
public class KeyChainLookup extends AsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final ClientCertRequest mRequest;
    private final String mAlias;

    public KeyChainLookup(Context context, ClientCertRequest request, String alias) {
        mContext = context.getApplicationContext();
        mRequest = request;
        mAlias = alias;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mRequest.proceed(KeyChain.getPrivateKey(mContext, mAlias), KeyChain.getCertificateChain(mContext, mAlias));
        } catch (KeyChainException | InterruptedException e) {
            mRequest.cancel();
        }
        return null;
    }
}
