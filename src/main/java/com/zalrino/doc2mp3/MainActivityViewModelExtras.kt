/*
 * Function object that supplies view-model creation extras from an optional producer, falling back
 * to the activity's defaults.
 */
package com.zalrino.doc2mp3

import androidx.activity.ComponentActivity

class MainActivityViewModelExtras(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?,
    private val activity: ComponentActivity,
) :
    () -> androidx.lifecycle.viewmodel.CreationExtras {

    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras {
        val extras = extrasProducer?.invoke()
        // Reached when the producer is absent or returns null.
        return extras ?: activity.defaultViewModelCreationExtras
    }
}
