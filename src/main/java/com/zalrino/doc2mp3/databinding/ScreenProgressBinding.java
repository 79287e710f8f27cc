/*
 * Binds the screen_progress layout: a LinearLayout root with a cancel MaterialButton, six
 * TextViews, a WaveView and a CircularProgressIndicator. Either inflate overload inflates the
 * layout and passes its root to bind. bind resolves the nine children one at a time in the order
 * the fields are declared. Only when all nine are present does it call the private constructor, so
 * no field of a returned binding is null. The first missing child ends the lookups and is the one
 * named in the thrown exception.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.zalrino.doc2mp3.R;
import com.zalrino.doc2mp3.ui.WaveView;

/**
 * ViewBinding for {@code R.layout.screen_progress}.
 */
public final class ScreenProgressBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnCancel;

    @NonNull
    public final TextView detail;

    @NonNull
    public final TextView percent;

    @NonNull
    public final TextView preview;

    @NonNull
    public final TextView progTitle;

    /**
     * Typed with the app's own WaveView class, so the layout must declare that class under this ID
     * for the cast in bind to pass.
     */
    @NonNull
    public final WaveView progWave;

    @NonNull
    public final TextView remaining;

    @NonNull
    public final CircularProgressIndicator ring;

    @NonNull
    public final TextView stage;

    /**
     * Parameters follow the same order as the lookups in bind, and each is assigned to the field
     * of the same name.
     */
    private ScreenProgressBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
            @NonNull TextView detail, @NonNull TextView percent, @NonNull TextView preview,
            @NonNull TextView progTitle, @NonNull WaveView progWave, @NonNull TextView remaining,
            @NonNull CircularProgressIndicator ring, @NonNull TextView stage) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.detail = detail;
        this.percent = percent;
        this.preview = preview;
        this.progTitle = progTitle;
        this.progWave = progWave;
        this.remaining = remaining;
        this.ring = ring;
        this.stage = stage;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ScreenProgressBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): the LinearLayout root is inflated on its own,
        // without layout params from any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenProgressBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.screen_progress, parent, false);
        // Attaching is done here instead of by the inflater, because inflating with attach true
        // would return the parent, while bind needs the LinearLayout root itself. A null parent
        // with attachToParent true makes addView throw NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScreenProgressBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, after a break, it names the view that was not found. For
        // example, if ring is absent, id is R.id.ring, the first seven views were found, and stage
        // is never looked up.
        int id;
        missingId:
        {
            id = R.id.btnCancel;
            MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.detail;
            TextView detail = ViewBindings.findChildViewById(rootView, id);
            if (detail == null) {
                break missingId;
            }

            id = R.id.percent;
            TextView percent = ViewBindings.findChildViewById(rootView, id);
            if (percent == null) {
                break missingId;
            }

            id = R.id.preview;
            TextView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.progTitle;
            TextView progTitle = ViewBindings.findChildViewById(rootView, id);
            if (progTitle == null) {
                break missingId;
            }

            id = R.id.progWave;
            WaveView progWave = ViewBindings.findChildViewById(rootView, id);
            if (progWave == null) {
                break missingId;
            }

            id = R.id.remaining;
            TextView remaining = ViewBindings.findChildViewById(rootView, id);
            if (remaining == null) {
                break missingId;
            }

            id = R.id.ring;
            CircularProgressIndicator ring = ViewBindings.findChildViewById(rootView, id);
            if (ring == null) {
                break missingId;
            }

            id = R.id.stage;
            TextView stage = ViewBindings.findChildViewById(rootView, id);
            if (stage == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new ScreenProgressBinding((LinearLayout) rootView, btnCancel, detail, percent, preview, progTitle, progWave, remaining, ring, stage);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/stage".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
