/*
 * Binds the item_recent layout: a MaterialCardView root with a duration TextView, a play
 * ImageButton and a title TextView. The two inflate overloads both end in bind. bind looks up the
 * three children in the order duration, play, title and either returns a binding holding all of
 * them or throws for the first one it cannot find.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.item_recent}.
 */
public final class ItemRecentBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final TextView duration;

    @NonNull
    public final ImageButton play;

    @NonNull
    public final TextView title;

    /**
     * Only reached from bind after every lookup has succeeded, so none of the fields is ever null.
     */
    private ItemRecentBinding(@NonNull MaterialCardView rootView, @NonNull TextView duration,
            @NonNull ImageButton play, @NonNull TextView title) {
        this.rootView = rootView;
        this.duration = duration;
        this.play = play;
        this.title = title;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemRecentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRecentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Attaching happens by hand after inflating so that bind always receives the inflated
        // layout root, not the parent that inflate returns when it attaches.
        View root = inflater.inflate(R.layout.item_recent, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemRecentBinding bind(@NonNull View rootView) {
        // Holds the ID being looked up. When a lookup fails, the break out of the labelled block
        // leaves it set to that ID: if play is missing, id is R.id.play and title is never
        // checked.
        int id;
        missingId:
        {
            id = R.id.duration;
            TextView duration = ViewBindings.findChildViewById(rootView, id);
            if (duration == null) {
                break missingId;
            }

            id = R.id.play;
            ImageButton play = ViewBindings.findChildViewById(rootView, id);
            if (play == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root must be a MaterialCardView, or this cast throws ClassCastException.
            return new ItemRecentBinding((MaterialCardView) rootView, duration, play, title);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/title".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
