/*
 * Single callback that receives the Uri that was picked.
 */
package com.midania.crossstitcheditor;

import android.net.Uri;

public abstract interface UriCallback {
    public abstract void onUriPicked(Uri uri);
}
