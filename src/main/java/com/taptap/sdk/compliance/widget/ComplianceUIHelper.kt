/*
 * Builds the compliance flow's AlertDialogs and hands every button press to the lambdas the caller
 * passes, so the flow's decisions stay with the caller. Only the loading dialog is kept, in one
 * shared field, so a later call can dismiss it. The authorization and form dialogs cannot be
 * closed by back or an outside touch; the under-review notice can, and its button only closes it.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout

internal object ComplianceUIHelper {
    /**
     * At most one loading dialog; set to null after dismissal, so a second dismissLoading does
     * nothing.
     */
    private var loading: Dialog? = null

    fun showLoading(activity: Activity) {
        // Any earlier loading dialog is dismissed first, so repeated calls never leave one on
        // screen with no field pointing to it.
        dismissLoading()
        loading = AlertDialog.Builder(activity).setMessage("加载中…").setCancelable(false).show()
    }

    fun dismissLoading() {
        loading?.dismiss()
        loading = null
    }

    /**
     * The positive, neutral and negative buttons call onTapAuth, onManual and onClose in that
     * order, and any press closes the dialog.
     */
    fun showFastAuthDialog(activity: Activity, onTapAuth: () -> Unit, onManual: () -> Unit, onClose: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("实名认证")
            .setMessage("根据国家相关要求，游戏用户需完成实名认证")
            .setPositiveButton("TapTap 快速认证") { _, _ -> onTapAuth() }
            .setNeutralButton("手动输入") { _, _ -> onManual() }
            .setNegativeButton("关闭") { _, _ -> onClose() }
            .setCancelable(false)
            .show()
    }

    fun showRealNameDialog(activity: Activity, onCancel: () -> Unit, onSubmit: (name: String, idCard: String) -> Unit) {
        val name = EditText(activity).apply { hint = "姓名" }
        val idCard = EditText(activity).apply { hint = "身份证号码" }
        // The name field is stacked above the ID number field.
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(idCard)
        }
        // Both values are trimmed on submit; an empty field is passed on as an empty string.
        AlertDialog.Builder(activity)
            .setTitle("实名认证")
            .setView(form)
            .setPositiveButton("提交") { _, _ -> onSubmit(name.text.toString().trim(), idCard.text.toString().trim()) }
            .setNegativeButton("取消") { _, _ -> onCancel() }
            .setCancelable(false)
            .show()
    }

    fun showUnderReviewDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("实名认证")
            .setMessage("您的实名信息正在审核中，请耐心等待")
            .setPositiveButton("确定", null)
            .show()
    }
}
