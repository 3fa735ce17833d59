/*
 * Callbacks through which a video view controller asks its host to set content, set orientation,
 * finish, or start an activity for a result.
 */
package com.syrodex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public interface BaseVideoViewControllerListener {
    void onSetContentView(View view);

    void onSetRequestedOrientation(int requestedOrientation);

    void onFinish();

    void onStartActivityForResult(Class<? extends Activity> clazz, int intentCode, Bundle extras);
}
