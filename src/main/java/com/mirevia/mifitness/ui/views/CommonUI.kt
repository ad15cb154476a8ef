/*
 * Shows a long toast at the bottom of the screen, stretched across its width, using a layout the
 * caller supplies. The message from a CustomToast is written into that layout's message_tv text
 * view before it is shown.
 */
package com.mirevia.mifitness.ui.views

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.mirevia.mifitness.R

class CommonUI {
    companion object {
        /**
         * Each call replaces this with a new Toast, so it holds only the most recent one.
         */
        lateinit var toast: Toast
        fun showToast(context: Context, customToast: CustomToast){
            toast = Toast(context)
            // Throws if layout is null or has no TextView with id message_tv.
            val textView = customToast.layout!!.findViewById<View>(R.id.message_tv) as TextView
            textView.text = customToast.message
            toast.setGravity(Gravity.BOTTOM or Gravity.FILL_HORIZONTAL, 0, 0)
            toast.duration = Toast.LENGTH_LONG
            toast.view = customToast.layout
            toast.show()
        }
    }
}
