/*
 * Builds a spelling check for one PageRecord. key is the meaning, with each "|" turned into a line
 * break; date is the phonetic; code is the expected spelling. The Dialog is created here but is
 * neither given the view nor shown, so the caller does both with the public dialog and view. One
 * click handler serves both buttons: Back dismisses, and Check compares the typed text.
 */
package shared.learning.core.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;

import app.base.data.model.PageRecord;

/**
 * Spelling practice for one word card: the meaning and the phonetic are shown, the child types the
 * word and checks it (letter case and surrounding spaces do not count).
 */
public class SpellDialog implements View.OnClickListener {
    /**
     * Created without content; the caller sets view on it and shows it.
     */
    public final Dialog dialog;
    public final View view;
    public final PageRecord page;
    private final EditText spellText;
    private final TextView resultText;

    public SpellDialog(Context context, PageRecord page) {
        this.page = page;
        view = View.inflate(context, R.layout.dialog_abdcspell, null);
        dialog = new Dialog(context, R.style.DialogTools);
        ((TextView) view.findViewById(R.id.tvWordcn)).setText(Html.fromHtml(page.key.replace("|", "<br>")));
        ((TextView) view.findViewById(R.id.tvPhonetic)).setText(page.date);
        spellText = view.findViewById(R.id.etSpell);
        resultText = view.findViewById(R.id.tvResult);
        view.findViewById(R.id.btCheck).setOnClickListener(this);
        view.findViewById(R.id.btBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btBack) {
            dialog.dismiss();
        } else if (spellText.getText().toString().trim().equalsIgnoreCase(page.code.trim())) {
            resultText.setText("拼写正确！");
        } else {
            resultText.setText("拼写不对，再试一次。");
        }
    }
}
