package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Unity's UnityPlayerActivity, the game's activity. Like Unity's, it keeps the
 * newest intent that reopened it, so plug-ins reading getIntent() see that one.
 */
public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
