/*
 * Shows one page of the introduction carousel. The fragment carries its video resource id in its
 * arguments, builds an android.resource URI from the package name and that id, and plays the video
 * on a loop with the volume at zero once it is prepared. Playback depends on two signals, the
 * resumed state (onResume and onPause) and the pager's visibility hint (setUserVisibleHint), and
 * the video runs only while both hold. onDestroyView stops playback and drops the view reference,
 * so later hint changes do nothing.
 */
package com.obvafen.client.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obvafen.client.R;

/**
 * One page of the introduction carousel: a looping, silent video from a raw resource. Only the
 * page the user sees plays; the others stay paused.
 */
public class IntroductionFragment extends Fragment {

    private static final String BUNDLE_KEY_VIDEO = "bundle_key_video";

    private VideoView videoView;

    public static Fragment newInstance(Integer videoResId) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle args = new Bundle();
        // putInt takes an int, so a null videoResId throws NullPointerException here.
        args.putInt(BUNDLE_KEY_VIDEO, videoResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView = (VideoView) view.findViewById(R.id.video);
        // The listener is set before the URI, so looping and muting apply as soon as that URI is
        // prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.setVolume(0f, 0f);
            }
        });
        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/"
                + getArguments().getInt(BUNDLE_KEY_VIDEO)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager keeps neighbouring pages resumed as well, so the visibility hint decides which
        // page actually plays.
        if (getUserVisibleHint()) {
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing without a check is harmless for a page whose video never started.
        videoView.pause();
    }

    /**
     * The pager marks the page on screen as visible; it may do so before the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists or while the fragment is paused, only the hint is recorded, and
        // onResume reads it later.
        if (videoView != null && isResumed()) {
            if (isVisibleToUser) {
                videoView.start();
            } else {
                videoView.pause();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Playback is stopped before the reference is cleared, so the player stops with the view.
        videoView.stopPlayback();
        videoView = null;
        super.onDestroyView();
    }
}
