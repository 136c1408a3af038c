// Stand-in for the Ask runtime-permission helper, which no registry serves: checks the permissions,
// asks the user for the missing ones through a headless fragment, and calls the @AskGranted,
// @AskDenied and @AskGrantedAll methods of the asking activity by reflection.
package com.vistrav.ask;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGranted;
import com.vistrav.ask.annotations.AskGrantedAll;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Ask {

    private static final String TAG = "Ask";
    private static final int NO_ID = -1;

    private final Activity mActivity;
    private String[] mPermissions;
    private int mId = NO_ID;

    private Ask(Activity activity) {
        mActivity = activity;
    }

    public static Ask on(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Null Activity reference");
        }
        return new Ask(activity);
    }

    public Ask forPermissions(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("The permissions to request are missing");
        }
        mPermissions = permissions;
        return this;
    }

    public Ask id(int id) {
        mId = id;
        return this;
    }

    public void go() {
        if (mPermissions == null) {
            throw new IllegalStateException("forPermissions() has not been called");
        }
        int[] results = new int[mPermissions.length];
        List<String> missing = new ArrayList<String>();
        for (int i = 0; i < mPermissions.length; i++) {
            results[i] = ContextCompat.checkSelfPermission(mActivity, mPermissions[i]);
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                missing.add(mPermissions[i]);
            }
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dispatch(mActivity, mPermissions, results, mId);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = mPermissions;
        fragment.mMissing = missing.toArray(new String[missing.size()]);
        fragment.mId = mId;
        mActivity.getFragmentManager().beginTransaction().add(fragment, TAG + mId).commitAllowingStateLoss();
    }

    /**
     * Calls, on the target, the methods annotated for each permission's result and, if all are
     * granted, the @AskGrantedAll methods; annotations without an id match every request.
     */
    static void dispatch(Object target, String[] permissions, int[] results, int id) {
        Method[] methods = target.getClass().getMethods();
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = results[i] == PackageManager.PERMISSION_GRANTED;
            allGranted &= granted;
            for (Method method : methods) {
                if (granted) {
                    AskGranted annotation = method.getAnnotation(AskGranted.class);
                    if (annotation != null && permissions[i].equals(annotation.value()) && matches(annotation.id(), id)) {
                        invoke(target, method);
                    }
                } else {
                    AskDenied annotation = method.getAnnotation(AskDenied.class);
                    if (annotation != null && permissions[i].equals(annotation.value()) && matches(annotation.id(), id)) {
                        invoke(target, method);
                    }
                }
            }
        }
        if (allGranted) {
            for (Method method : methods) {
                AskGrantedAll annotation = method.getAnnotation(AskGrantedAll.class);
                if (annotation != null && matches(annotation.id(), id)) {
                    invoke(target, method);
                }
            }
        }
    }

    private static boolean matches(int annotationId, int requestId) {
        return annotationId == NO_ID || annotationId == requestId;
    }

    private static void invoke(Object target, Method method) {
        try {
            method.invoke(target);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Permission handler " + method.getName() + " failed", e.getCause());
        } catch (Exception e) {
            Log.e(TAG, "Cannot call permission handler " + method.getName(), e);
        }
    }

    /**
     * Asks for the missing permissions and passes the answer to the activity it is attached to.
     */
    public static class RequestFragment extends Fragment {

        private static final int REQUEST_CODE = 0x41;

        private String[] mPermissions;
        private String[] mMissing;
        private int mId = NO_ID;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (mMissing == null) {
                // Recreated by the system without a pending request.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else {
                requestPermissions(mMissing, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Activity activity = getActivity();
            if (requestCode != REQUEST_CODE || mPermissions == null || activity == null) {
                return;
            }
            // An interrupted request answers with empty arrays; the permissions then keep their
            // current state.
            String[] asked = mPermissions;
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                results[i] = ContextCompat.checkSelfPermission(activity, asked[i]);
                for (int j = 0; j < permissions.length && j < grantResults.length; j++) {
                    if (permissions[j].equals(asked[i])) {
                        results[i] = grantResults[j];
                    }
                }
            }
            mPermissions = null;
            mMissing = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            dispatch(activity, asked, results, mId);
        }
    }
}
