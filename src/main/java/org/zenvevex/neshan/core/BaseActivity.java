/*
 * Base for activities that drive their own LifecycleRegistry by hand, marking each state from the
 * matching activity callback, and that fix a setup order for subclasses. onCreate runs the four
 * abstract hooks in turn, with FontManager.applyFont called after initComponents and before
 * initViews, so anything initComponents builds already exists when the font step runs.
 */
package org.zenvevex.neshan.core;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.zenvevex.neshan.util.FontManager;

public abstract class BaseActivity extends AppCompatActivity implements LifecycleOwner {
    protected static String appTag = "Zenvevex";
    protected LifecycleRegistry lifecycleRegistry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so getLifecycle() returns null before this point.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);

        // Subclasses set up here whatever initViews, initListeners and initData rely on, since the
        // four hooks always run in this fixed order.
        initComponents();

        FontManager.applyFont(this);

        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void onStart() {
        // From start on, each callback records the state change before the parent call.
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pausing steps back from RESUMED to STARTED, and onStop steps back to CREATED, so the
        // registry walks down through the same states it climbed.
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onStop();
    }


    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    protected abstract void initComponents();

    protected abstract void initViews();

    protected abstract void initListeners();

    protected abstract void initData();
}
