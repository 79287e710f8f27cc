/*
 * Connects the views of the screen_result layout to typed fields so callers can use them without
 * repeated lookups. Either inflate overload builds the tree from R.layout.screen_result and hands
 * its root to bind. bind looks up each of the seventeen required child views by id in a fixed
 * order and passes them, with the root, to the private constructor only when all are found. The
 * first id that resolves to nothing makes bind throw, so a binding is never returned with some
 * views unset. Instances hold only final references and keep no other state.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.Slider;
import com.zalrino.doc2mp3.R;
import com.zalrino.doc2mp3.ui.WaveView;

/**
 * ViewBinding for {@code R.layout.screen_result}.
 */
public final class ScreenResultBinding implements ViewBinding {
    /**
     * Kept private with its concrete type so getRoot can return NestedScrollView instead of plain
     * View; bind casts whatever view it receives to this type.
     */
    @NonNull
    private final NestedScrollView rootView;

    /**
     * Each public view field is final and non-null because the only constructor is private and
     * bind calls it only after every lookup has succeeded.
     */
    @NonNull
    public final MaterialButton btnAnother;

    @NonNull
    public final ImageButton btnClose;

    @NonNull
    public final MaterialButton btnLog;

    @NonNull
    public final ImageButton btnPlayPause;

    @NonNull
    public final MaterialButton btnPrimary;

    @NonNull
    public final MaterialButton btnSecondary;

    /**
     * confetti and playerWave are both WaveView instances found under separate ids; the binding
     * does not link the two in any way.
     */
    @NonNull
    public final WaveView confetti;

    @NonNull
    public final MaterialCardView playerCard;

    @NonNull
    public final TextView playerTime;

    @NonNull
    public final TextView playerTitle;

    @NonNull
    public final WaveView playerWave;

    @NonNull
    public final ImageView resultIcon;

    @NonNull
    public final TextView resultMessage;

    @NonNull
    public final TextView resultTitle;

    @NonNull
    public final TextView savedIn;

    @NonNull
    public final Slider seek;

    @NonNull
    public final TextView skipBanner;

