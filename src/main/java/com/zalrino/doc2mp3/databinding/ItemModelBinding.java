/*
 * Ties one item_model card to typed fields: a MaterialCardView root with a title and subtitle, a
 * progress bar, a check icon, a play button, and download and delete buttons. inflate builds the
 * card, and bind looks up the seven views by id, returning a binding only when all are found, so
 * every field of a returned binding is set. The binding holds only these references; which views
 * are shown is left to the code that uses it.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.item_model}.
 */
public final class ItemModelBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final LinearProgressIndicator bar;

    @NonNull
    public final ImageView check;

    @NonNull
    public final MaterialButton delete;

    @NonNull
    public final MaterialButton download;

    @NonNull
    public final ImageButton play;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * Private, so bind is the only way to build one, and every instance has all seven views set.
     */
    private ItemModelBinding(@NonNull MaterialCardView rootView,
            @NonNull LinearProgressIndicator bar, @NonNull ImageView check,
            @NonNull MaterialButton delete, @NonNull MaterialButton download,
            @NonNull ImageButton play, @NonNull TextView subtitle, @NonNull TextView title) {
        this.rootView = rootView;
        this.bar = bar;
        this.check = check;
        this.delete = delete;
        this.download = download;
        this.play = play;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemModelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemModelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so that bind gets the card itself. A parent only supplies
        // layout params, and the card is added to it afterwards when asked.
        View root = inflater.inflate(R.layout.item_model, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemModelBinding bind(@NonNull View rootView) {
        // Keeps the id last looked up, so on failure the message can name the missing view.
        int id;
        missingId:
        {
            id = R.id.bar;
            // The result is cast to the variable's type here, so a view of another class under
            // this id throws ClassCastException inside bind rather than at a later use.
            LinearProgressIndicator bar = ViewBindings.findChildViewById(rootView, id);
            if (bar == null) {
                break missingId;
            }

            id = R.id.check;
            ImageView check = ViewBindings.findChildViewById(rootView, id);
            if (check == null) {
                break missingId;
            }

            id = R.id.delete;
            MaterialButton delete = ViewBindings.findChildViewById(rootView, id);
            if (delete == null) {
                break missingId;
            }

            id = R.id.download;
            MaterialButton download = ViewBindings.findChildViewById(rootView, id);
            if (download == null) {
                break missingId;
            }

            id = R.id.play;
            // Null when no view below rootView has this id. The first null ends the block, leaving
            // the ids after it unsearched.
            ImageButton play = ViewBindings.findChildViewById(rootView, id);
            if (play == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root must be a MaterialCardView, or this cast throws ClassCastException.
            return new ItemModelBinding((MaterialCardView) rootView, bar, check, delete, download, play, subtitle, title);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/title".
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here means no @NonNull field of a returned binding is ever null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
