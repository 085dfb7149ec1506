/*
 * Top-level call forms that forward to the showToast extension functions; showToastMessage and the
 * fragment text form do the same thing.
 */
package app.storage

import android.content.Context
import androidx.fragment.app.Fragment

// The call forms showToast(context, text) and showToastMessage(fragment, text) of the toast helpers.

fun showToast(context: Context, text: String) = context.showToast(text)

fun showToast(fragment: Fragment, textID: Int) = fragment.showToast(textID)

fun showToast(fragment: Fragment, text: String) = fragment.showToast(text)

fun showToastMessage(fragment: Fragment, text: String) = fragment.showToast(text)
