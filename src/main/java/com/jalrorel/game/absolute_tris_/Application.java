/*
 * Hosts the game: each lifecycle callback calls the superclass first, then passes the call to the
 * AppCtrl created in onCreate.
 */
package com.jalrorel.game.absolute_tris_;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Application
extends Activity {
    /**
     * Stays null until onCreate, so every forwarding method checks for null first.
     */
    private AppCtrl controller = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.controller != null) {
            this.controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Constructing AppCtrl stores this activity in its static context before onCreate builds the
     * window.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.controller = new AppCtrl(this);
        this.controller.onCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.controller != null) {
            this.controller.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.controller != null) {
            this.controller.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.controller != null) {
            this.controller.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.controller != null) {
            this.controller.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.controller != null) {
            this.controller.onStop();
        }
    }
}
