/*
 * Stand-in for XPopup, which no registry serves: its input dialog is a plain AlertDialog with the
 * title, the content, an input field and a confirm button that hands the typed text on.
 */
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lxj.xpopup.interfaces.OnInputConfirmListener;

/**
 * Unlike XPopup, whose asInputConfirm returns an InputConfirmPopupView with cancel and confirm
 * buttons, this builder returns a plain AlertDialog with only a confirm button.
 */
public class XPopup {

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public AlertDialog asInputConfirm(CharSequence title, CharSequence content,
                                          final OnInputConfirmListener listener) {
            final EditText input = new EditText(context);
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(content)
                    .setView(input)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onConfirm(input.getText().toString());
                        }
                    })
                    .create();
        }
    }
}
