/*
 * A dialog with a title, a message and two buttons on the common_dialog_content layout. Each
 * button runs its listener and then closes the dialog.
 */
package com.jalrovik.common.utils.dialog

import android.app.Dialog
import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.jalrovik.common.databinding.CommonDialogContentBinding

/**
 * Holds no state; each init call builds a new Dialog, so one instance can create any number of
 * dialogs.
 */
class CommonDialogContent {

    /**
     * In each Pair, first is the button label and second its listener. The dialog comes back
     * unshown; the caller calls show().
     */
    fun init(
        context: Context,
        title: CharSequence,
        content: CharSequence,
        positive: Pair<CharSequence, View.OnClickListener>,
        negative: Pair<CharSequence, View.OnClickListener>
    ): Dialog {
        val dialog = Dialog(context)
        val binding = CommonDialogContentBinding.inflate(LayoutInflater.from(context))
        binding.cdcTitleTv.text = title
        binding.cdcContentTv.text = content
        bindButton(dialog, binding.cdcBottomPositiveTv, positive)
        bindButton(dialog, binding.cdcBottomNegativeTv, negative)
        // binding.root becomes the dialog's whole content, after both buttons have their labels
        // and listeners.
        dialog.setContentView(binding.root)
        return dialog
    }

    private fun bindButton(dialog: Dialog, button: TextView, action: Pair<CharSequence, View.OnClickListener>) {
        button.text = action.first
        button.setOnClickListener {
            action.second.onClick(it)
            // Runs after the listener returns; if the listener throws, the dialog stays open.
            dialog.dismiss()
        }
    }
}
