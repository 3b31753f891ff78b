/*
 * Declares attaching and detaching work by session key; attach also takes a context and
 * disposables.
 */
package callbacks;

import android.content.Context;

import disposables.DisposableGroup;

import session.SessionKey;

public interface SessionHandler {

    void attach(Context context, DisposableGroup compositeDisposable, SessionKey karteNummer);

    void detach(SessionKey karteNummer);

}
