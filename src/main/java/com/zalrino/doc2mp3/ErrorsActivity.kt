/*
 * Shows the entries from ErrorLog.list as expandable rows, and lets the user copy one entry or all
 * of them to the clipboard, or clear the log after confirming. onCreate binds the layout and wires
 * the back, copy-all and clear buttons, then calls render. render rebuilds every row from the log
 * on each call, which is why clearing calls it again. The row whose id equals the id extra starts
 * expanded, and setOpen keeps each row's details and button label in step.
 */
package com.zalrino.doc2mp3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalrino.doc2mp3.databinding.ActivityErrorsBinding
import com.zalrino.doc2mp3.databinding.ItemErrorBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * سجلّ الأخطاء: يعرض الأخطاء الأخيرة ويتيح نسخها كنص.
 * الـ intent extra "id" يحدد الخطأ المراد إظهار تفاصيله.
 */
class ErrorsActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key whose string value is compared with each entry's id in render.
         */
        const val EXTRA_ID = "id"

        /** يضع النص في الحافظة ويُظهر إشعار النسخ على إصدارات أندرويد الأقدم. */
        fun copyText(ctx: Context, text: String) {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Doc2MP3 error", text))
            // أندرويد 13+ يُظهر إشعاره الخاص، لا نُكرّره.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(ctx, R.string.copied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private lateinit var b: ActivityErrorsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityErrorsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.btnCopyAll.setOnClickListener {
            // The log is read at click time, and entries are joined with a divider padded by blank
            // lines; an empty log copies nothing and shows no toast.
            val all = ErrorLog.list(this)
            if (all.isNotEmpty()) copyText(this, all.joinToString("\n\n==========\n\n") { it.text })
        }
        b.btnClear.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.errors_clear_q)
                .setPositiveButton(R.string.delete) { _, _ -> ErrorLog.clear(this); render() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        render()
    }

    private fun render() {
        val errors = ErrorLog.list(this)
        val targetId = intent.getStringExtra(EXTRA_ID)
        // Old rows are removed first, otherwise each render call would append a second copy of the
        // list.
        b.list.removeAllViews()
        b.empty.visibility = if (errors.isEmpty()) View.VISIBLE else View.GONE
        // الرأسية (نسخ الكل/مسح الكل) تظهر فقط عند وجود أخطاء.
        val hasErrors = errors.isNotEmpty()
        b.btnCopyAll.visibility = if (hasErrors) View.VISIBLE else View.GONE
        b.btnClear.visibility = b.btnCopyAll.visibility

        // Built once per render and reused for all rows; month names and the AM/PM marker follow
        // the Egyptian Arabic locale.
        val fmt = SimpleDateFormat("d MMM yyyy \u00b7 h:mm a", Locale("ar", "EG"))
        for (e in errors) {
            val row = ItemErrorBinding.inflate(layoutInflater, b.list, false)
            // Known kind strings map to translated labels, and any other kind is shown as stored.
            val kind = when (e.kind) {
                "failure" -> getString(R.string.kind_failure)
                "partial" -> getString(R.string.kind_partial)
                "crash" -> getString(R.string.kind_crash)
                "download" -> getString(R.string.kind_download)
                else -> e.kind
            }
            row.meta.text = "$kind \u00b7 ${fmt.format(Date(e.time))}"
            row.error.text = e.error
            row.details.text = e.text
            setOpen(row, e.id == targetId)
            // Toggles from the current visibility, so each tap flips the row open or shut.
            row.btnDetails.setOnClickListener { setOpen(row, row.detailsBox.visibility != View.VISIBLE) }
            row.btnCopy.setOnClickListener { copyText(this, e.text) }
            b.list.addView(row.root)
        }
    }

    private fun setOpen(row: ItemErrorBinding, open: Boolean) {
        row.detailsBox.visibility = if (open) View.VISIBLE else View.GONE
        row.btnDetails.setText(if (open) R.string.errors_hide else R.string.errors_details)
    }
}
