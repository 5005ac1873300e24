/*
 * Forwards each public call, by reflection, to an object of the class that
 * ExelBidUtils.getAdNativeMulti returns, built once in the constructor. Each forwarder looks up
 * the target method by its name and exact parameter types, invokes it on the stored instance, and
 * prints and swallows any exception. If the class or the instance could not be obtained, every
 * call does nothing and both isReady forms return false. Calls that take a place key act on one
 * placement, while loadAdAll and showAll take no key.
 */
package com.altelin.exelbid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.altelin.exelbid.common.NativeAsset;
import com.altelin.exelbid.common.NativeImageControllor;
import com.altelin.exelbid.common.NativeViewBinder;
import com.altelin.exelbid.common.OnAdNativeMultiListener;

import java.lang.reflect.Method;

public class ExelBidNativeMulti {
    /**
     * Class resolved at construction; when it is null, every forwarder is skipped.
     */
    private Class<?> mClass;
    /**
     * Instance that all calls are invoked on; it stays null if the Context constructor is missing
     * or throws.
     */
    private Object mExelBidNativeMulti;

    @SuppressLint("NewApi")
    public ExelBidNativeMulti(Context context) {

        // mClass is null for each new wrapper, so the class lookup runs on every construction.
        if (mClass == null) {
            mClass = ExelBidUtils.getAdNativeMulti(context);
        }

        if (mClass != null) {
            try {
                // Requires a public constructor taking exactly one Context; any reflective
                // failure, including an exception thrown inside that constructor, is caught below
                // and leaves the instance null.
                mExelBidNativeMulti = mClass.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @SuppressLint("NewApi")
    public void loadAd() {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                // getMethod finds only public methods, inherited ones included; a missing method
                // throws NoSuchMethodException, which the catch absorbs.
                Method method = mClass.getMethod("loadAd");
                method.invoke(mExelBidNativeMulti);
            } catch (Exception e) {
                // Exceptions thrown by the target method itself arrive wrapped in
                // InvocationTargetException and are swallowed here as well.
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void setNativeImageController(NativeImageControllor img) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("setNativeImageController", NativeImageControllor.class);
                method.invoke(mExelBidNativeMulti, img);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void show() {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("show");
                method.invoke(mExelBidNativeMulti);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public boolean isReady() {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("isReady");
                // The result is unboxed from Boolean; a null return throws NullPointerException,
                // which is caught, so the method then falls through to false.
                return (boolean) method.invoke(mExelBidNativeMulti);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when the wrapper is unusable or any reflective step fails, so false does not
        // tell "not ready" apart from "not reachable".
        return false;
    }

    @SuppressLint("NewApi")
    public void addNativeViewBinder(String placement, NativeViewBinder viewBinder) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("addNativeViewBinder", String.class, NativeViewBinder.class);
                method.invoke(mExelBidNativeMulti, placement, viewBinder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void setGender(boolean g) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                // boolean.class matches only a primitive boolean parameter; a target declared with
                // Boolean would not be found and the call would do nothing.
                Method method = mClass.getMethod("setGender", boolean.class);
                method.invoke(mExelBidNativeMulti, g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void setYob(String yob) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {

                Method method = mClass.getMethod("setYob", String.class);
                method.invoke(mExelBidNativeMulti, yob);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void setLocation(Location l) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {

                Method method = mClass.getMethod("setLocation", Location.class);
                method.invoke(mExelBidNativeMulti, l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void addKeyword(String key, String value) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {

                Method method = mClass.getMethod("addKeyword", String.class, String.class);
                method.invoke(mExelBidNativeMulti, key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void setTestMode(boolean testmode) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("setTestMode", boolean.class);
                method.invoke(mExelBidNativeMulti, testmode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void setCoppa(boolean coppa) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {

                Method method = mClass.getMethod("setCoppa", boolean.class);
                method.invoke(mExelBidNativeMulti, coppa);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setRequiredAsset(NativeAsset[] assets) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("setRequiredAsset", NativeAsset[].class);
                // The cast keeps the array as one argument; without it, the varargs invoke would
                // take the NativeAsset[] as the whole argument list and pass its elements
                // separately, which would not match the single-parameter method.
                method.invoke(mExelBidNativeMulti, (Object) assets);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void loadAdAll() {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("loadAdAll");
                method.invoke(mExelBidNativeMulti);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void loadAd(String placeKey) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                // The String parameter type selects this overload, separate from the no-argument
                // loadAd used above.
                Method method = mClass.getMethod("loadAd", String.class);
                method.invoke(mExelBidNativeMulti, placeKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public boolean isReady(String placeKey) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("isReady", String.class);
                // Same unboxing and fallback as isReady(): any failure for this place key yields
                // false.
                return (boolean) method.invoke(mExelBidNativeMulti, placeKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public void show(String placeKey) {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("show", String.class);
                method.invoke(mExelBidNativeMulti, placeKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void showAll() {
        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                Method method = mClass.getMethod("showAll");
                method.invoke(mExelBidNativeMulti);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @SuppressLint("NewApi")
    public void setOnNativeMultiListener(OnAdNativeMultiListener onNativeMultiListener) {

        if ((mClass != null) && (mExelBidNativeMulti != null)) {
            try {
                // The parameter type must be exactly OnAdNativeMultiListener in the target class;
                // a method declared with a subtype or supertype would not be found.
                Method method = mClass.getMethod("setOnNativeMultiListener", OnAdNativeMultiListener.class);
                method.invoke(mExelBidNativeMulti, onNativeMultiListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
