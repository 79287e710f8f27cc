/*
 * Ties the activity_main layout, a FrameLayout root, to four included screens: home, progress,
 * result and setup. Each include is found by id and wrapped in that screen's own binding class, so
 * callers reach a screen's views through fields such as home rather than through this class. A
 * returned binding always holds all four screens; if an include is missing, bind ends with an
 * exception.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.activity_main}.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * A binding, not a View; the included screen's root is reached through its getRoot.
     */
    @NonNull
    public final ScreenHomeBinding home;

    @NonNull
    public final ScreenProgressBinding progress;

    @NonNull
    public final ScreenResultBinding result;

    @NonNull
    public final ScreenSetupBinding setup;

    /**
     * Private, so bind is the only way to build one.
     */
    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ScreenHomeBinding home,
            @NonNull ScreenProgressBinding progress, @NonNull ScreenResultBinding result,
            @NonNull ScreenSetupBinding setup) {
        this.rootView = rootView;
        this.home = home;
        this.progress = progress;
        this.result = result;
        this.setup = setup;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so that inflate returns the layout's own root for bind. The
        // parent only supplies layout params, and the view is added to it by hand when asked.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        // The first view not found stops the search with its id still in "id". Each <include> is
        // found by the id set on the <include> tag and bound with its own layout's bind().
        missingId:
        {
            id = R.id.home;
            View home = ViewBindings.findChildViewById(rootView, id);
            if (home == null) {
                break missingId;
            }
            // Any exception from this bind ends the method before the later includes are searched.
            ScreenHomeBinding binding_home = ScreenHomeBinding.bind(home);

            id = R.id.progress;
            View progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }
            ScreenProgressBinding binding_progress = ScreenProgressBinding.bind(progress);

            id = R.id.result;
            View result = ViewBindings.findChildViewById(rootView, id);
            if (result == null) {
                break missingId;
            }
            ScreenResultBinding binding_result = ScreenResultBinding.bind(result);

            id = R.id.setup;
            View setup = ViewBindings.findChildViewById(rootView, id);
            if (setup == null) {
                break missingId;
            }
            ScreenSetupBinding binding_setup = ScreenSetupBinding.bind(setup);

            // The root must be a FrameLayout, or this cast throws ClassCastException.
            return new ActivityMainBinding((FrameLayout) rootView, binding_home, binding_progress, binding_result, binding_setup);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/setup".
        String missingId = rootView.getResources().getResourceName(id);
        // A missing include fails here, so no screen binding field is ever left null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
