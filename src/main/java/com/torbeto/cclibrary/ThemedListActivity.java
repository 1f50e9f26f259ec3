/*
 * Routes the list screens' window, content views, menus, title and action bar through one
 * AppCompatDelegate. The lifecycle overrides pass each event to the delegate as well as to
 * ListActivity, so the delegate follows the activity from creation to destruction. All access goes
 * through themeDelegate(), which creates the delegate on first use.
 */
package com.torbeto.cclibrary;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ListActivity that hands its window to an AppCompatDelegate, so the list screens get the
 * AppCompat action bar of the other screens. The delegate is kept under a private accessor so
 * subclasses stay free to declare their own getDelegate().
 */
public abstract class ThemedListActivity extends ListActivity {

    /**
     * This field is set only by themeDelegate() and holds one delegate for the activity's
     * lifetime.
     */
    private AppCompatDelegate appCompatDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate, so that any view inflated
        // afterwards goes through the delegate.
        themeDelegate().installViewFactory();
        themeDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The delegate's post-create step runs after the activity's own step, when the content
        // view already exists.
        super.onPostCreate(savedInstanceState);
        themeDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return themeDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return themeDelegate().getMenuInflater();
    }

    /**
     * Each content view goes into the delegate's decor rather than straight into the window, so
     * the AppCompat action bar frames it.
     */
    @Override
    public void setContentView(int layoutResID) {
        themeDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        themeDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        themeDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        themeDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        themeDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The new title is passed on so that the delegate's action bar shows it too.
        themeDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        themeDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        // For onStop and onDestroy, the delegate is told after the activity has handled the event
        // itself.
        super.onStop();
        themeDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        themeDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // The menu is rebuilt through the delegate, which owns the action bar that shows the menu
        // items.
        themeDelegate().invalidateOptionsMenu();
    }

    /**
     * The delegate is created lazily because the first call comes from onCreate, before any
     * constructor work could rely on it. It is created with no callback.
     */
    private AppCompatDelegate themeDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }
}
