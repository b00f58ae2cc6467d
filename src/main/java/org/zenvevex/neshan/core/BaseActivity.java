package org.zenvevex.neshan.core;

import android.arch.lifecycle.d_2;
import android.arch.lifecycle.f;
import android.arch.lifecycle.g;
import android.os.Bundle;
import android.support.v7.app.c_2;

import org.zenvevex.neshan.util.FontManager;

public abstract class BaseActivity extends c_2 implements f {
    protected static String appTag = "Zenvevex";
    protected g lifecycleRegistry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so d() returns null before this point.
        lifecycleRegistry = new g(this);
        lifecycleRegistry.a(d_2.b_2.CREATED);

        // Subclass hooks run in this order: components, fonts, views, listeners, data.
        initComponents();

        FontManager.applyFont(this);

        initViews();
        initListeners();
        initData();
    }

    @Override
    protected void onStart() {
        // In start, resume and destroy, the state change is recorded before the parent call.
        lifecycleRegistry.a(d_2.b_2.STARTED);
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.a(d_2.b_2.DESTROYED);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        lifecycleRegistry.a(d_2.b_2.RESUMED);
        super.onResume();
    }


    @Override
    public d_2 d() {
        return lifecycleRegistry;
    }

    protected abstract void initComponents();

    protected abstract void initViews();

    protected abstract void initListeners();

    protected abstract void initData();
}
