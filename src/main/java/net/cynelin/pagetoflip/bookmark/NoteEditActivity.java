package net.cynelin.pagetoflip.bookmark;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.cynelin.pagetoflip.R;

/**
 * Screen to write, change or delete the note of one page. It is started with the note as the
 * Parcelable extra "note": a note read from the provider to edit it, or a new note for the page.
 * Saving stores the text (the provider replaces the note of that document and page); saving an
 * empty text removes the note.
 */
public class NoteEditActivity extends Activity implements View.OnClickListener {

    public static final String EXTRA_NOTE = "note";

    private Note mNote;
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNote = getIntent().getParcelableExtra(EXTRA_NOTE);
        // Without a note or its document there is nothing to edit or store.
        if (mNote == null || mNote.document == null) {
            finish();
            return;
        }

        setContentView(R.layout.note_edit_activity);

        TextView title = (TextView) findViewById(R.id.note_title);
        // Page numbers are stored starting at 0 and shown starting at 1.
        title.setText(getString(R.string.note_edit_title_s, mNote.document.getTitle(),
                mNote.pageNumber + 1));

        mEditText = (EditText) findViewById(R.id.note_edit_text);
        // After recreation the EditText restores its own text, so the note's text is set only on
        // first creation, with the cursor at the end.
        if (savedInstanceState == null) {
            mEditText.setText(mNote.note);
            mEditText.setSelection(mEditText.getText().length());
        }

        View delete = findViewById(R.id.note_delete);
        // Only a stored note can be deleted; notes read from the provider carry their date.
        delete.setVisibility(isStored() ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(this);
        findViewById(R.id.note_cancel).setOnClickListener(this);
        findViewById(R.id.note_save).setOnClickListener(this);
    }

    private boolean isStored() {
        return mNote.date != null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.note_save) {
            save();
        } else if (id == R.id.note_delete) {
            delete();
        } else {
            // Cancel, and any other click, leaves the note as it was.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Stores the text of the edit field as the note of the page, or removes the note if the text
     * is empty.
     */
    private void save() {
        String text = mEditText.getText().toString();
        // Text of only whitespace counts as empty: a stored note is removed and a new one is not
        // written.
        if (TextUtils.isEmpty(text.trim())) {
            if (isStored()) {
                mNote.delete(getApplicationContext());
            }
        } else {
            // The text is stored untrimmed.
            mNote.note = text;
            // The application context is used because the thumbnail of the page may be written
            // after this screen has closed, once the document has loaded.
            mNote.insert(getApplicationContext());
        }
        // RESULT_OK is set even when an empty new note was dropped and nothing changed.
        setResult(RESULT_OK);
        finish();
    }

    private void delete() {
        // The delete button is only visible for a stored note, so there is a row to remove.
        mNote.delete(getApplicationContext());
        setResult(RESULT_OK);
        finish();
    }
}
