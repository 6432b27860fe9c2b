/*
 * Shows a dialog with name and description text fields. The Builder stores the starting texts
 * under "name" and "description" and names this class as the fragment to create. buildDialog
 * inflates the layout, keeps the two EditText references in public fields and fills them from
 * those keys.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.syretra.app.tinycore.R;

/**
 * Edits a profile's name and description; the host reads both fields when OK is clicked, and back
 * drops them.
 */
public final class EditNameDescriptionDialog extends AlertDialogFragment {

    /**
     * Null until buildDialog has run, and assigned again each time it runs.
     */
    public EditText nameField;
    public EditText descriptionField;

    public static final class Builder extends AlertDialogFragment.Builder<Builder> {
        public Builder() {
            // The title and the OK button are set in advance, so callers only add the texts.
            setTitle(R.string.activity_profile_title);
            setPositiveButton(R.string.dialog_button_ok);
        }

        public final Builder setName(final CharSequence name) {
            // These key strings must match the ones getText reads in buildDialog.
            return setText("name", name);
        }

        public final Builder setDescription(final CharSequence description) {
            return setText("description", description);
        }

        @Override
        protected final Class<? extends AlertDialogFragment> getFragmentClass() {
            return EditNameDescriptionDialog.class;
        }
    }

    @Override
    public AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle arguments, Bundle savedInstanceState) {
        builder = super.buildDialog(builder, arguments, savedInstanceState);
        // Inflated with no parent; builder.setView attaches the view to the dialog.
        final View view = View.inflate(builder.getContext(), R.layout.dialog_name_description, null);
        nameField = (EditText) view.findViewById(R.id.name);
        descriptionField = (EditText) view.findViewById(R.id.description);
        // On recreation the fields restore their own text.
        if (savedInstanceState == null) {
            nameField.setText(getText("name"));
            descriptionField.setText(getText("description"));
        }
        builder.setView(view);
        return builder;
    }
}
