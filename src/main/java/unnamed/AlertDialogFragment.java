/*
 * Builds AlertDialogs from an arguments Bundle. A fluent, self-typed Builder fills the Bundle, and
 * onCreateDialog reads it back through buildDialog, which subclasses extend to read their own
 * keys. Subclass builders override getFragmentClass so that show and build create the matching
 * fragment type. show goes through showDialog, which reuses a fragment already registered under
 * the tag. Every button, and list items in subclasses, reports through one click listener that
 * forwards to the target fragment, the parent fragment or the activity, whichever first implements
 * ButtonClickListener.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Holds the Bundle passed to onCreate for subclasses; it is null when the fragment is created
     * fresh.
     */
    protected Bundle savedState = null;

    /**
     * The recursive bound lets every setter return the concrete builder subclass, so the unchecked
     * (T) this casts hold as long as each subclass passes itself as T.
     */
    public static class Builder<T extends Builder<T>> {

        protected final Bundle arguments = new Bundle();

        /**
         * A text is kept either as key+"ResId" or as the plain key, and storing one form removes
         * the other. For example, setTitle(R.string.x) leaves only "titleResId".
         */
        private T putTextResId(final String key, final int resId){
            arguments.putInt(key + "ResId", resId);
            arguments.remove(key);
            return (T) this;
        }

        public final T setTitle(final int resId){
            return putTextResId("title", resId);
        }

        protected final T setText(final String key, final CharSequence charSequence) {
            arguments.putCharSequence(key, charSequence);
            arguments.remove(key + "ResId");
            return (T) this;
        }

        public final T setCancelable(final boolean value) {
            arguments.putBoolean("cancelable", value);
            return (T) this;
        }

        public final T setPositiveButton(final int resId){
            return putTextResId("buttonPositive", resId);
        }

        public final T setNegativeButton(final int resId){
            return putTextResId("buttonNegative", resId);
        }

        /**
         * Passes this builder's own Bundle to showDialog, so if a fragment with this tag is
         * already added, nothing new is shown and these arguments are not applied.
         */
        public final void show(FragmentManager fragmentManager, final String tag){
            showDialog(fragmentManager, tag, getFragmentClass(), arguments);
        }

        public final T disableCancelOnTouchOutside(){
            arguments.putBoolean("cancelableOnTouchOutside", false);
            return (T) this;
        }

        protected Class<? extends AlertDialogFragment> getFragmentClass() {
            return AlertDialogFragment.class;
        }

        /**
         * Unlike show, this only creates the fragment and attaches the arguments; the caller must
         * show or add it.
         */
        public final DialogFragment build(){
            DialogFragment fragment = (DialogFragment) instantiate(getFragmentClass());
            fragment.setArguments(arguments);
            return fragment;
        }

        public final Bundle getArguments() {
            return arguments;
        }
    }

    public interface ButtonClickListener {
        void onButtonClick(AlertDialogFragment sender, int button);
    }

    /**
     * The lookup runs at click time and stops at the first match; if none of the three implements
     * ButtonClickListener, the click is dropped. which is the AlertDialog button constant for
     * buttons, or the item position for list items.
     */
    protected final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which) {
            final ButtonClickListener listener;
            if (getTargetFragment() instanceof ButtonClickListener) {
                listener = (ButtonClickListener) getTargetFragment();
            } else if (getParentFragment() instanceof ButtonClickListener) {
                listener = (ButtonClickListener) getParentFragment();
            } else if(getActivity() instanceof ButtonClickListener) {
                listener = (ButtonClickListener) getActivity();
            } else {
                listener = null;
            }
            if (listener != null) {
                listener.onButtonClick(AlertDialogFragment.this, which);
            }
        }
    };

    /**
     * Precondition: a fragment already registered under tag must be an instance of fragmentClass,
     * otherwise this throws IllegalArgumentException. Null arguments leave any existing arguments
     * in place.
     */
    public static DialogFragment showDialog(final FragmentManager fragmentManager, final String tag, final Class<? extends DialogFragment> fragmentClass, final Bundle arguments) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = instantiate(fragmentClass);
        } else if (!fragmentClass.isInstance(fragment)) {
            throw new IllegalArgumentException("Fragment with tag '" + tag
                    + "' was found in the FragmentManger but is not an instance of DialogFragment!");
        }
        final DialogFragment dialogFragment = (DialogFragment) fragment;
        // A dialog that is already added is returned as it is
        if (!fragment.isAdded()) {
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            dialogFragment.show(fragmentManager, tag);
        }
        return dialogFragment;
    }

    /**
     * Uses reflection, so fragmentClass needs a public no-argument constructor; any failure is
     * rethrown as Fragment.InstantiationException with the cause attached.
     */
    public static Fragment instantiate(final Class<? extends Fragment> fragmentClass) {
        try {
            return fragmentClass.newInstance();
        } catch (Exception e) {
            throw new Fragment.InstantiationException("Unable to instantiate fragment " + fragmentClass.getName()
                    + ": make sure class name exists, is public, and has an empty constructor that is public", e);
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = buildDialog(new AlertDialog.Builder(getActivity()), getArguments(), savedInstanceState);
        Dialog dialog = builder.create();
        // Applied after create because it is a Dialog setting. It defaults to true, and only
        // disableCancelOnTouchOutside stores false.
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean("cancelableOnTouchOutside", true));
        return dialog;
    }

    public AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle arguments, Bundle savedInstanceState) {
        // cancelable defaults to true and is applied to the builder, to the fragment and to a
        // dialog that already exists; getDialog is null on the first build.
        builder.setCancelable(arguments.getBoolean("cancelable", true));
        setCancelable(arguments.getBoolean("cancelable", true));
        if(getDialog() != null) {
            getDialog().setCancelable(isCancelable());
        }

        builder.setTitle(getText("title"));
        builder.setPositiveButton(getText("buttonPositive"), clickListener);
        builder.setNegativeButton(getText("buttonNegative"), clickListener);
        builder.setNeutralButton(getText("buttonNeutral"), clickListener);

        return builder;
    }

    /**
     * Overloads Fragment.getText(int): a nonzero key+"ResId" wins over the plain key, and with
     * neither set the result is null.
     */
    protected final CharSequence getText(final String key){
        int resId = getArguments().getInt(key + "ResId", 0);
        if (resId != 0) {
            return getText(resId);
        } else {
            return getArguments().getCharSequence(key, null);
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }
}
