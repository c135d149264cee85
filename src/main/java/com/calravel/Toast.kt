package com.calravel

import android.content.Context
import android.widget.Toast

/** A short toast with the text, made but not yet shown. */
fun toast(context: Context, text: CharSequence): Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
