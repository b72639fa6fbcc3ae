// Stands in for Anko's sdk27 coroutine listeners: plain handlers, run synchronously by the view's own listener.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import android.widget.RadioGroup

fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }

fun RadioGroup.onCheckedChange(handler: (RadioGroup?, Int) -> Unit) =
    setOnCheckedChangeListener { group, checkedId -> handler(group, checkedId) }