    /**
     * Stores the references as given and checks nothing itself; the non-null guarantee rests on
     * bind being the only caller.
     */
    private ScreenResultBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnAnother,
            @NonNull ImageButton btnClose, @NonNull MaterialButton btnLog, @NonNull ImageButton btnPlayPause,
            @NonNull MaterialButton btnPrimary, @NonNull MaterialButton btnSecondary,
            @NonNull WaveView confetti, @NonNull MaterialCardView playerCard,
            @NonNull TextView playerTime, @NonNull TextView playerTitle,
            @NonNull WaveView playerWave, @NonNull ImageView resultIcon,
            @NonNull TextView resultMessage, @NonNull TextView resultTitle,
            @NonNull TextView savedIn, @NonNull Slider seek, @NonNull TextView skipBanner) {
        this.rootView = rootView;
        this.btnAnother = btnAnother;
        this.btnClose = btnClose;
        this.btnLog = btnLog;
        this.btnPlayPause = btnPlayPause;
        this.btnPrimary = btnPrimary;
        this.btnSecondary = btnSecondary;
        this.confetti = confetti;
        this.playerCard = playerCard;
        this.playerTime = playerTime;
        this.playerTitle = playerTitle;
        this.playerWave = playerWave;
        this.resultIcon = resultIcon;
        this.resultMessage = resultMessage;
        this.resultTitle = resultTitle;
        this.savedIn = savedIn;
        this.seek = seek;
        this.skipBanner = skipBanner;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the layout's root gets no layout params from a container; use
     * the three-argument form when the target ViewGroup is known.
     */
    @NonNull
    public static ScreenResultBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes false to the inflater even when attaching, so the call returns the layout's own
        // root rather than the parent; a non-null parent still supplies layout params for that
        // root.
        View root = inflater.inflate(R.layout.screen_result, parent, false);
        // attachToParent true requires a non-null parent, otherwise addView is called on null and
        // throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after the attach, so if a required view is missing the exception comes
        // after the root has already been added to parent.
        return bind(root);
    }

    /**
     * The given view must be a NestedScrollView whose subtree holds every required id; a root of
     * any other type fails the cast at the return with a ClassCastException.
     */
    @NonNull
    public static ScreenResultBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so after a break the code past the block knows
        // which view was missing.
        int id;
        // The labeled block gives one failure exit: any break skips the return and falls through
        // to the exception below.
        missingId:
        {
            id = R.id.btnAnother;
            // The generic lookup yields the declared local type; a view with this id but of
            // another class makes the assignment throw ClassCastException rather than give null.
            MaterialButton btnAnother = ViewBindings.findChildViewById(rootView, id);
            if (btnAnother == null) {
                break missingId;
            }

            id = R.id.btnClose;
            ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            // Lookups run in the written order, so if btnLog and seek were both absent, id would
            // hold R.id.btnLog at the break and only btnLog would be named.
            id = R.id.btnLog;
            MaterialButton btnLog = ViewBindings.findChildViewById(rootView, id);
            if (btnLog == null) {
                break missingId;
            }

            id = R.id.btnPlayPause;
            ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (btnPlayPause == null) {
                break missingId;
            }

            id = R.id.btnPrimary;
            MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
            if (btnPrimary == null) {
                break missingId;
            }

            id = R.id.btnSecondary;
            MaterialButton btnSecondary = ViewBindings.findChildViewById(rootView, id);
            if (btnSecondary == null) {
                break missingId;
            }

            id = R.id.confetti;
            WaveView confetti = ViewBindings.findChildViewById(rootView, id);
            if (confetti == null) {
                break missingId;
            }

            id = R.id.playerCard;
            MaterialCardView playerCard = ViewBindings.findChildViewById(rootView, id);
            if (playerCard == null) {
                break missingId;
            }

            id = R.id.playerTime;
            TextView playerTime = ViewBindings.findChildViewById(rootView, id);
            if (playerTime == null) {
                break missingId;
            }

            id = R.id.playerTitle;
            TextView playerTitle = ViewBindings.findChildViewById(rootView, id);
            if (playerTitle == null) {
                break missingId;
            }

            id = R.id.playerWave;
            WaveView playerWave = ViewBindings.findChildViewById(rootView, id);
            if (playerWave == null) {
                break missingId;
            }

            id = R.id.resultIcon;
            ImageView resultIcon = ViewBindings.findChildViewById(rootView, id);
            if (resultIcon == null) {
                break missingId;
            }

            id = R.id.resultMessage;
            TextView resultMessage = ViewBindings.findChildViewById(rootView, id);
            if (resultMessage == null) {
                break missingId;
            }

            id = R.id.resultTitle;
            TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
            if (resultTitle == null) {
                break missingId;
            }

            id = R.id.savedIn;
            TextView savedIn = ViewBindings.findChildViewById(rootView, id);
            if (savedIn == null) {
                break missingId;
            }

            id = R.id.seek;
            Slider seek = ViewBindings.findChildViewById(rootView, id);
            if (seek == null) {
                break missingId;
            }

            id = R.id.skipBanner;
            TextView skipBanner = ViewBindings.findChildViewById(rootView, id);
            if (skipBanner == null) {
                break missingId;
            }

            // Reached only when all seventeen lookups returned views; the root's type is checked
            // here and nowhere earlier.
            return new ScreenResultBinding((NestedScrollView) rootView, btnAnother, btnClose, btnLog, btnPlayPause, btnPrimary, btnSecondary, confetti, playerCard, playerTime, playerTitle, playerWave, resultIcon, resultMessage, resultTitle, savedIn, seek, skipBanner);
        }
        // getResourceName returns package:type/entry, for example "com.zalrino.doc2mp3:id/seek",
        // so the message names the exact view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is unchecked, so callers of bind and of both inflate overloads are
        // not made to declare or catch it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
