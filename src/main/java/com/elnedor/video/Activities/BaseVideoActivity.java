package com.elnedor.video.Activities;

import android.app.Activity;
import android.os.Bundle;

/** Base of the video screens; the layout given to the constructor is set on create, -1 for none. */
public class BaseVideoActivity extends Activity {

    private final int _layoutId;

    public BaseVideoActivity(int layoutId) {
        _layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_layoutId != -1) {
            setContentView(_layoutId);
        }
    }

    protected String formatString(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }
}
